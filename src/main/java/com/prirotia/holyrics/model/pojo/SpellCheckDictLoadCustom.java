/*
 * Spell-check word store filled from StringFilterDictionary.getDictionary(); on construction it
 * turns each dictionary entry into a char array in wordsArr. clear() is overridden to do nothing,
 * so the loaded words stay in place.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.spellcheck.SpellCheckDictLoad;

class SpellCheckDictLoadCustom extends SpellCheckDictLoad {

    public SpellCheckDictLoadCustom() {
        init();
    }

    private void init() {
        final String[] dictionary = StringFilterDictionary.getDictionary();
        char[][] tempWordsArr = new char[dictionary.length][];
        for (int i = 0; i < tempWordsArr.length; i++) {
            tempWordsArr[i] = dictionary[i].toCharArray();
        }
        wordsArr = tempWordsArr;
    }

    @Override
    public void clear() {
    }

}
