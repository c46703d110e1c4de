/*
 * Supplies the connection-failure message for the Vagalume lyrics source, read from the app's
 * string resources.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;

/**
 * Messages of the Vagalume lyrics source.
 */
public class IWebSearchVagalume {

    public static CharSequence staticGetMessageError(Context context) {
        return context.getString(R.string.msg_failed_connection);
    }
}
