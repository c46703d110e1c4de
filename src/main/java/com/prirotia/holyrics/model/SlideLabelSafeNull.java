/*
 * A SlideLabel with an empty name whose name and short name stay fixed: both setters return it
 * unchanged, and getShortName always returns "".
 */
package com.prirotia.holyrics.model;

final class SlideLabelSafeNull extends SlideLabel {

    private static final long serialVersionUID = 1L;

    public SlideLabelSafeNull() {
        super("");
    }

    @Override
    public String getShortName() {
        return "";
    }

    @Override
    public SlideLabel setName(String name) {
        return this;
    }

    @Override
    public SlideLabel setShortName(String shortName) {
        return this;
    }
    
}
