/*
 * Removes every segment that starts with the hide-open token and ends with the hide-close token,
 * both tokens included, and keeps the text outside them. After cutting, runs of the
 * force-line-break character are collapsed and the result is handed to StrUtils.trim with that
 * character. Null or empty input yields an empty string.
 */
package com.prirotia.holyrics.util;

public class CommentUtils {
    public static final String TOKEN = "//";
    public static final String TOKEN_KEY_VALUE_START = "<";
    public static final String TOKEN_KEY_VALUE_END = ">";
    public static final String TOKEN_HIDE_START = "{{";
    public static final String TOKEN_HIDE_END = "}}";
    public static final char TOKEN_LINE_SEPARATOR_CHAR = '\u00a6';
    public static final String TOKEN_LINE_SEPARATOR = String.valueOf('\u00a6');
    public static final char TOKEN_FORMATTING_FORCE_LINE_BREAK = '\u00f7';
    private static final String TOKEN_FORMATTING_FORCE_LINE_BREAK_DUPLICATE = String.valueOf(new char[]{'\u00f7', '\u00f7'});

    public static String removeHide(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        int aStart = text.indexOf(TOKEN_HIDE_START);
        if (aStart < 0) {
            return text;
        }
        int aEnd = text.indexOf(TOKEN_HIDE_END);
        // If the first closing token comes before the first opening one, the text is returned
        // unchanged, and both early returns skip the line-break cleanup.
        if (aEnd < 0 || aEnd <= aStart) {
            return text;
        }

        StringBuilder out = new StringBuilder(text.length() + 16);
        try {
            if (aStart > 0) {
                out.append(text, 0, aStart);
            }
            // Example: "a{{x}}b{{y}}c" keeps "a", then "b", then the tail "c", giving "abc".
            for (int i = aEnd + 2; i >= 0 && i < text.length();) {
                aStart = text.indexOf(TOKEN_HIDE_START, i);
                if (aStart < 0) {
                    out.append(text, i, text.length());
                    break;
                }
                aEnd = text.indexOf(TOKEN_HIDE_END, aStart + 2);
                // An opening token with no later closing token is kept, along with everything
                // after it.
                if (aEnd < 0 || aEnd <= aStart) {
                    out.append(text, i, text.length());
                    break;
                }
                out.append(text, i, aStart);
                i = aEnd + 2;
            }
        } catch (Exception ex) {
            // Empty
        }
        String result = out.toString();
        while (result.indexOf(TOKEN_FORMATTING_FORCE_LINE_BREAK_DUPLICATE) >= 0) {
            result = StrUtils.replace(result, TOKEN_FORMATTING_FORCE_LINE_BREAK_DUPLICATE, TOKEN_FORMATTING_FORCE_LINE_BREAK);
        }
        return StrUtils.trim(result, TOKEN_FORMATTING_FORCE_LINE_BREAK);
    }
    
}
