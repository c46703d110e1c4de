/*
 * Abstract dictionary source for a language, defaulting to "en" when none is given. Subclasses
 * supply the packed word array through getArr, and load passes it with a set of always-accepted
 * words to a callback.
 */
package com.prirotia.spellcheck;

import java.util.HashSet;

public abstract class SpellCheckDict {

    public final String lang;

    public SpellCheckDict(String lang) {
        this.lang = (lang == null) ? "en" : lang;
    }

    /**
     * For "pt" in any case, drops "á" and adds one word; every language loses empty and
     * single-space entries and gains four fixed proper-name spellings.
     */
    protected void addSafeWords(HashSet<String> wordsSet) {
        if ("pt".equalsIgnoreCase(lang)) {
            wordsSet.remove("á");
            wordsSet.add("transpassado");
        }
        wordsSet.remove("");
        wordsSet.remove(" ");
        wordsSet.add("Holyrics");
        wordsSet.add("HOLYRICS");
        wordsSet.add("Acmesoft");
        wordsSet.add("ACMESOFT");
    }

    public void load(ILoad callback) throws Exception {
        char[][] wordsArr = getArr();
        HashSet<String> wordsSet = new HashSet<>();
        addSafeWords(wordsSet);
        // Callback exceptions are swallowed, while a failure in getArr reaches the caller.
        try {
            callback.callback(wordsArr, wordsSet);
        } catch (Exception e) {
        }
    }

    public abstract char[][] getArr() throws Exception;

    public interface ILoad {

        void callback(char[][] wordsArr, HashSet<String> wordsSet);
    }
}
