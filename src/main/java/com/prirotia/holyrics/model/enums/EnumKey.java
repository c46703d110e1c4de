package com.prirotia.holyrics.model.enums;

import android.content.Context;
import android.os.AsyncTask;

import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

/**
 * Keyboard keys pressed on the PC presentation. The key is sent by its name.
 */
public enum EnumKey {

    F5, PAGE_UP, PAGE_DOWN, ESCAPE, ALT_F4, HOME, END;

    /**
     * Time of the newest key press sent.
     */
    private static volatile long LAST_SENT;

    /**
     * Sends the key with the same "sendKey" request the preview poll uses. The callback gets the
     * reply on the UI thread. It is skipped when the request fails, and when a newer key press
     * was sent meanwhile, so a late preview never replaces a newer one.
     */
    public void sendViaWS(Context context, long timeMillis, Consumer<Pack> callback) {
        LAST_SENT = Math.max(LAST_SENT, timeMillis);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    Pack pack = Pack.create().put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(context))
                            .put("request", "sendKey")
                            .put("key", name());
                    AppAccess.setupPwd2(pack);
                    return HolyricsWS.getInstance(context).webService(pack.toJSon(), 1200);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Pack pack = result == null ? null : Pack.create(result);
                if (pack != null && callback != null && timeMillis >= LAST_SENT) {
                    callback.accept(pack);
                }
            }
        }.execute();
    }
}
