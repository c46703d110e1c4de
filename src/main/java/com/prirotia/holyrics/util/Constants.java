/*
 * Two string constants, named as paragraph keys, shared through an interface.
 */
package com.prirotia.holyrics.util;

public interface Constants {

    String PARAGRAPH_KEY_SLIDE_LABEL_TO_RENDERER = "slide_label_to_renderer";
    String PARAGRAPH_KEY_VERSE_REFERENCE = "verse_reference_7420";

}
