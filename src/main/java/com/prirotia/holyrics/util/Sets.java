package com.prirotia.holyrics.util;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.inputparam.InputArray;
import com.prirotia.holyrics.model.inputparam.InputBoolean;
import com.prirotia.holyrics.model.inputparam.InputParam;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed app settings that need no Context. Values live as text in the same preferences file as
 * Utils.EnumKeyList, under "sets_" + the lower-case name; each constant has its own default.
 */
public enum Sets {

    UPDATE_ON_START(false),
    UPDATED_FROM_WEB(false),
    EDIT_DATA_ONLINE(false),
    UPDATE_HASH(""),
    UPDATE_ON_START_DATETIME_LAST_CONN(0L),
    SHARE_SYNC_OFFSET_DATETIME("0"),
    BIBLE_BOOK_ORDER(""),
    MUSIC_SHOW_ARCHIVED_ITEMS(false),
    PLAYED_MUSICS_MERGE_HISTORY_DUPLICATE_ITEMS(false),
    VIEW_EDIT_LYRICS_FONT_SIZE(16),
    VIEW_EDIT_LYRICS_FONT_MONOSPACED(false),
    VIEW_LYRICS_FULLSCREEN_FONT_SIZE(24),
    VIEW_LYRICS_FULLSCREEN_FONT_MONOSPACED(false),
    VIEW_LYRICS_FULLSCREEN_TEXT_ALIGN("CENTER"),
    VIEW_LYRICS_FULLSCREEN_SHOW_SLIDE_DESCRIPTION(true),
    VIEW_LYRICS_FULLSCREEN_SLIDE_DESCRIPTION_COLOR("default"),
    VIEW_LYRICS_PRESENTATION_FONT_SIZE(18),
    VIEW_LYRICS_PRESENTATION_FONT_MONOSPACED(false),
    VIEW_LYRICS_PRESENTATION_TEXT_ALIGN("CENTER"),
    VIEW_LYRICS_PRESENTATION_SHOW_SLIDE_DESCRIPTION(true),
    VIEW_LYRICS_PRESENTATION_SLIDE_DESCRIPTION_COLOR("default");

    private final String key;
    private final String def;

    Sets(Object def) {
        this.key = "sets_" + name().toLowerCase();
        this.def = String.valueOf(def);
    }

    /**
     * The stored text, or the default when nothing is stored or reading fails.
     */
    public String getString() {
        try {
            return App.getContext().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString(key, def);
        } catch (Exception ex) {
        }
        return def;
    }

    public boolean is() {
        return Boolean.parseBoolean(getString());
    }

    /**
     * A stored value that is not a number reads as the default.
     */
    public int getInt() {
        try {
            return Integer.parseInt(getString());
        } catch (Exception ex) {
            return Integer.parseInt(def);
        }
    }

    public long getLong() {
        try {
            return Long.parseLong(getString());
        } catch (Exception ex) {
            return Long.parseLong(def);
        }
    }

    /**
     * Returns the value passed. As in EnumKeyList, listeners fire from finally, so they run even
     * when the write throws.
     */
    public String set(String value) {
        try {
            App.getContext().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        } catch (Exception ex) {
        } finally {
            EventListener.fire("Sets#onchange#" + name(), value);
        }
        return value;
    }

    public boolean set(boolean value) {
        set(String.valueOf(value));
        return value;
    }

    public long set(long value) {
        set(String.valueOf(value));
        return value;
    }

    /**
     * The listener gets this constant and runs on the event thread after every set.
     */
    public void onchange(Consumer<Sets> listener) {
        EventListener.add("Sets#onchange#" + name(), (eventName, data) -> listener.accept(this));
    }

    public InputParam<Boolean> toEditItemBool(String label) {
        return new InputBoolean(new EditableItem<Boolean>(label, this::is, v -> set((boolean) v)));
    }

    /**
     * Offers the sizes 10 to 40 sp in steps of 2.
     */
    public InputParam<Integer> toEditItemFontSize(Context context) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 10; i <= 40; i += 2) {
            sizes.add(i);
        }
        return new InputArray<>(sizes, new EditableItem<Integer>(context.getString(R.string.msg_font_size), this::getInt, v -> set((long) v)));
    }

    public EditableItem<String> toEditStr(String label) {
        return new EditableItem<String>(label, this::getString, v -> set(v));
    }
}
