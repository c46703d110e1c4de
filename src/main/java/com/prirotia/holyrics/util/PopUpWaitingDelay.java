/*
 * A progress dialog that appears only after a delay (1000 ms by default), so short operations
 * finish without it flashing on screen. show posts the real display and runs it only if block is
 * still false; dismiss or cancel set block first, so calling either before the delay runs out
 * keeps the dialog from ever appearing.
 */
package com.prirotia.holyrics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.prirotia.holyrics.R;

public class PopUpWaitingDelay extends ProgressDialog {

    /**
     * Becomes true on dismiss or cancel and is never reset, so the instance cannot be shown again
     * afterwards.
     */
    private boolean block;
    private long time;

    public PopUpWaitingDelay(Context context, String message, long time) {
        super(context);
        block = false;
        this.time = time;
        init(message);
    }

    public PopUpWaitingDelay(Context context, String message) {
        this(context, message, 1_000);
    }

    public PopUpWaitingDelay(Context context, long time) {
        this(context, context.getString(R.string.word_waiting___), time);
    }

    public PopUpWaitingDelay(Context context) {
        this(context, context.getString(R.string.word_waiting___), 1_000);
    }

    @Override
    public void show() {
        // new Handler() binds to the calling thread's looper, so show must be called from a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!block) {
                    PopUpWaitingDelay.super.show();
                }
            }
        }, time);

    }

    @Override
    public void dismiss() {
        block = true;
        // dismiss may run before the delayed show has happened; any exception from the base
        // dismiss is ignored.
        try {
            super.dismiss();
        } catch (Exception ex) {

        }
    }

    @Override
    public void cancel() {
        block = true;
        super.cancel();
    }

    /**
     * Also true after a plain dismiss, not only after cancel.
     */
    public boolean isCanceled() {
        return block;
    }

    private void init(String message) {
        setMessage(message);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
