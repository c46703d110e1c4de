/*
 * A progress dialog that cannot be dismissed by touch or cancel, and that leaves the reaction to
 * the back key to its subclass. init swallows every key event and forwards back presses to
 * onKeyCodeBackPressed.
 */
package com.prirotia.holyrics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.prirotia.holyrics.R;

public abstract class PopUpWaiting extends ProgressDialog {

    public PopUpWaiting(Context context, String message) {
        super(context);
        init(message);
    }

    public PopUpWaiting(Context context) {
        this(context, context.getString(R.string.word_waiting___));
    }

    private void init(String message) {
        setMessage(message);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onKeyCodeBackPressed();
                }
                // Returning true for every key keeps all keys, back included, from reaching the
                // dialog's default handling.
                return true;
            }
        });
    }

    /**
     * Called from the key listener whenever a back-key event reaches the dialog.
     */
    public abstract void onKeyCodeBackPressed();
}
