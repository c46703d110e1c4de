/*
 * Builds a word dictionary from the titles and lyrics of the songs in
 * MusicController.INSTANCE_TO_SEARCH, and uses it for spell-check lookups and suggestions.
 * getDictionary loads the words on first use and keeps them in a static cache.
 * SpellCheckDictLoadCustom turns that array into its word store, and getSpellCheckDictLoad creates
 * that store on first use and keeps it as well. Suggestions come from a shared SpellCheckDefault
 * checked against that store.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.CharUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.spellcheck.SpellCheckDefault;
import com.prirotia.spellcheck.SpellCheckDictLoad;
import com.prirotia.spellcheck.WrongWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringFilterDictionary {

    private static SpellCheckDictLoad SPELL_CHECK_DICT_LOAD;
    private static final SpellCheckDefault SPELL_CHECK_DICTIONARY = new SpellCheckDefault();
    private static String[] DICTIONARY_CACHE = null;

    /**
     * If loading throws, the exception is swallowed and an empty array is cached in its place, so
     * loading is not tried again.
     */
    protected static String[] getDictionary() {
        String[] result = DICTIONARY_CACHE;
        if (result == null) {
            try {
                result = loadDictionary();
            } catch (Exception ignore) {
                result = new String[0];
            }
            DICTIONARY_CACHE = result;
        }
        return result;
    }

    /**
     * Titles and lyrics are first split on spaces. Each token is then cleaned by fixDictionaryWord
     * and split again, because that cleaning can turn other Unicode space chars into ' '.
     */
    private static String[] loadDictionary() {
        Set<String> set = new HashSet<>();
        for (Music m : MusicController.INSTANCE_TO_SEARCH.list) {
            final String[] arr = new String[]{m.getTitle(), m.getLyrics()};
            for (String s : arr) {
                Collections.addAll(set, s.split(" "));
            }
        }
        final Set<String> set2 = new HashSet<>();
        for (String s : set) {
            s = fixDictionaryWord(s);
            final String[] arr = s.split(" ");
            for (String s2 : arr) {
                set2.add(s2.trim());
            }
        }
        set2.remove("");

        // Slot i holds every distinct word of length i, sorted and joined with no separator; for
        // example, words "no", "ab" and "sol" give [2] "abno" and [3] "sol". Words longer than 20
        // chars are left out, and slot 0 stays empty.
        final String[] result = new String[21];
        Arrays.fill(result, "");
        for (int i = 0; i < result.length; i++) {
            List<String> list = new ArrayList<>();
            for (String key : set2) {
                if (key.length() == i) {
                    list.add(key);
                }
            }
            Collections.sort(list);
            result[i] = StrUtils.join("", list);
        }
        return result;
    }

    /**
     * Keeps letters, turns any Unicode space char into ' ', and drops everything else; for
     * example, "amor," becomes "amor".
     */
    private static String fixDictionaryWord(final String word) {
        if (word == null || word.isEmpty()) {
            return "";
        }
        final StringBuilder result = new StringBuilder(word.length() + 4);
        for (int i = 0; i < word.length(); i++) {
            final char ch = word.charAt(i);
            if (CharUtils.isAlphabetic(ch)) {
                result.append(ch);
            } else if (Character.isSpaceChar(ch)) {
                result.append(' ');
            }
        }
        return result.toString();
    }

    public static boolean dictionaryContains(final String str) {
        return getSpellCheckDictLoad().contains(str);
    }

    private static SpellCheckDictLoad getSpellCheckDictLoad() {
        SpellCheckDictLoad result = SPELL_CHECK_DICT_LOAD;
        if (result == null) {
            result = new SpellCheckDictLoadCustom();
            SPELL_CHECK_DICT_LOAD = result;
        }
        return result;
    }

    /**
     * Treats the whole word as one WrongWord spanning 0 to its length, and keeps at most the first
     * five suggestions as text.
     */
    public static List<String> getSuggestions(final String wrongWord) {
        List<String> result = new ArrayList<>();
        final WrongWord w = new WrongWord(wrongWord, 0, wrongWord.length());
        for (Object s : SPELL_CHECK_DICTIONARY.getSuggestionsListDefault(w, getSpellCheckDictLoad())) {
            result.add(String.valueOf(s));
            if (result.size() == 5) {
                break;
            }
        }
        return result;
    }

}
