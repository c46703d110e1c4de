/*
 * Supplies theme-dependent colours. The dark-theme flag is read once from UtilsUI and cached in a
 * static field, and getConditional picks the light or dark value from that flag. Nothing in this
 * class resets the cache, so later theme changes are not seen here.
 */
package com.prirotia.holyrics.util;

import android.graphics.Color;

public class StyleUI {

    private static Boolean IS_DARK_THEME;
    private static int COLOR_HIGHLIGHT_TEXT;

    public static boolean isDarkTheme() {
        if (IS_DARK_THEME == null) {
            IS_DARK_THEME = UtilsUI.isDarkTheme(App.getContext());
        }
        return IS_DARK_THEME;
    }

    public static <T> T getConditional(T light, T dark) {
        return isDarkTheme() ? dark : light;
    }

    public static int getForeground() {
        return Color.parseColor(getConditional("#000000", "#FFFFFF"));
    }

    public static int getForegroundGray() {
        return Color.parseColor(getConditional("#959595", "#888888"));
    }

    public static int getColorHighlightText() {
        // 0 marks the cache as unset; the parsed constant is nonzero, so parsing happens only
        // once.
        if (COLOR_HIGHLIGHT_TEXT == 0) {
            COLOR_HIGHLIGHT_TEXT = Color.parseColor("#7720CDFF");
        }
        return COLOR_HIGHLIGHT_TEXT;
    }
}
