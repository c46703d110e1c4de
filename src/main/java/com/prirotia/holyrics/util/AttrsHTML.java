/*
 * Builds tags and strips them out of text for two markups. The first uses a dedicated pair of
 * start and end characters in place of angle brackets; the second, for user-styled text, uses
 * plain "<" and ">". The create methods wrap a name in the custom pair, and the two extract
 * methods share one scanning loop that keeps only the text between a tag's end and the next tag's
 * start.
 */
package com.prirotia.holyrics.util;

/**
 * HTML labels (Tags)
 *
 */
public class AttrsHTML {

    public static final String TAG_INI_STRING = "\u02c2";
    public static final String TAG_INI_CLOSE_STRING = TAG_INI_STRING + "/";
    /**
     * A close tag whose name is "?", built from the same custom start and end characters.
     */
    public static final String TAG_CLOSE_ALL = TAG_INI_CLOSE_STRING + "?" + "\u02c3";
    public static final String TAG_END_STRING = "\u02c3";
    public static final char TAG_INI_CHAR = '\u02c2';
    public static final char TAG_END_CHAR = '\u02c3';
    public static final String TAG_CLOSE_ALL_USER_STYLED = "</all>";
    public static final String USER_STYLED = "<styled>";

    /**
     * Creates and XML tag with begin identifiers
     *
     * @param tag tag
     * @return tag HTML
     */
    public static String createTag(String tag) {
        return TAG_INI_STRING + tag + TAG_END_STRING;
    }

    /**
     * Creates and XML tag with begin and end identifiers
     *
     * @param tag tag
     * @return tag HTML
     */
    public static String createCloseTag(String tag) {
        return TAG_INI_STRING + "/" + tag + TAG_END_STRING;
    }

    /**
     * Creates and XML tag with begin identifiers
     *
     * @param tag tag
     * @return tag HTML
     */
    public static String createTag(char tag) {
        return new String(new char[]{TAG_INI_CHAR, tag, TAG_END_CHAR});
    }

    /**
     * Creates and XML tag with begin and end identifiers
     *
     * @param tag tag
     * @return tag HTML
     */
    public static String createCloseTag(char tag) {
        return new String(new char[]{TAG_INI_CHAR, '/', tag, TAG_END_CHAR});
    }

    /**
     * Text before the first start character is kept, then each tag is skipped up to its end
     * character and the text up to the next start character is appended. A tag that never closes
     * drops everything from its start. Trace, with [ and ] for the custom characters:
     * "ab[b]cd[/b]" gives "ab", then "cd", then stops at the last "]" with nothing after it, for
     * "abcd".
     */
    public static String extractText(String htmlString) {
        if ((htmlString == null) || htmlString.isEmpty()) {
            return "";
        }
        int i = htmlString.indexOf(TAG_INI_CHAR);
        if (i < 0) {
            return htmlString;
        }
        StringBuilder text = new StringBuilder(8192);
        try {
            if (i > 0) {
                text.append(htmlString.substring(0, i));
            }
            int lenms1 = htmlString.length() - 1;
            while (i >= 0) {
                i = i + 1;
                int s = htmlString.indexOf(TAG_END_CHAR, i);
                // Stops when the end character is missing or is the last character, since nothing
                // after it could be appended.
                if ((s < 0) || (s >= lenms1)) {
                    break;
                }
                i = s + 1;
                int e = htmlString.indexOf(TAG_INI_CHAR, i);
                text.append(htmlString, i, (e < 0 ? htmlString.length() : e));
                i = e;
                if (i < 0) {
                    break;
                }
            }
        } catch (Exception ex) {

        }
        return text.toString();
    }

    /**
     * The same scan as extractText, but with "<" and ">". For example, "x<b>y</b>" gives "xy".
     */
    public static String extractTextUserStyled(String htmlString) {
        if ((htmlString == null) || htmlString.isEmpty()) {
            return "";
        }
        int i = htmlString.indexOf('<');
        if (i < 0) {
            return htmlString;
        }
        StringBuilder text = new StringBuilder(8192);
        try {
            if (i > 0) {
                text.append(htmlString.substring(0, i));
            }
            int lenms1 = htmlString.length() - 1;
            while (i >= 0) {
                i = i + 1;
                int s = htmlString.indexOf('>', i);
                if ((s < 0) || (s >= lenms1)) {
                    break;
                }
                i = s + 1;
                int e = htmlString.indexOf('<', i);
                text.append(htmlString, i, (e < 0 ? htmlString.length() : e));
                i = e;
                if (i < 0) {
                    break;
                }
            }
        } catch (Exception ex) {

        }
        return text.toString();
    }

}
