/*
 * Adds a highlight string (null stored as empty) to Verse and mirrors each of the three Verse
 * constructors, so a search result can be built from numbers, from an id plus content, or from one
 * combined item id.
 */
package com.prirotia.holyrics.model;

public class VerseResult extends Verse {

    public final String highlight;

    public VerseResult(int book, int chapter, int verse, String content, String highlight) {
        super(book, chapter, verse, content);
        this.highlight = highlight == null ? "" : highlight;
    }

    public VerseResult(String id, String content, String highlight) {
        super(id, content);
        this.highlight = highlight == null ? "" : highlight;
    }

    public VerseResult(String itemId, String highlight) {
        super(itemId);
        this.highlight = highlight == null ? "" : highlight;
    }

}
