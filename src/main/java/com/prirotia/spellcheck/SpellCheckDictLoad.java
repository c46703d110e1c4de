/*
 * Keeps a dictionary in memory and answers membership queries. Words are grouped by length:
 * wordsArr[n] holds every n-letter word concatenated in sorted order, so contains binary searches
 * fixed-width slots. Safe words are accepted before forceWrong can reject, and both come before
 * the table lookup. load replaces the state through the dictionary's callback; clear empties it.
 */
package com.prirotia.spellcheck;

import java.util.HashSet;

public class SpellCheckDictLoad {

    protected transient char[][] wordsArr;
    protected transient volatile HashSet<String> safeWords = new HashSet<>();
    protected final transient HashSet<String> forceWrong = new HashSet<>();
    protected transient int size;

    /**
     * A null dictionary just clears the current state.
     */
    public void load(SpellCheckDict sp) throws Exception {
        if (sp == null) {
            clear();
            return;
        }
        sp.load((char[][] wordsArr1, HashSet<String> wordsSet) -> {
            wordsArr = wordsArr1;
            // Resetting size to 0 makes getSize recount for the new array.
            size = 0;
            safeWords.clear();
            safeWords.addAll(wordsSet);
            forceWrong.clear();
            if (forceWrong != null) {
                forceWrong.addAll(forceWrong);
            }
        });
    }

    public void clear() {
        try {
            wordsArr = null;
            size = 0;
            safeWords.clear();
        } catch (Exception e) {
        }
    }

    public boolean isLoaded() {
        return wordsArr != null;
    }

    public HashSet<String> getSafeWords() {
        return safeWords;
    }

    public int getSize() {
        // Local copy so a concurrent clear cannot null the field between the check and its use.
        final char[][] wordsArr = this.wordsArr;
        if (wordsArr == null) {
            return 0;
        }
        // A cached count of 0 is never reused, so an empty dictionary is recounted on each call.
        int sz = size;
        if (sz > 0) {
            return sz;
        } else {
            sz = 0;
        }
        try {
            for (int i = 1; i < wordsArr.length; i++) {
                // Each word in wordsArr[i] is i chars long, so e.g. a 12-char wordsArr[3] holds 4
                // words.
                sz += wordsArr[i].length / i;
            }
        } catch (Exception e) {
        }
        size = sz;
        return sz;
    }

    /**
     * Check if dictionary contains word
     *
     * @param str
     * @return
     */
    public boolean contains(String str) {
        try {
            final char[][] wordsArr = this.wordsArr;
            if (wordsArr == null) {
                return false;
            }
            // A safe word is accepted even if forceWrong lists it or the table lacks it.
            if (!safeWords.isEmpty() && safeWords.contains(str)) {
                return true;
            }
            if (forceWrong.contains(str)) {
                return false;
            }
            int size = str.length();
            // Lengths with no slot in the table are never found.
            if (size >= wordsArr.length) {
                return false;
            }
            // words of the same length are stored sorted and concatenated
            final char[] arr = wordsArr[size];
            int low = 0;
            // For an empty string this divides by zero, and the catch returns false.
            int high = arr.length / size - 1;
            while (low <= high) {
                // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
                int mid = (low + high) >>> 1;
                int r = compareTo(size, arr, mid, str);
                if (r < 0) {
                    low = mid + 1;
                } else if (r > 0) {
                    high = mid - 1;
                } else {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The word in slot pos starts at pos*size; returns the first char difference, or the length
     * difference when one is a prefix of the other.
     */
    private static int compareTo(int size, char[] arr, int pos, String str) throws Exception {
        int size2 = str.length();
        int lim = Math.min(size, size2);
        int k = pos * size;
        int i = 0;
        while (i < lim) {
            char c1 = arr[k];
            char c2 = str.charAt(i);
            if (c1 != c2) {
                return c1 - c2;
            }
            i++;
            k++;
        }
        return size - size2;
    }

}
