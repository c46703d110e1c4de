package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.Slides;

public class SlidesUtils {

    /**
     * The slides' text, one blank line between slides; "" when there are no slides.
     */
    public static String getFullTextToView(Slides slides, boolean withComments) {
        return StrUtils.join("\n\n", slides.getSlidesAsString(withComments));
    }
}
