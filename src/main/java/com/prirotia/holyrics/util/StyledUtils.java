package com.prirotia.holyrics.util;

public class StyledUtils {
    public static final char TAG_INI_CHAR = 706;
    public static final char TAG_END_CHAR = 707;

    public static boolean isStyled(String source) {
        return source != null && source.indexOf(TAG_INI_CHAR) >= 0;
    }

    public static String extractText(String source) {
        if (source == null || source.isEmpty()) {
            return "";
        }
        int index = source.indexOf(TAG_INI_CHAR);
        if (index < 0) {
            return source;
        }
        StringBuilder sb = new StringBuilder(8192);
        try {
            if (index > 0) {
                sb.append(source.substring(0, index));
            }
            int length = source.length() - 1;
            // keeps only the text found outside the style tags
            while (index >= 0) {
                int ini = index + 1;
                int end = source.indexOf(TAG_END_CHAR, ini);
                // A start marker with no later end marker ends the loop and drops the rest of the
                // text. An end marker in the last position also ends it, since nothing follows.
                if (end < 0 || end >= length) {
                    break;
                }
                ini = end + 1;
                index = source.indexOf(TAG_INI_CHAR, ini);
                sb.append(source.substring(ini, index < 0 ? source.length() : index));
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }
}
