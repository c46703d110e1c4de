/*
 * Public-field data holder for a slide label, nesting a MIDI code/velocity item and a set of
 * aliases.
 */
package com.prirotia.holyrics.model.json;

import java.util.Set;

public class SlideLabelJson {

    public String name;

    public String bg_color;
    public String font_color;
    public Long background;
    public MidiCodeVelocityItemJson midi;

    public String tag;
    public Set<String> aliases;

}
