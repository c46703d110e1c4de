/*
 * Immutable line of lyrics text, with a flag marking it as a comment line.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.enums.EnumChordKey;

/**
 * Representa uma linha de uma música
 *
 */
public class Line {

    public final String text;
    public final boolean comment;

    public Line(String text, boolean comment) {
        this.text = text;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Chord detection is delegated to EnumChordKey over the full text, whatever the comment flag
     * says.
     */
    public boolean containsChord() {
        return EnumChordKey.isChord(text);
    }

}
