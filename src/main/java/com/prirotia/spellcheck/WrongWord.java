/*
 * Holds a misspelled word with its start and end positions, an error kind and flags for how
 * suggestions should be cased. The flag setters return this for chaining, and clone copies
 * everything but the text.
 */
package com.prirotia.spellcheck;

public class WrongWord {

    public final String word;
    public final int start;
    public final int end;
    public EnumWrongType wrongType = EnumWrongType.DEFAULT;
    public boolean suggestFirstUpper;
    public boolean allUpperCase;

    public WrongWord(String word, int start, int end) {
        this.word = word;
        this.start = start;
        this.end = end;
    }

    public WrongWord allUpperCase() {
        allUpperCase = true;
        return this;
    }

    public WrongWord suggestFirstUpper() {
        suggestFirstUpper = true;
        return this;
    }

    /**
     * Keeps start, end, type and flags, replacing only the text with w.
     */
    public WrongWord clone(String w) {
        WrongWord wc = new WrongWord(w, start, end);
        wc.wrongType = wrongType;
        wc.suggestFirstUpper = suggestFirstUpper;
        wc.allUpperCase = allUpperCase;
        return wc;
    }

    public WrongWord getClone() {
        return clone(word);
    }

    public enum EnumWrongType {
        DEFAULT, STARTS_LOWER_CASE, STARTS_UPPER_CASE, CUSTOM;

        public boolean isDefault() {
            return this == DEFAULT;
        }

        public boolean isStartsLowerCase() {
            return this == STARTS_LOWER_CASE;
        }

        public boolean isStartsUpperCase() {
            return this == STARTS_UPPER_CASE;
        }

        public boolean isCustom() {
            return this == CUSTOM;
        }
    }

}
