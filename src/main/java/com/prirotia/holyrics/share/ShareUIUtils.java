/*
 * Shows a confirmation dialog after a failed online save, with the error message below the
 * standard text. Both buttons share one listener, which opens the online-edit settings only for
 * the positive button; the neutral Cancel just closes the dialog.
 */
package com.prirotia.holyrics.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.navmenu.UpdateByTheWeb;

public class ShareUIUtils {

    public static void errorAskSaveOnlyOffline(Context context, Result<Object> result) {
        String message = context.getString(R.string.msg_error_saving_file_online) + "\n \n" + result.err.getMessage();
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            if(which == AlertDialog.BUTTON_POSITIVE) {
                UpdateByTheWeb.popupEditSettings(context);
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_to_confirm)
                .setMessage(message)
                .setNeutralButton(R.string.word_cancel, onClickListener)
                .setPositiveButton(R.string.word_settings, onClickListener)
                .show();
    }

}
