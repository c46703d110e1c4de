/*
 * Static helpers for Bible references and related settings. They convert between an eight-digit
 * verse id and book, chapter and verse numbers, and turn those numbers into readable text using
 * book names cached for the current language. They also read and store grid column counts and
 * chooser positions through EnumKeyList, and keep a parsed software version in a shared array. The
 * language, book-name and abbreviation caches are static and always loaded together by
 * updateLangCache, which the getters call when a cache is empty.
 */
package com.prirotia.holyrics.util;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.model.GridColumnsLength;
import com.prirotia.holyrics.model.Verse;
import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.util.Utils.EnumKeyList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BibleUtils {

    /**
     * Filled by setSoftwareVersion and read by the version getters; it stays 0.0.0 until a parse
     * succeeds.
     */
    private static final int[] SOFTWARE_VERSION = {0, 0, 0};
    private static String[] booksNameCache;
    private static String[] booksAbbrevCache;
    private static EnumLang booksLangCache;

    /**
     * Reads two book digits, three chapter digits and three verse digits, so "43003016" gives {43,
     * 3, 16}. A null, non-numeric or shorter-than-eight id yields {1, 1, 1}, and characters past
     * the eighth are ignored.
     */
    public static int[] verseIdToInt(String verseId) {
        try {
            if (verseId.length() < 8) {
                return new int[]{1, 1, 1};
            }
            int[] r = new int[3];
            r[0] = Integer.parseInt(verseId.substring(0, 2));
            r[1] = Integer.parseInt(verseId.substring(2, 5));
            r[2] = Integer.parseInt(verseId.substring(5, 8));
            return r;
        } catch (Exception e) {
            return new int[]{1, 1, 1};
        }
    }

    /**
     * Reverse of verseIdToInt with zero padding: (43, 3, 16) gives "43003016". The eight-character
     * layout holds only while book is at most 99 and chapter and verse are at most 999.
     */
    public static String getId(int book, int chapter, int verse) {
        try {
            return String.format(Locale.US, "%02d%03d%03d", (Object)book, (Object)chapter, (Object)verse);
        } catch (Exception e) {
            return "01001001";
        }
    }

    public static String verseDesc(Context c, int book, int chapter, int verse) {
        return verseDesc(c, book, chapter, verse, true);
    }

    /**
     * Bounds book with Utils.range(book, 1, 66) and subtracts one because the cached arrays are
     * zero-based, so (1, 3, 16) gives the first name followed by " 3:16".
     */
    public static String verseDesc(Context c, int book, int chapter, int verse, boolean fullDesc) {
        String[] bookDesc = fullDesc ? getBooksName(c) : getBooksAbbrev(c);
        return bookDesc[Utils.range(book, 1, 66) - 1] + " " + chapter + ":" + verse;
    }

    public static String verseDesc(Context c, int[] id) {
        return verseDesc(c, id, true);
    }

    public static String verseDesc(Context c, int[] id, boolean fullDesc) {
        return id != null && id.length == 3 ? verseDesc(c, id[0], id[1], id[2], fullDesc) : "Invalid";
    }

    public static String verseDesc(Context c, String id) {
        return verseDesc(c, id, true);
    }

    /**
     * Unlike the array form, a malformed string never gives "Invalid", because verseIdToInt first
     * turns it into {1, 1, 1}.
     */
    public static String verseDesc(Context c, String id, boolean fullDesc) {
        return verseDesc(c, verseIdToInt(id), fullDesc);
    }

    /**
     * Both values are stored preferences; 6 for v and 9 for h apply only until
     * setGridColumnsLengthBooks writes them.
     */
    public static GridColumnsLength getGridColumnsLengthBooks(Context c) {
        int v = EnumKeyList.COLS_BOOKS_V.getIntKey(c, 6);
        int h = EnumKeyList.COLS_BOOKS_H.getIntKey(c, 9);
        return new GridColumnsLength(v, h);
    }

    public static GridColumnsLength getGridColumnsLengthNumbers(Context c) {
        int v = EnumKeyList.COLS_NUMBERS_V.getIntKey(c, 5);
        int h = EnumKeyList.COLS_NUMBERS_H.getIntKey(c, 10);
        return new GridColumnsLength(v, h);
    }

    public static void setGridColumnsLengthBooks(Context c, GridColumnsLength glc) {
        EnumKeyList.COLS_BOOKS_V.setIntKey(c, glc.v);
        EnumKeyList.COLS_BOOKS_H.setIntKey(c, glc.h);
    }

    public static void setGridColumnsLengthNumbers(Context c, GridColumnsLength glc) {
        EnumKeyList.COLS_NUMBERS_V.setIntKey(c, glc.v);
        EnumKeyList.COLS_NUMBERS_H.setIntKey(c, glc.h);
    }

    /**
     * Each cache getter reloads all three caches when its own is empty, so calling updateLangCache
     * after a language change is what switches later descriptions.
     */
    public static EnumLang getBooksLang(Context c) {
        if (booksLangCache == null) {
            updateLangCache(c);
        }
        return booksLangCache;
    }

    public static String[] getBooksName(Context c) {
        if (Utils.anyNull(booksNameCache)) {
            updateLangCache(c);
        }
        return booksNameCache;
    }

    public static String[] getBooksAbbrev(Context c) {
        if (Utils.anyNull(booksAbbrevCache)) {
            updateLangCache(c);
        }
        return booksAbbrevCache;
    }

    public static void updateLangCache(Context c) {
        EnumLang lang = EnumLang.getLang(c);
        booksLangCache = lang;
        booksNameCache = lang.getArray(c, R.array.bible_books_array);
        booksAbbrevCache = lang.getArray(c, R.array.bible_books_abbrev_array);
    }

    /**
     * Expects three dot-separated integers, so "2.6.1" stores {2, 6, 1}. A string with fewer
     * parts, such as "2.6", or with a non-numeric part throws partway through, and the catch
     * resets every part to 0.
     */
    public static void setSoftwareVersion(String version) {
        try {
            String[] sVersion = version.split("\\.");
            SOFTWARE_VERSION[0] = Integer.parseInt(sVersion[0]);
            SOFTWARE_VERSION[1] = Integer.parseInt(sVersion[1]);
            SOFTWARE_VERSION[2] = Integer.parseInt(sVersion[2]);
        } catch (Exception e) {
            SOFTWARE_VERSION[0] = 0;
            SOFTWARE_VERSION[1] = 0;
            SOFTWARE_VERSION[2] = 0;
        }
    }

    public static String getSoftwareVersion() {
        try {
            return SOFTWARE_VERSION[0] + "." + SOFTWARE_VERSION[1] + "." + SOFTWARE_VERSION[2];
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * True for 2.6.x, 2.7.0 or 3.0.0 and false for 2.5.9; the patch number is not consulted.
     */
    public static boolean isSoftwareVersionV2_6_0_orMore() {
        try {
            return SOFTWARE_VERSION[0] > 2 || (SOFTWARE_VERSION[0] == 2 && SOFTWARE_VERSION[1] >= 6);
        } catch (Exception e) {
            return false;
        }
        
    }
    
    public static int getBook(Context c) {
        return EnumKeyList.CHOOSER_BOOK.getIntKey(c, 1);
    }

    public static int getChapter(Context c) {
        return EnumKeyList.CHOOSER_CHAPTER.getIntKey(c, 1);
    }
    
    public static int getVerse(Context c) {
        return EnumKeyList.CHOOSER_VERSE.getIntKey(c, 1);
    }
    
    public static int getVerseIndex(Context c) {
        return EnumKeyList.CHOOSER_VERSE_INDEX.getIntKey(c, 0);
    }

    /**
     * Drops everything up to and including the first underscore and uppercases the rest, so
     * "pt_acf" becomes "ACF". A name without an underscore is only uppercased, and null falls back
     * to "ACF".
     */
    public static String getVersionUpperCaseWithoutLang(String versionName) {
        try {
            String version = versionName;
            int pos = version.indexOf('_');
            if (pos >= 0) {
                version = version.substring(pos + 1);
            }
            return version.toUpperCase();
        } catch (Exception e) {
            return "ACF";
        }
    }
    
    public static boolean allSameBooks(List<Verse> verses) {
        if (verses.size() <= 1) {
            return true;
        }
        int book = verses.get(0).book;
        for (Verse v : verses) {
            if (v.book != book)
                return false;
        }
        return true;
    }
    
    public static boolean allSameChapters(List<Verse> verses) {
        if (verses.size() <= 1) {
            return true;
        }
        int chapt = verses.get(0).chapter;
        for (Verse v : verses) {
            if (v.chapter != chapt)
                return false;
        }
        return true;
    }
    
    /**
     * Every entry must match the first one in book, chapter and verse, so this is true only when
     * the list repeats a single reference.
     */
    public static boolean allSameVerseNumber(List<Verse> verses) {
        try {
            if (verses.size() <= 1) {
                return true;
            }
            Verse first = verses.get(0);
            int book = first.book;
            int chapter = first.chapter;
            int verse = first.verse;
            for (Verse v : verses) {
                if (v.book != book || v.chapter != chapter || v.verse != verse)
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Compares only neighbouring verse numbers, allowing a difference of at most one in either
     * direction, so 3,4,5 and 5,4,3 and 3,3 all pass. Book and chapter are not checked here;
     * callers test them separately.
     */
    public static boolean isSequence(List<Verse> verses) {
        if (verses.size() <= 1) {
            return true;
        }
        for (int i = 1; i < verses.size(); i++) {
            if (Math.abs(verses.get(i).verse - verses.get(i - 1).verse) > 1) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean equalsBookChapter(Verse v1, Verse v2) {
        return v1 != null && v2 != null
                && v1.book == v2.book
                && v1.chapter == v2.chapter;
    }
    
    /**
     * With no underscore, indexOf returns -1 and substring(0) returns the whole name; "pt_acf"
     * gives "acf".
     */
    public static String removeLanguageFromVersionName(String versionName) {
        try {
            int pos = versionName.indexOf('_');
            return versionName.substring(pos + 1);
        } catch (Exception e) {
            return versionName;
        }
    }
    
    /**
     * "pt_acf" gives "pt"; with no underscore, substring(0, -1) throws and the whole name is
     * returned instead.
     */
    public static String getLanguageFromVersionName(String versionName) {
        try {
            int pos = versionName.indexOf('_');
            return versionName.substring(0, pos);
        } catch (Exception e) {
            return versionName;
        }
    }
    
    /**
     * The order type read from BibleSettingsUtils chooses the result. An empty value or
     * "automatic" orders by the given language, "standard" returns the caller's own list, and
     * "alpha" returns a sorted copy. Any other value is passed on as the language itself.
     */
    public static List<Book> getBooksByLanguageOrder(String language, List<Book> books) {
        if (books == null) {
            return new ArrayList<>();
        }
        String mode = BibleSettingsUtils.getBookOrderType();
        switch (mode) {
            case "":
            case "automatic":
                return BibleSettingsUtils.getBooksByLanguageOrder(language, books);
            case "standard":
                return books;
            case "alpha":
                // Sorting a copy leaves the caller's list as it was; nameToSearch is compared with
                // case-sensitive String.compareTo.
                ArrayList<Book> list = new ArrayList<>(books);
                Collections.sort(list, (b1, b2) -> b1.nameToSearch.compareTo(b2.nameToSearch));
                return list;
            default:
                // any other order type is taken as a language
                return BibleSettingsUtils.getBooksByLanguageOrder(mode, books);
        }
    }

}
