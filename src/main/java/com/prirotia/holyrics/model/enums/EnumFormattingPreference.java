/*
 * Lyric slide layouts of 4 or 2 lines, applied to lyrics by rewriting "\n.\n" separators.
 * getPreference caches the stored choice in DEFAULT, and the static block clears that cache
 * whenever the formatting setting changes, so the next call reads it again.
 */
package com.prirotia.holyrics.model.enums;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.Utils;

import java.util.Locale;

public enum EnumFormattingPreference {

    S4(4),
    S2(2),
    W2(2),
    P2(2);

    static {
        Utils.EnumKeyList.WEB_SEARCH_FORMATTING.onchange((key, value) -> DEFAULT = null);
    }

    public final int lines;

    private EnumFormattingPreference(int lines) {
        this.lines = lines;
    }

    /**
     * S2 and S4 share the default label; W2 gives "Widescreen  -  2" followed by the lines word,
     * and any exception returns an empty string.
     */
    @Override
    public String toString() {
        String s = "";
        try {
            String label;
            switch (this) {
                case S2:
                case S4:
                    label = App.getString(R.string.word_default);
                    break;
                case W2:
                    label = "Widescreen";
                    break;
                case P2:
                    label = "Super wide";
                    break;
                default:
                    label = "";
                    break;
            }
            s = label + "  -  " + lines + " " + App.getString(R.string.word_lines);
        } catch (Exception ignore) {
        }
        return s;
    }

    /**
     * Case-insensitive; a null or unknown name gives S4.
     */
    public static EnumFormattingPreference get(String formatting) {
        try {
            return EnumFormattingPreference.valueOf(formatting.toUpperCase());
        } catch (Exception ignore) {
        }
        return S4;
    }

    /**
     * Only the 4-line layout drops blank lines: "a\n.\nb" becomes "a\nb" for S4 and "a\n\nb" for
     * the 2-line layouts.
     */
    public String setupLyrics(String lyrics) {
        return setupLyrics(lyrics, lines != 4);
    }

    public static String setupLyrics(String lyrics, boolean useBlankLines) {
        return lyrics.replace("\n.\n", useBlankLines ? "\n\n" : "\n");
    }

    /**
     * Portuguese samples when the default locale's language is "pt", English otherwise; each
     * 2-line sample marks slide breaks with a line holding one space.
     */
    public String getExample() {
        if (Locale.getDefault().getLanguage().toLowerCase().equals("pt")) {
            switch (this) {
                case S2:
                    return "És o Alfa e Ômega\nInício e fim\n \nÉs o ar que eu respiro\nTudo pra mim";
                case S4:
                    return "És o Alfa e Ômega\nInício e fim\nÉs o ar que eu respiro\nTudo pra mim";
                case W2:
                    return "És o Alfa e Ômega, Início e fim\n \nÉs o ar que eu respiro\nTudo pra mim";
                case P2:
                    return "És o Alfa e Ômega, início e fim\nÉs o ar que eu respiro, tudo pra mim";
            }
        } else {
            switch (this) {
                case S2:
                    return "Amazing Grace\nHow sweet the sound\n \nThat saved\nA wretch like me";
                case S4:
                    return "Amazing Grace\nHow sweet the sound\nThat saved\nA wretch like me";
                case W2:
                    return "Amazing Grace\nHow sweet the sound\n \nThat saved a wretch like me";
                case P2:
                    return "Amazing Grace, how sweet the sound\nThat saved a wretch like me";
            }
        }
        return "";
    }

    /**
     * Cached preference; null means the next getPreference call reads the setting again.
     */
    private static EnumFormattingPreference DEFAULT = null;

    /**
     * "S4" is passed as the stored value's default, and get also maps any unreadable value to S4.
     */
    public static EnumFormattingPreference getPreference(Context context) {
        if (DEFAULT == null) {
            DEFAULT = EnumFormattingPreference.get(Utils.EnumKeyList.WEB_SEARCH_FORMATTING.getKey(context, "S4"));
        }
        return DEFAULT;
    }

}
