/*
 * Holds the options of a verse text search and writes them into a Pack as named settings. A new
 * filter starts from the defaults set by clear(): empty text and version, whole-word matching,
 * any-word and exact-phrase off, all books and natural order. The text and version getters turn a
 * null value into an empty string, so fillSettings never puts null for those. fillSettings turns
 * the numeric book choice into a book scope label, plus a zero-padded book id when a single book
 * is chosen, and turns the order flag into a sort label.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.webservice.Pack;

import java.util.Locale;

public class VerseFilter {

    private String text;
    private boolean wholeWord;
    private boolean anyWord;
    private boolean exactPhrase;
    private int book; // 0 = ALL, 1 = OLD_TESTAMENT, 2 = NEW_TESTAMENT, 3+ = BOOK
    private String version;
    private boolean orderByNatural;

    public VerseFilter() {
        clear();
    }

    /**
     * Final, so the constructor's call to it cannot reach a subclass override.
     */
    public final void clear() {
        this.text = "";
        this.wholeWord = true;
        this.anyWord = false;
        this.exactPhrase = false;
        this.book = 0;
        this.version = "";
        this.orderByNatural = true;
    }

    /**
     * setText accepts null, so the null check belongs here and not in the setter.
     */
    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isWholeWord() {
        return wholeWord;
    }

    public void setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
    }

    public boolean isAnyWord() {
        return anyWord;
    }

    public void setAnyWord(boolean anyWord) {
        this.anyWord = anyWord;
    }

    public boolean isExactPhrase() {
        return exactPhrase;
    }

    public void setExactPhrase(boolean exactPhrase) {
        this.exactPhrase = exactPhrase;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOrderByNatural() {
        return orderByNatural;
    }

    public void setOrderByNatural(boolean orderByNatural) {
        this.orderByNatural = orderByNatural;
    }

    public void fillSettings(Pack pack) {
        pack.put("text", getText());
        pack.put("whole-word", isWholeWord());
        pack.put("any-word", isAnyWord());
        pack.put("exact-phrase", isExactPhrase());
        // Values 0 to 2 map to scope labels. Any other value, including a negative one, takes the
        // single-book branch.
        switch (getBook()) {
            case 0:
                pack.put("book", "ALL");
                break;
            case 1:
                pack.put("book", "OLD_TESTAMENT");
                break;
            case 2:
                pack.put("book", "NEW_TESTAMENT");
                break;
            // The book id is the value minus 2, padded to two digits with Locale.US so the digits
            // stay ASCII. Example: 3 gives "01" and 12 gives "10".
            default:
                pack.put("book", "BOOK");
                pack.put("book-id", String.format(Locale.US, "%02d", getBook() - 2));
        }
        pack.put("bible-version", getVersion());
        pack.put("sort-by", isOrderByNatural() ? "NATURAL" : "RELEVANCE");
    }

}
