package com.prirotia.holyrics.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

/**
 * StringUtils plus helpers for text shown in views.
 */
public class StrUtils extends StringUtils {

    /**
     * A text that never renders empty as HTML: "" or null gives "&nbsp;".
     */
    public static String nonEmptyHTML(String str) {
        return str == null || str.isEmpty() ? "&nbsp;" : str;
    }

    /**
     * Makes blank lines (the second '\n' of each "\n\n") half as high. Only a Spannable is changed;
     * other text is left as it is.
     */
    public static void setupBlankLineSmallLineHeight(CharSequence cs) {
        if (!(cs instanceof Spannable)) {
            return;
        }
        Spannable s = (Spannable) cs;
        for (int i = TextUtils.indexOf(s, '\n'); i >= 0 && i + 1 < s.length(); i = TextUtils.indexOf(s, '\n', i + 1)) {
            if (s.charAt(i + 1) == '\n') {
                s.setSpan(new RelativeSizeSpan(0.5f), i + 1, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
