/*
 * Suggests spellings for a misspelled word by building candidate strings and keeping only those
 * the dictionary accepts. getSuggestionsListDefault tries case variants, accent removal and
 * digraph swaps, then every single-character substitution, insertion and deletion over a fixed
 * letter set. Hits go into a set, so a candidate reached by several edits appears once. The two
 * other suggestion methods return just a case-changed copy of the word. A char lookup table built
 * once when the class loads answers isAlphabetic.
 */
package com.prirotia.spellcheck;

import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SpellCheckDefault {

    /**
     * Indexed by char code and filled once by loadIsAlphabetic.
     */
    private static final boolean[] IS_ALPHABETIC = loadIsAlphabetic();

    /**
     * The 13 accented letters and ç plus a to z give 39 candidate letters per case.
     */
    protected static final char[] CHAR_ARRAY_LOWER = "áéíóúãõâêîôüçabcdefghijklmnopqrstuvwxyz"
            .toCharArray();

    protected static final char[] CHAR_ARRAY_UPPER = "áéíóúãõâêîôüçabcdefghijklmnopqrstuvwxyz"
            .toUpperCase().toCharArray();

    /**
     * Both cases are tried, so each position is tested with 78 letters; a 5-letter word yields
     * 5×78 substitutions, 6×78 insertions and 5 deletions.
     */
    protected static final char[][] CHAR_ARRAY = new char[][]{
        CHAR_ARRAY_LOWER, CHAR_ARRAY_UPPER
    };

    /**
     * Each pair replaces the first occurrence of the left string with the right one; pairs are
     * listed in both directions.
     */
    protected static final String[][] DIGRAPH_ARRAY = new String[][]{
        {"ss", "c"},
        {"ch", "x"},
        {"ss", "ç"},
        {"c", "ss"},
        {"x", "ch"},
        {"ç", "ss"}
    };

    /**
     * Default suggestions for a wrong word<br>
     *
     * @param wrongWord
     * @param sp Dictionary
     * @return
     */
    public List getSuggestionsListDefault(WrongWord wrongWord, SpellCheckDictLoad sp) {
        // A dictionary with fewer than 100 words yields no suggestions.
        if (sp.getSize() < 100) {
            return new ArrayList();
        }
        HashSet<String> test = new HashSet<>();
        final String word = wrongWord.word;
        if (word.isEmpty()) {
            return new ArrayList();
        }
        final char[] charArray = word.toCharArray();
        final StringBuilder sb = new StringBuilder(charArray.length + 1);
        int wordLength = word.length();
        //Test first char UPPER
        sb.delete(0, sb.length());
        sb.append(word.toLowerCase());
        // The empty word has already returned, so index 0 exists.
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        if (sp.contains(sb.toString())) {
            test.add(sb.toString());
        }
        //Test UPPER
        if (sp.contains(word.toUpperCase())) {
            test.add(word.toUpperCase());
        }
        //Test LOWER
        if (sp.contains(word.toLowerCase())) {
            test.add(word.toLowerCase());
        }
        //Test no accent
        sb.delete(0, sb.length());
        sb.append(StringUtils.removeAccent(word));
        if (sp.contains(sb.toString())) {
            test.add(sb.toString());
        }
        //Test digraph
        for (String[] digraph : DIGRAPH_ARRAY) {
            sb.delete(0, sb.length());
            sb.append(word);
            // Only the first match is replaced, e.g. "passasse" with {"ss","c"} becomes "pacasse".
            int index = sb.indexOf(digraph[0]);
            if (index >= 0) {
                sb.replace(index, index + digraph[0].length(), digraph[1]);
                if (sp.contains(sb.toString())) {
                    test.add(sb.toString());
                }
            }
        }
        //CHANGE characters
        sb.delete(0, sb.length());
        sb.append(word);
        for (int w = 0; w < wordLength; w++) {
            for (char[] CHAR_ARRAY1 : CHAR_ARRAY) {
                for (char cAux : CHAR_ARRAY1) {
                    sb.setCharAt(w, cAux);
                    if (sp.contains(sb.toString())) {
                        test.add(sb.toString());
                    }
                    // Restores the original character so the next letter is tried against the
                    // unchanged word.
                    sb.setCharAt(w, charArray[w]);
                }
            }
        }
        //ADD characters
        sb.delete(0, sb.length());
        sb.append(word);
        // The bound is inclusive, so position wordLength appends after the last character.
        for (int w = 0; w <= wordLength; w++) {
            for (char[] CHAR_ARRAY1 : CHAR_ARRAY) {
                for (char cAux : CHAR_ARRAY1) {
                    sb.insert(w, cAux);
                    if (sp.contains(sb.toString())) {
                        test.add(sb.toString());
                    }
                    // Undoes the insert, leaving sb equal to the word again.
                    sb.deleteCharAt(w);
                }
            }
        }
        //REMOVE characters
        for (int w = 0; w < wordLength; w++) {
            // Rebuilt on every pass because the deletion is not undone.
            sb.delete(0, sb.length());
            sb.append(word);
            sb.deleteCharAt(w);
            if (sp.contains(sb.toString())) {
                test.add(sb.toString());
            }
        }
        sb.delete(0, sb.length());
        // Order follows HashSet iteration, not any ranking.
        return new ArrayList(test);
    }

    public List getSuggestionsListStartsUpperCase(WrongWord word) {
        return new ArrayList(Arrays.asList(StringUtils.firstCharToUpper(word.word)));
    }

    public List getSuggestionsListStartsLowerCase(WrongWord word) {
        return new ArrayList(Arrays.asList(StringUtils.firstCharToLower(word.word)));
    }

    /**
     * Takes the largest p.y (starting from defaultValue) as the last index and marks each
     * inclusive range [x, y]; e.g. ranges (2,4) and (7,7) with default 0 give length 8 with 2, 3,
     * 4 and 7 set. A maximum below 0 or above 0x100000 returns an empty array.
     */
    private static boolean[] safeRangeToBooleanArray(List<Point> range, int defaultValue) {
        for (Point p : range) {
            int val = Math.max(p.y, defaultValue);
            defaultValue = val;
        }
        if (defaultValue < 0 || defaultValue > 0x100000) {
            //0x100000 to protect
            return new boolean[0];
        }
        final int size = defaultValue + 1;
        final boolean[] a = new boolean[size];
        for (Point p : range) {
            for (int i = p.x; i <= p.y && i < size; i++) {
                a[i] = true;
            }
        }
        return a;
    }

    /**
     * A char is 0 to 0xFFFF and the table has 0x10000 entries, so every char indexes in range; any
     * exception still returns false.
     */
    public static boolean isAlphabetic(char c) {
        try {
            return IS_ALPHABETIC[c];
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean[] loadIsAlphabetic() {
        boolean[] b = new boolean[0x10000];
        for (int i = 0; i < b.length; i++) {
            try {
                b[i] = Character.isAlphabetic((char) i);
            } catch (Exception e) {
                break;
            }
        }
        return b;
    }

}
