/*
 * A settings entry shown as clickable text, with the label in bold and the formatted value beneath
 * it; a click hands the view and a refresh callback to the handler set through setOnclick.
 */
package com.prirotia.holyrics.model.inputparam;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.util.function.BiConsumer;

public class InputClickable<T> extends InputParam<T> {

    /**
     * Receives the clicked view and a Runnable that redraws the text from the current value; with
     * no handler set, clicks do nothing.
     */
    private BiConsumer<View, Runnable> onclick;

    public InputClickable(EditableItem<T> editable) {
        super(editable);
    }

    @Override
    public View createView(Context context) {
        final TextView textView = (TextView) View.inflate(context, R.layout.popup_settings_string_clickable, null);
        textView.setText(createText());
        textView.setOnClickListener(v -> {
            if (onclick != null) {
                onclick.accept(v, () -> {
                    textView.setText(createText());
                });
            }
        });
        // Adds 7 px of extra spacing between lines, with multiplier 1.
        textView.setLineSpacing(7, 1);
        return textView;
    }

    private Spanned createText() {
        // The value is re-read on each call, so the refresh Runnable picks up a value the handler
        // has just set.
        String input = toString(get());        
        return formatLayoutHTML(getLabel(), input);
    }

    public InputClickable<T> setOnclick(BiConsumer<View, Runnable> onclick) {
        this.onclick = onclick;
        return this;
    }

    private static Spanned formatLayoutHTML(String label, String inputStr) {
        // Shows the label in big bold, then the value on the next line after two non-breaking
        // spaces. Double spaces become "&nbsp; " so HTML keeps them instead of collapsing them.
        return Html.fromHtml("<big><b>" + label + "</b></big>" + "<br />&nbsp;&nbsp;" + inputStr.replace("  ", "&nbsp; "));
    }
}
