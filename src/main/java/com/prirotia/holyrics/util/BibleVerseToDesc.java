/*
 * Builds one text label for a list of verses. A single verse uses that verse's own description,
 * and one contiguous run within one book and chapter becomes "Book chapter:first-last". Anything
 * else is split into runs, and their labels are joined with the given separator.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.Verse;

import java.util.ArrayList;
import java.util.List;

public class BibleVerseToDesc {

    public static String getDesc(List<Verse> verses, boolean fullDesc, String sep) {
        if (verses.isEmpty()) return "";
        if (verses.size() == 1) {
            return format(verses.get(0), fullDesc);
        } else if (BibleUtils.allSameBooks(verses) && BibleUtils.allSameChapters(verses) && BibleUtils.isSequence(verses)) {
            return format(verses.get(0), verses.get(verses.size() - 1), verses, fullDesc);
        } else {
            // Works on a copy, so the caller's list is not changed. A run ends when the book or
            // chapter changes or the verse number jumps by more than one: 3:16, 3:17, 3:19, 4:1
            // gives "3:16-17", "3:19" and "4:1", each with the book name.
            List<Verse> list = new ArrayList<>(verses);
            List<String> desc = new ArrayList<>(list.size());
            Verse first = list.remove(0);
            Verse last = first;
            String v;
            while (!list.isEmpty()) {
                Verse v2 = list.remove(0);
                if (!BibleUtils.equalsBookChapter(first, v2) || Math.abs(v2.verse - last.verse) > 1) {
                    v = format(first, last, verses, fullDesc);
                    desc.add(v);
                    first = v2;
                }
                last = v2;
            }
            v = format(first, last, verses, fullDesc);
            desc.add(v);
            return StringUtils.join(sep, desc);
        }
    }

    private static String format(Verse first, Verse last, List<Verse> verses, boolean fullDesc) {
        String book = fullDesc ? first.getBookName() : first.getBookAbbrev();
        StringBuilder v = new StringBuilder(128);
        v.append(book).append(' ').append(first.chapter).append(':').append(first.verse);
        if (first.verse != last.verse) {
            v.append('-').append(last.verse);
        }
        return v.toString();
    }

    private static String format(Verse v, boolean fullDesc) {
        return fullDesc ? v.getFullDesc() : v.getSmallDesc();
    }
}
