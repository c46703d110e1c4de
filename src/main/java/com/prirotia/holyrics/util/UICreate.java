package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.inputparam.InputClickable;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.function.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UICreate {

    /**
     * Inflated without a parent, so layout_* attributes on the layout's root element are not
     * applied.
     */
    public static View textarea(Context context, CharSequence text) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.textarea_default, null);
        view.setText(text);
        return view;
    }

    /**
     * Create a InputItem of type InputClickable<String>. Click trigger pop up
     * editing text.
     *
     * @param context context.
     * @param displayText text display.
     * @param item EditableItem.
     * @return Click item.
     */
    public static InputClickable<String> getDefaultTextColorAsEditItem(Context context, String displayText, EditableItem<String> item) {
        // A click opens the colour popup; the chosen value is stored in the item before
        // postExecute runs, so the caller refreshes with the new value.
        InputClickable<String> inputDefaultTextColor = new InputClickable<>(item);
        inputDefaultTextColor.setOnclick((final View v, final Runnable postExecute) -> {
            popupEditDefaultTextColor(context, displayText, (t) -> {
                item.set(t);
                postExecute.run();
            });
        });
        // The display text is wrapped in an HTML font tag with the item's colour; "default" or an
        // unaccepted value resolves to the non-island default.
        inputDefaultTextColor.toString((String t) -> {
            return "<font color='#" + UtilsUI.getTextColor(item.get(), false) + "'>" + displayText + "</font>";
        });
        return inputDefaultTextColor;
    }

    /**
     * Pop up editing with a list of colors.
     *
     * @param context context.
     * @param displayText text shown in each color.
     * @param consumer receives the chosen color.
     */
    public static void popupEditDefaultTextColor(Context context, String displayText, Consumer<String> consumer) {
        // Copied into an ArrayList so the chooser gets a resizable list instead of the fixed-size
        // Arrays.asList view.
        List<String> dataList = new ArrayList<>(Arrays.asList(UtilsUI.defaultTextColorList()));
        ListItemChooser<String> li = new ListItemChooser<>(context, dataList);
        li.setRenderer((TextView v, String color) -> {
            // Black is used when a colour string does not parse.
            int intColor = Color.BLACK;
            try {
                intColor = Color.parseColor("#" + UtilsUI.getTextColor(color, false));
            } catch (Exception ex) {

            }
            v.setText(displayText);
            v.setTextColor(intColor);
        });
        // The tag is ignored; only the chosen colour string is passed on.
        li.setConsumer((Integer tag, String item) -> {
            consumer.accept(item);
        });
        li.show();
    }

}
