package com.prirotia.holyrics.model;

/**
 * One verse of a chapter as sent by the PC (Gson). content may hold HTML.
 */
public class VerseJson {

    private int verse;
    private String content;

    public VerseJson(int verse, String content) {
        this.verse = verse;
        this.content = content;
    }

    public int getVerse() {
        return verse;
    }

    public String getContent() {
        return content == null ? "" : content;
    }
}
