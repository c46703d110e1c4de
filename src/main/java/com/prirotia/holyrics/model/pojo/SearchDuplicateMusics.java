/*
 * toMapWords turns each song's lyrics into a sorted array of distinct words keyed by music id, and
 * testDuplicate compares two such arrays to decide whether songs are near-duplicates.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDuplicateMusics {
    
    /**
     * Both arrays must be sorted in natural String order for the binary search. Any exception
     * yields false.
     */
    public static boolean testDuplicate(String[] a, String[] b, float threshold) {
        try {
            threshold = Utils.range(threshold, 0.05f, 0.90f).floatValue(); // forçar valores aceitos: a quantidade máxima de palavras diferentes será
            // (total de palavras do menor) * threshold
            final boolean m = a.length > b.length;
            final String[] big = m ? a : b;
            final String[] small = m ? b : a;
            // tamanhos muito diferentes: não é duplicado
            if (Utils.getPercentageInt(small.length, big.length) <= Math.round((((float) 1.00) - (2 * threshold)) * 100)) {
                return false;
            }
            // pelo fato do vetor já estar ordenado será feita uma busca binária
            int maxDiff = (int) Math.floor(small.length * threshold);
            int diff = 0;
            for (String s : small) {
                if (Arrays.binarySearch(big, s) < 0) {
                    if (++diff > maxDiff) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    public static Map<Long, String[]> toMapWords(List<Music> musics) {
        final Map<Long, String[]> map = new HashMap<>();
        try {
            // Punctuation and digits become spaces before splitting. Words shorter than three
            // characters are dropped, and case is kept, so "Love" and "love" are different words.
            final char[] dropChars = ".,!?:;'\"-1234567890()[]{}".toCharArray();
            for (Music music : musics) {
                String lyrics = music.getLyrics();
                for (char ch : dropChars) {
                    lyrics = lyrics.replace(ch, ' ');
                }
                final List<String> distinct = new ArrayList<>();
                for (String s : lyrics.split("\\s+")) {
                    if ((s.length() >= 3) && !distinct.contains(s)) {
                        distinct.add(s);
                    }
                }
                ArrayUtils.distinct(distinct);
                // Sorting here meets the ordering precondition of testDuplicate's binary search.
                Collections.sort(distinct);
                String words[] = distinct.toArray(new String[0]);
                StrGC.apply(words);
                map.put(music.id, words);
            }
        } finally {
            // StrGC.clear runs even when a song's lyrics throw, and the exception still reaches
            // the caller.
            StrGC.clear();
        }
        return map;
    }
    
}
