/*
 * Represents a Bible book with a 1-based id, display name, abbreviation and a lowercase,
 * accent-free search name. get builds the list from the localized name and abbreviation arrays,
 * adjusting some Cyrillic names, and can reorder the list for the current language. onlyOT and
 * onlyNT then filter such a list in place by id.
 */
package com.prirotia.holyrics.model;

import android.content.Context;

import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Book {

    public final int id;
    public final String name;
    public final String abbrev;
    public final String nameToSearch;

    private Book(int id, String name, String abbrev) {
        this.id = id;
        this.name = name;
        this.abbrev = abbrev;
        // Removes the first optional digit plus space, so "1 Samuel" becomes "samuel". Because the
        // digit is optional, a name without one loses its first space, so "song of songs" becomes
        // "songof songs".
        this.nameToSearch = Utils.removeAccent(name.toLowerCase()).replaceFirst("\\d? ", "");
    }

    public boolean isOT() {
        // Ids 1 to 39 count as Old Testament and ids from 40 up as New Testament, matching the
        // index + 1 ids assigned in get.
        return id <= 39;
    }

    public boolean isNT() {
        return id >= 40;
    }

    public static List<Book> get(Context context, boolean orderByMyLanguage) {
        EnumLang currentLanguage = BibleUtils.getBooksLang(context);
        String[] names = BibleUtils.getBooksName(context);
        String[] abbrevs = BibleUtils.getBooksAbbrev(context);
        List<Book> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // One spelling of this name is replaced, together with its abbreviation at the same
            // index.
            if ("Эфесянам".equalsIgnoreCase(names[i])) {
                names[i] = "Ефесянам";
                abbrevs[i] = "Еф";
            }
            if (names[i].contains("Книга")) {
                // After the word is removed, doubled spaces are collapsed twice and the ends are
                // trimmed.
                names[i] = names[i].replace("Книга", "").replace("  ", " ").replace("  ", " ").trim();
            }
            // Ids follow array order, so names and abbrevs must have the same length and line up
            // by index.
            list.add(new Book(i + 1, names[i], abbrevs[i]));
        }
        if (!orderByMyLanguage) {
            return list;
        }
        return BibleUtils.getBooksByLanguageOrder(currentLanguage.name().toLowerCase(), list);
    }

    public static void onlyOT(List<Book> list) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isOT()) {
                // Decrementing i after a removal keeps the next element, which shifted into slot
                // i, from being skipped.
                list.remove(i);
                i--;
            }
        }
    }

    public static void onlyNT(List<Book> list) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isNT()) {
                list.remove(i);
                i--;
            }
        }
    }
}
