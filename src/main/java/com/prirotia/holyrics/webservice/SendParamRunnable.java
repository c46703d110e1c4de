/*
 * Base class for requests that keep the Android context they were built with and, on execute, send
 * themselves through WebServiceUtils.sendPackMedia.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

public abstract class SendParamRunnable extends SendParam {

    protected final Context context;

    public SendParamRunnable(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void execute() {
        WebServiceUtils.sendPackMedia(this);
    }

}
