/*
 * Holds an immutable favorite or media entry with names, two ids, file, type, base64 icon and
 * tint. Icon and HTML rendering are delegated to utility classes. Items of type "fav-label" act as
 * titles whose collapsed state is kept in SettingsCache, and a placeholder glue item can be
 * created. Neither titles nor glue items are runnable.
 */
package com.prirotia.holyrics.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prirotia.holyrics.util.FavoriteUtils;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.SettingsCache;

public class HItemMedia {

    public final String name;
    public final String actionName;
    public final String id;
    public final String id_v2;
    public final String file;
    public final String type;
    public final String image64;
    public final String imageTint;

    public HItemMedia(String name, String actionName, String id, String id_v2, String file, String type, String image64, String imageTint) {
        this.name = name;
        this.actionName = actionName;
        this.id = id;
        this.id_v2 = id_v2;
        this.file = file;
        this.type = type;
        this.image64 = image64;
        this.imageTint = imageTint;
    }

    @Override
    public String toString() {
        return name;
    }

    public String toStringHTML(boolean isTheme) {
        return FormatUtils.hitemPathLightParent(name, type, isTheme);
    }

    public Drawable getThumb64(Context context) {
        return FavoriteUtils.getIcon(context, image64, type, file, imageTint);
    }

    public boolean checkApplyTint() {
        return FavoriteUtils.checkApplyTint(type, file, imageTint);
    }

    public boolean isRunnable() {
        return !"fav-label".equals(type) && !isCollapsedTitleGlue();
    }

    public boolean isTitle() {
        return "fav-label".equals(type);
    }

    /**
     * The key is built from both ids, so id "7" and id_v2 "x" give "hitem_title_collapsed#7;x" and
     * each title keeps its own state.
     */
    private String createTitleCollapsedKey() {
        return new StringBuilder()
                .append("hitem_title_collapsed")
                .append("#")
                .append(id)
                .append(";")
                .append(id_v2)
                .toString();
    }

    public boolean isTitleCollapsed() {
        if (!isTitle()) {
            return false;
        }
        // A missing value reads as false, since Boolean.parseBoolean returns false for null or any
        // text other than "true".
        String value = SettingsCache.get(createTitleCollapsedKey());
        return Boolean.parseBoolean(value);
    }

    public void setTitleCollapsed(boolean collapsed) {
        // Non-title items are ignored, so no setting is ever written for them.
        if (!isTitle()) {
            return;
        }
        SettingsCache.set(createTitleCollapsedKey(), collapsed);
    }

    public void toggleTitleCollapsed() {
        // Reads the state and then writes its opposite, so two toggles restore the original state.
        setTitleCollapsed(!isTitleCollapsed());
    }

    private static final String ID_COLLAPSED_TITLE_GLUE = "collapsed_title_glue";

    public boolean isCollapsedTitleGlue() {
        // Compares the type only, ignoring case.
        return ID_COLLAPSED_TITLE_GLUE.equalsIgnoreCase(type);
    }

    public static HItemMedia newCollapsedTitleGlue() {
        // Type and id are both the glue constant, so isCollapsedTitleGlue recognizes the item and
        // isRunnable rejects it.
        return new HItemMedia("...", "", ID_COLLAPSED_TITLE_GLUE, "", "", ID_COLLAPSED_TITLE_GLUE, "", "");
    }
}
