/*
 * Holds one Bible verse as book, chapter and verse numbers plus its text. Each constructor reaches
 * the numbers differently: directly, by handing an id to BibleUtils.verseIdToInt, or by splitting
 * a combined item id whose first eight characters are the verse id and whose rest is the text.
 * Display strings come from BibleUtils lookups with the book number used as a 1-based index, so a
 * book that no lookup covers yields an empty name.
 */
package com.prirotia.holyrics.model;

import android.content.Context;

import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.BibleUtils;

public class Verse {

    public final int book, chapter, verse;
    public final String content;

    public Verse(int book, int chapter, int verse, String content) {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        this.content = content == null ? "" : content;
    }

    public Verse(String id, String content) {
        int[] b = BibleUtils.verseIdToInt(id);
        this.book = b[0];
        this.chapter = b[1];
        this.verse = b[2];
        this.content = content == null ? "" : content;
    }

    /**
     * Example: a twelve-character item id gives its first eight characters as the id and its last
     * four as the content. If itemId is null or shorter than eight characters, the default id and
     * empty content stay in place.
     */
    public Verse(String itemId) {
        String id = "01001001", c = "";
        try {
            id = itemId.substring(0, 8);
            c = itemId.substring(8);
        } catch (Exception e) {
        }
        int[] b = BibleUtils.verseIdToInt(id);
        this.book = b[0];
        this.chapter = b[1];
        this.verse = b[2];
        this.content = c;
    }

    public String getDesc(Context context, boolean twoLines) {
        return BibleUtils.verseDesc(context, book, chapter, verse, twoLines);
    }

    public String getBookName() {
        try {
            // The book number is 1-based. An index outside the names array, or any other failure,
            // gives an empty name instead of an exception.
            return BibleUtils.getBooksName(App.getContext())[book - 1];
        } catch (Exception e) {
            return "";
        }
    }

    public String getBookAbbrev() {
        try {
            return BibleUtils.getBooksAbbrev(App.getContext())[book - 1];
        } catch (Exception e) {
            return "";
        }
    }

    public String getId() {
        return BibleUtils.getId(book, chapter, verse);
    }

    /**
     * Book name or abbreviation, then "chapter:verse"; an unknown book leaves just a leading space
     * before the numbers.
     */
    private String formatDesc(boolean fullName) {
        return (fullName ? getBookName() : getBookAbbrev())
                + " " + chapter + ":" + verse;
    }

    public String getFullDesc() {
        return formatDesc(true);
    }

    public String getSmallDesc() {
        return formatDesc(false);
    }

}
