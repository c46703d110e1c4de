/*
 * Stores each theme under two keys built from its id, one for the theme text and one for a preview
 * image. It reads them back as a Theme, a Drawable preview or entries in a Pack. The list of known
 * theme ids is read from a separate semicolon-separated setting.
 */
package com.prirotia.holyrics.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Theme;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeController {

    /**
     * Deletes both stored entries for the id.
     */
    public static void remove(Context context, String id) {
        RWObj.delete(context, "theme-" + id);
        RWObj.delete(context, "theme_preview-" + id);
    }

    /**
     * The theme text is stored as given, while the preview is decoded from Base64 to raw bytes
     * before it is written.
     */
    public static void add(Context context, ShareFilesApp.ThemeList.Theme theme) {
        RWObj.write(context, "theme-" + theme.id, theme.theme64);
        RWObj.write(context, "theme_preview-" + theme.id, Utils.base64ToBytes(theme.preview));
    }

    public static Theme getTheme(Context context, String id) {
        return new Theme(id, RWObj.read(context, "theme-" + id, String.class));
    }

    /**
     * Any read or decode failure falls back to a built-in drawable whose resource is chosen by
     * Img.attrToId from the two given ids.
     */
    private static Drawable getPreview_private(Context context, String themeID) {
        try {
            byte[] bytes = RWObj.read(context, "theme_preview-" + themeID, byte[].class);
            return Img.decode(context, bytes);
        } catch (Exception e) {
            return context.getResources().getDrawable(Img.attrToId(R.drawable.computer_theme_tint_default, R.drawable.computer_theme_tint_dark), context.getTheme());
        }
    }

    /**
     * A width or height of zero or less returns the preview unscaled. A drawable that is not a
     * BitmapDrawable also comes back unscaled, because the failed cast is caught. Scaling passes
     * false, so no bilinear filtering is applied.
     */
    public static Drawable getPreview(Context context, String themeID, int width, int height) {
        Drawable drawable = getPreview_private(context, themeID);
        if (width <= 0 || height <= 0) {
            return drawable;
        }
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
        }
        return drawable;
    }

    /**
     * Passes -1 for both sizes, so the preview is never scaled.
     */
    public static Drawable getPreview(Context context, String themeID) {
        return getPreview(context, themeID, -1, -1);
    }

    public static Pack getThemeAsPack(Theme themePojo) {
        return fillThemeInPack(Pack.create(), themePojo);
    }

    /**
     * A null theme leaves the pack unchanged; otherwise theme_id and theme are added and the same
     * pack is returned.
     */
    public static Pack fillThemeInPack(Pack pack, Theme themePojo) {
        if (themePojo == null) {
            return pack;
        }
        return pack.put("theme_id", themePojo.id)
                .put("theme", themePojo.theme);
    }

    /**
     * An empty setting yields an empty list. Otherwise the ids are split on semicolons and wrapped
     * in an ArrayList, so callers can add or remove entries.
     */
    public static List<String> getIDs(Context context) {
        String keyIDs = Utils.EnumKeyList.LIST_THEMES.getKey(context, "");
        return (keyIDs.isEmpty()) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(keyIDs.split(";")));
    }
}
