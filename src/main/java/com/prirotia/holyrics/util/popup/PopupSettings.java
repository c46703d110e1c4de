/*
 * Shows a settings dialog with one view per InputParam, a spacer between neighbouring items, an OK
 * button and an optional Cancel button. The overloads decide which buttons appear. openOK and the
 * two-argument open show OK only, while openOKCancel uses one listener for both buttons, so that
 * listener must check which button fired.
 */
package com.prirotia.holyrics.util.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.inputparam.InputParam;

import java.util.List;

public class PopupSettings {

    public static void open(Context context, List<InputParam<?>> list, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        LinearLayout root = (LinearLayout) View.inflate(context, R.layout.layout_popup_settings, null);
        LinearLayout itemsRoot = root.findViewById(R.id.linearLayoutItems);
        boolean first = true;
        for (InputParam<?> inputParam : list) {
            // A spacer goes before every item except the first, so n items get n-1 spacers, and an
            // empty list gives a dialog with no items.
            if (!first) {
                itemsRoot.addView(View.inflate(context, R.layout.popup_settings_padding, null));
            }
            itemsRoot.addView(inputParam.createView(context));
            first = false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(root);
        // A null positive listener is replaced with a no-op, so OK is shown even when the caller
        // supplies no listener.
        if (positive == null) {
            positive = (p1, p2) -> {
            };
        }
        builder.setPositiveButton(R.string.word_ok, positive);
        if (negative != null) {
            builder.setNegativeButton(R.string.word_cancel, negative);
        }
        builder.setTitle(R.string.word_settings);
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not close it when Cancel is present. Without Cancel,
        // the dialog's default behaviour applies.
        if (negative != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
    }

    public static void openOK(Context context, List<InputParam<?>> list, DialogInterface.OnClickListener listener) {
        open(context, list, listener, null);
    }

    public static void openOKCancel(Context context, List<InputParam<?>> list, DialogInterface.OnClickListener listener) {
        // The same listener handles both buttons, so it receives BUTTON_POSITIVE or
        // BUTTON_NEGATIVE as its second argument.
        open(context, list, listener, listener);
    }

    public static void open(Context context, List<InputParam<?>> list) {
        open(context, list, null, null);
    }

}
