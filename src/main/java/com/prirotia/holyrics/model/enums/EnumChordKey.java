/*
 * Models the twelve chord roots and provides text tools for chord sheets: testing whether a span
 * is a chord, transposing roots inside a line, pulling a sequence of song keys out of text, and
 * converting between letter names and the solfège names given to each constant. The static block
 * builds the lookup tables once, and set, isChord and extractChords scan with
 * VALUES_SHARP_OR_FLAT_FIRST so two-character names are tried before their one-letter prefix.
 * Ordinals run from C=0 to B=11, and the arithmetic in change, isSharpOrFlat and seqScale depends
 * on that order. Each scanner checks isEuropeanSystemEnabled before any solfège conversion.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

public enum EnumChordKey {

    C("Dó"), //01
    C$("Dó#"), //02
    D("Ré"), //03
    D$("Ré#"), //04
    E("Mi"), //05
    F("Fá"), //06
    F$("Fá#"), //07
    G("Sol"), //08
    G$("Sol#"), //09
    A("Lá"), //10
    A$("Lá#"), //11
    B("Si"); //12

    /**
     * Characters that may follow a root inside a chord symbol; isChord blanks all of them, so
     * "F#m7" reduces to nothing once "F" is removed.
     */
    public final static String CHORD_CHARS_VARIATION = " #bmM/12345679ºsu+-()[]{}xX\u00a0\u00a0\t";

    public final static String CHORD_CHARS_ALPHABETIC;

    public final static String CHORD_ALL_CHARS;

    public final static EnumChordKey[] VALUES;

    private static final EnumChordKey[] VALUES_SHARP_OR_FLAT_FIRST;

    public final static String[] CHORDS_STRING;

    public final static String[] CHORDS_STRING_SHARP_OR_FLAT_FIRST;

    static {
        // Collects each distinct character of the letter and solfège names, the space included,
        // which is why isChord ignores spaces when looking for a root letter.
        List<Character> list = new ArrayList<>();
        for (char c : "A B C D E F G Do Re Mi Fa Sol La Si DO RE MI FA SOL LA SI Dó Ré Mi Fá Sol Lá Si DÓ RÉ MI FÁ SOL LÁ SI".toCharArray()) {
            if (!list.contains(c)) {
                list.add(c);
            }
        }
        CHORD_CHARS_ALPHABETIC = StrUtils.join2("", list);
        CHORD_ALL_CHARS = CHORD_CHARS_ALPHABETIC + CHORD_CHARS_VARIATION;
        VALUES = EnumChordKey.values();
        // Accidental keys come first so a scan at "C#" matches C$ before C could claim only the
        // "C".
        VALUES_SHARP_OR_FLAT_FIRST = new EnumChordKey[]{
            EnumChordKey.C$,
            EnumChordKey.D$,
            EnumChordKey.F$,
            EnumChordKey.G$,
            EnumChordKey.A$,
            EnumChordKey.C,
            EnumChordKey.D,
            EnumChordKey.E,
            EnumChordKey.F,
            EnumChordKey.G,
            EnumChordKey.A,
            EnumChordKey.B
        };
        CHORDS_STRING = new String[]{
            "C",
            "C#",
            "Db",
            "D",
            "D#",
            "Eb",
            "E",
            "F",
            "F#",
            "Gb",
            "G",
            "G#",
            "Ab",
            "A",
            "A#",
            "B",
            "Bb",
            "Cm",
            "C#m",
            "Dbm",
            "Dm",
            "D#m",
            "Ebm",
            "Em",
            "Fm",
            "F#m",
            "Gbm",
            "Gm",
            "G#m",
            "Abm",
            "Am",
            "A#m",
            "Bm",
            "Bbm"};
        // Ordered minor accidentals, major accidentals, natural minors, natural majors, so a
        // first-prefix match finds "C#m" before "C#" and "Cm" before "C".
        CHORDS_STRING_SHARP_OR_FLAT_FIRST = new String[]{
            "C#m",
            "Dbm",
            "D#m",
            "Ebm",
            "F#m",
            "Gbm",
            "G#m",
            "Abm",
            "A#m",
            "Bbm",
            "C#",
            "Db",
            "D#",
            "Eb",
            "F#",
            "Gb",
            "G#",
            "Ab",
            "A#",
            "Bb",
            "Cm",
            "Dm",
            "Em",
            "Fm",
            "Gm",
            "Am",
            "Bm",
            "C",
            "D",
            "E",
            "F",
            "G",
            "A",
            "B"
        };
    }

    static public boolean isSharp(char c) {
        return c == '#';
    }

    static public boolean isFlat(char c) {
        return c == 'b';
    }

    static public boolean isSharpOrFlat(char c) {
        return isSharp(c) || isFlat(c);
    }

    /**
     * Display name with '$' turned into '#', e.g. C$ gives "C#"; nameSafe strips the '#', so
     * nameSharp and nameFlat become "C#" and "Cb".
     */
    private final String name = name().replace('$', '#');

    private final String nameSafe = name.replace("#", "");

    private final String nameSharp = nameSafe + "#";

    private final String nameFlat = nameSafe + "b";

    private final String nameEuropean;

    private final String[] namesEuropean;

    private final String[] namesEuropeanMapGUID;

    private final String seqScale;

    /**
     * Collects the solfège name as given and upper-cased, then both again through
     * StrUtils.removeAccent, skipping duplicates, so the list holds two to four spellings; each
     * spelling gets its own random 16-character placeholder built from symbols, used by the two
     * conversion methods.
     */
    private EnumChordKey(String nameEuropean) {
        String[] namesEuropeanFull = new String[]{
            nameEuropean,
            nameEuropean.toUpperCase()
        };
        this.nameEuropean = StrUtils.removeAccent(nameEuropean).toUpperCase();
        //Minúsculo e Maiúsculo (Acentuado)
        List<String> list = new ArrayList();
        for (int i = 0; i < namesEuropeanFull.length; i++) {
            String name = namesEuropeanFull[i];
            if (!list.contains(name)) {
                list.add(name);
            }
        }
        //Minúsculo e Maiúsculo (Acentuado/Sem Acento)
        for (int i = 0; i < namesEuropeanFull.length; i++) {
            String name = StrUtils.removeAccent(namesEuropeanFull[i]);
            if (!list.contains(name)) {
                list.add(name);
            }
        }
        namesEuropean = list.toArray(new String[0]);
        namesEuropeanMapGUID = new String[namesEuropean.length];
        char[] ch = ("%@(){}[]-+*=<>&§").toCharArray();
        for (int i = 0; i < namesEuropeanMapGUID.length; i++) {
            namesEuropeanMapGUID[i] = StrUtils.random(16, ch);
        }
        // Major scale pattern rotated to start at this key
        String seqScalePreFormat = "101011010101";
        // Rotating right by the ordinal keeps index 0 at C for every key: for D (ordinal 2) shift
        // is 10, giving "01" + "1010110101" = "011010110101", where C# and D (indexes 1 and 2) are
        // set.
        int shift = 12 - this.ordinal();
        seqScale = seqScalePreFormat.substring(shift) + seqScalePreFormat.substring(0, shift);
    }

    /**
     * Characters accepted right after a root in set; any other character makes set skip that
     * position.
     */
    private static boolean isChordVariation(char c) {
        return " mMsS/12345679º+-".indexOf(c) >= 0;
    }

    public String[] getNamesEuropean() {
        return namesEuropean.clone();
    }

    public String getNameEuropean() {
        return nameEuropean;
    }

    /**
     * Fixed at false; set, isChord and extractChords check it before converting solfège names.
     */
    public static boolean isEuropeanSystemEnabled() {
        return false;
    }

    /**
     * Adding 12 keeps the sum non-negative for any remainder: B.change(2) is (11+12+2)%12 = 1, C$,
     * and C.change(-14) is (0+12-2)%12 = 10, A$.
     */
    public EnumChordKey change(int keys) {
        return VALUES[(this.ordinal() + 12 + (keys % 12)) % 12];
    }

    public boolean isSharpOrFlat() {
        int ordinal = this.ordinal();
        return ordinal == 1 || ordinal == 3 || ordinal == 6 || ordinal == 8 || ordinal == 10;
    }

    /**
     * Flats are spelled from the next key up, so A$ with useSharp false gives B's nameFlat "Bb";
     * naturals return name either way, so B never reaches the ordinal + 1 lookup.
     */
    public String toString(boolean useSharp) {
        try {
            if (!isSharpOrFlat()) {
                return name;
            }
            if (useSharp) {
                return nameSharp;
            }
            return VALUES[this.ordinal() + 1].nameFlat;
        } catch (Exception e) {
            return name;
        }
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Reads only the first one or two characters: "Db" gives C$, "Bb" gives A$, "Cm7" gives C, and
     * null or anything not starting with A to G gives null.
     */
    public static EnumChordKey get(String name) {
        if (name == null || name.length() == 0 || name.charAt(0) < 'A' || name.charAt(0) > 'G') {
            return null;
        }
        if (name.length() != 1 && isSharpOrFlat(name.charAt(1))) {
            switch (name.charAt(0)) {
                case 'C':
                    return isSharp(name.charAt(1)) ? C$ : C;
                case 'D':
                    return isSharp(name.charAt(1)) ? D$ : C$;
                case 'E':
                    return isSharp(name.charAt(1)) ? E : D$;
                case 'F':
                    return isSharp(name.charAt(1)) ? F$ : F;
                case 'G':
                    return isSharp(name.charAt(1)) ? G$ : F$;
                case 'A':
                    return isSharp(name.charAt(1)) ? A$ : G$;
                case 'B':
                    return isSharp(name.charAt(1)) ? B : A$;
            }
        }
        switch (name.charAt(0)) {
            case 'C':
                return C;
            case 'D':
                return D;
            case 'E':
                return E;
            case 'F':
                return F;
            case 'G':
                return G;
            case 'A':
                return A;
            case 'B':
                return B;
        }
        return null;
    }

    /**
     * Transposes each chord root found in str by amount semitones, always writing sharps; at each
     * position the first key whose name starts there ends the inner loop, whether it is transposed
     * or skipped because the next character fails isChordVariation.
     */
    public static String set(String str, int amount) {
        boolean europeanSystem = isEuropeanSystemEnabled() && EnumChordKey.isEuropean(str);
        if (europeanSystem) {
            str = EnumChordKey.convertFromEuropean(str);
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        sb.append(str);
        for (int i = 0; i < sb.length(); i++) {
            for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
                try {
                    // A difference of zero means the name starts exactly at i; both spellings are
                    // tried, so "Db" matches C$.
                    if (sb.indexOf(chord.toString(true), i) - i == 0 || sb.indexOf(chord.toString(false), i) - i == 0) {
                        int tmpPos = i + (chord.isSharpOrFlat() ? 2 : 1);
                        if (tmpPos < sb.length()) {
                            if (!isChordVariation(sb.charAt(tmpPos))) {
                                break;
                            }
                        }
                        EnumChordKey newChord = chord.change(amount);
                        // When the new name has the same length the characters are overwritten in
                        // place; otherwise the line keeps its width by trading a space elsewhere.
                        if (newChord.isSharpOrFlat() == chord.isSharpOrFlat()) {
                            String chordStr = newChord.toString(true);
                            sb.setCharAt(i, chordStr.charAt(0));
                            if (newChord.isSharpOrFlat()) {
                                sb.setCharAt(i + 1, chordStr.charAt(1));
                            }
                        } else if (newChord.isSharpOrFlat()) {
                            // Growing from one character to two: one space of the next double
                            // space after i is removed, then " C" is replaced by "C#", so "C D"
                            // shifted by 1 becomes "C# D" at this step.
                            int pos = sb.indexOf("  ", i);
                            if (pos > 0) {
                                sb.deleteCharAt(pos);
                            }
                            sb.insert(i, ' ');
                            sb.replace(i, i + 2, newChord.toString(true));
                        } else {
                            // Shrinking from two characters to one: the first letter is deleted,
                            // the new letter overwrites the accidental, and a space goes in at the
                            // next space after i.
                            sb.deleteCharAt(i);
                            sb.setCharAt(i, newChord.toString(true).charAt(0));
                            int pos = sb.indexOf(" ", i);
                            if (pos > 0) {
                                sb.insert(pos, ' ');
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
        String outStr = sb.toString();
        return europeanSystem ? EnumChordKey.convertToEuropean(outStr) : outStr;
    }

    /**
     * Formats a count of half steps as whole steps plus ½: 3 gives " 1 ½ ", 4 gives " 2 ", 1 gives
     * "  ½ " and 0 gives two spaces.
     */
    public static String incDecToString(int i) {
        String is = "";
        if (i > 1) {
            is += " " + i / 2;
        } else {
            is = " ";
        }
        if (i % 2 == 1) {
            if (!is.isEmpty()) {
                is += " ";
            }
            is += "½";
        }
        return is + " ";
    }

    /**
     * Treats [start, end) as a chord when it holds at least one root letter and nothing but spaces
     * remains after removing root names and CHORD_CHARS_VARIATION characters; "Am7" passes, while
     * "Hello" fails on its "H".
     */
    public static boolean isChord(CharSequence seq, int start, int end) {
        try {
            if (end <= start || end > seq.length()) {
                return false;
            }
            if (!(String.class.isInstance(seq) || StringBuilder.class.isInstance(seq))) {
                return false;
            }
            boolean hasAlphabeticCharsNotChord = true;
            for (int i = start; i < end; i++) {
                if (seq.charAt(i) != ' ' && CHORD_CHARS_ALPHABETIC.indexOf(seq.charAt(i)) >= 0) {
                    hasAlphabeticCharsNotChord = false;
                    break;
                }
            }
            if (hasAlphabeticCharsNotChord) {
                return false;
            }
            String str = seq.subSequence(start, end).toString();
            if (str.isEmpty()) {
                return false;
            }
            if (EnumChordKey.isEuropeanSystemEnabled()) {
                for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
                    if (chord.isSharpOrFlat()) {
                        continue;
                    }
                    for (String nameEuropean : chord.getNamesEuropean()) {
                        str = StrUtils.replace(str, nameEuropean, ' ');
                    }
                }
            }
            // Only natural names are removed because '#' and 'b' are themselves variation
            // characters, so "Bb" is erased by the removal of "B" followed by the character pass.
            for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
                if (chord.isSharpOrFlat()) {
                    continue;
                }
                str = StrUtils.replace(str, chord.name, ' ');
            }
            for (int i = 0; i < CHORD_CHARS_VARIATION.length(); i++) {
                str = str.replace(CHORD_CHARS_VARIATION.charAt(i), ' ');
            }
            return str.trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isChord(CharSequence seq) {
        return isChord(seq, 0, seq.length());
    }

    /**
     * True when a string longer than one character contains any spelling from any key's
     * namesEuropean.
     */
    public static boolean isEuropean(String str) {
        if (str != null && str.length() > 1) {
            for (EnumChordKey chord : values()) {
                for (String nameEuropean : chord.getNamesEuropean()) {
                    if (str.contains(nameEuropean)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Two passes through placeholders: each solfège spelling first becomes its key's placeholder,
     * then placeholders become letter names, so text written by one replacement cannot be caught
     * by a later pattern; sharp keys go first so "Dó#" is replaced whole rather than as "Dó" plus
     * "#".
     */
    public static String convertFromEuropean(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
            for (int i = 0; i < chord.namesEuropean.length; i++) {
                str = str.replace(chord.namesEuropean[i], chord.namesEuropeanMapGUID[i]);
            }
        }
        for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
            for (String name : chord.namesEuropeanMapGUID) {
                str = str.replace(name, chord.name);
            }
        }
        return str;
    }

    /**
     * Placeholders are used for the same reason: writing C's solfège name, which starts with "D",
     * straight into the text would let the later D replacement rewrite it.
     */
    public static String convertToEuropean(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
            str = str.replace(chord.name, chord.namesEuropeanMapGUID[0]);
        }
        for (EnumChordKey chord : VALUES_SHARP_OR_FLAT_FIRST) {
            str = str.replace(chord.namesEuropeanMapGUID[0], chord.nameEuropean);
        }
        return str;
    }

    /**
     * Appends "m" for minor before the label lookup, e.g. A$ with isMajor false searches "A#m".
     */
    public EnumSongKey toSongKey(boolean isMajor) {
        return EnumSongKey.searchByLabel(name + (isMajor ? "" : "m"));
    }

    /**
     * Returns song keys in order of appearance with consecutive repeats collapsed; each token
     * split on spaces and newlines is matched by its first prefix among sharp, flat and natural
     * names, and a following "m" selects the minor label, so "G D Em Em7 C" yields the keys for G,
     * D, Em and C.
     */
    public static List<EnumSongKey> extractChords(String text) {
        List<EnumSongKey> _chords = new ArrayList<>();
        boolean containsChordsInEuropeanSystem = EnumChordKey.isEuropeanSystemEnabled() && EnumChordKey.isEuropean(text);
        if (containsChordsInEuropeanSystem) {
            text = EnumChordKey.convertFromEuropean(text);
        }
        List<String> languageChordsNames = new ArrayList<>();
        for (EnumChordKey chord : EnumChordKey.VALUES_SHARP_OR_FLAT_FIRST) {
            languageChordsNames.add(chord.toString(true));
            languageChordsNames.add(chord.toString(false));
        }
        // Natural keys add the same name twice; distinct drops the repeats.
        ArrayUtils.distinct(languageChordsNames, (a, b) -> a.equals(b));
        EnumSongKey lastCandidate = null;
        String[] tokens = text.replace('\n', ' ').split(" ");
        for (String token : tokens) {
            languageChords:
            for (String chord : languageChordsNames) {
                if (token.startsWith(chord)) {
                    EnumSongKey chordKey;
                    if (token.startsWith("m", chord.length())) {
                        chordKey = EnumSongKey.searchByLabel(chord + "m");
                    } else {
                        chordKey = EnumSongKey.searchByLabel(chord);
                    }
                    // Only the previous key is compared, so "G D G" keeps all three.
                    if (chordKey != lastCandidate) {
                        _chords.add(chordKey);
                        lastCandidate = chordKey;
                    }
                    break languageChords;
                }
            }
        }
        ArrayUtils.removeIf(_chords, EnumSongKey::isNone);
        return _chords;
    }

    public String getSeqScale() {
        return seqScale;
    }

    /**
     * True when every position of key.seq holding anything but '0' is '1' in this key's seqScale,
     * comparing up to the shorter length; a null or none key gives false.
     */
    public boolean isScale(EnumSongKey key) {
        if (key != null && !key.isNone()) {
            String keyScale = key.seq;
            int size = Math.min(keyScale.length(), seqScale.length());
            for (int i = 0; i < size; i++) {
                if (keyScale.charAt(i) == '0' || seqScale.charAt(i) == '1') {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

}
