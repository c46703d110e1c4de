package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.inputparam.InputBoolean;
import com.prirotia.holyrics.model.inputparam.InputClickable;
import com.prirotia.holyrics.model.inputparam.InputParam;
import com.prirotia.holyrics.model.pojo.EditableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Editors for the comment display settings, shared by the settings screen and the settings
 * popups.
 */
public final class SettingsUI {

    /**
     * Pop up a list of colors, each showing the word "comment" in it; the chosen one is stored as
     * the comment text color and then callback runs.
     */
    public static void popupEditCommentTextColor(Context context, Runnable callback) {
        List<String> dataList = new ArrayList<>(Arrays.asList(UtilsUI.commentColorList()));
        ListItemChooser<String> li = new ListItemChooser<>(context, dataList);
        li.setRenderer((TextView v, String color) -> {
            int intColor = Color.BLACK;
            try {
                intColor = Color.parseColor("#" + ("default".equalsIgnoreCase(color) ? UtilsUI.getCommentColorDefault(false) : color));
            } catch (Exception ex) {

            }
            v.setText(R.string.word_comment);
            v.setTextColor(intColor);
        });
        li.setConsumer((Integer tag, String color) -> {
            SettingsCache.setCommentTextColor(context, color);
            callback.run();
        });
        li.show();
    }

    public static InputParam<Boolean> getShowCommentAsEditItem(Context context) {
        return new InputBoolean(new EditableItem<>(R.string.msg_view_comment,
                () -> SettingsCache.isDisplayComment(context),
                (v) -> SettingsCache.setDisplayComment(context, v)));
    }

    /**
     * Click opens the color popup; the item shows the word "comment" in the current color.
     */
    public static InputParam<String> getCommentColorAsEditItem(Context context) {
        InputClickable<String> input = new InputClickable<>(new EditableItem<>(R.string.msg_comment_text_color,
                () -> SettingsCache.getCommentTextColor(context),
                (v) -> SettingsCache.setCommentTextColor(context, v)));
        input.setOnclick((View v, Runnable postExecute) -> popupEditCommentTextColor(context, postExecute));
        input.toString((String t) -> "<font color='#" + UtilsUI.getCommentColor(context, false) + "'>" + context.getString(R.string.word_comment) + "</font>");
        return input;
    }

}
