/*
 * Downloads shared files from the desktop program and applies them on the device. main starts the
 * base class task, and its onFound override shows a waiting popup. A background task then sends
 * the update password, receives the shared files as JSON, stores the JSON, loads the files and
 * refreshes the app's data and screens. Progress strings from the background change the popup
 * text. The result pack decides the final dialog: success, a password prompt that restarts the
 * whole flow, or a generic error.
 */
package com.prirotia.holyrics.navmenu;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AbstractHolyricsWS;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public final class UpdateByThePC extends AbstractHolyricsWS {

    public static void main(final MainActivity mainActivity) {
        new UpdateByThePC().execute(mainActivity);
    }

    @Override
    protected void onFound(final MainActivity mainActivity) {
        final PopUpWaiting popup = new PopUpWaiting(mainActivity, mainActivity.getString(R.string.msg_downloading_update)) {
            @Override
            public void onKeyCodeBackPressed() {
            }

        };
        popup.show();
        // The Pack result carries success or an error code; the String progress type is the popup
        // message.
        new AsyncTask<Void, String, Pack>() {

            @Override
            protected Pack doInBackground(final Void... params) {
                Pack pack;
                try {
                    // Pack.create(true) starts an ok pack, and the stored update password is added
                    // to it before the request is sent.
                    pack = Pack.create(true)
                            .put("password", WebServiceUtils.EnumPasswordType.UPDATE.getPassword(mainActivity));
                    AppAccess.setupPwd2(pack);
                    final String str = HolyricsWS.getInstance(mainActivity)
                            .getSharedFiles(pack.toJSon());
                    pack = Pack.create(str);
                    // When the reply is not ok, the server's pack is returned unchanged so
                    // onPostExecute can read its error code.
                    if (pack.isOk()) {
                        // Resets the web update flag and sets the share sync offset to "0" before
                        // the PC data is applied.
                        Sets.UPDATED_FROM_WEB.set(false);
                        Sets.SHARE_SYNC_OFFSET_DATETIME.set("0");
                        publishProgress(mainActivity.getString(R.string.word_updating));
                        final String json = pack.getString("json", "");
                        final ShareFilesApp shareFilesApp = new Gson().fromJson(json, ShareFilesApp.class);
                        // Only a reply containing musics_database.db is kept as the UPDATE value;
                        // otherwise the key is emptied, and SendUpdateToPC then refuses to send.
                        if (shareFilesApp.map.containsKey("musics_database.db")) {
                            Utils.EnumKeyList.UPDATE.setKey(mainActivity, json);
                        } else {
                            Utils.EnumKeyList.UPDATE.setKey(mainActivity, "");
                        }
                        publishProgress(mainActivity.getString(R.string.msg_loading_files));
                        shareFilesApp.loadFiles(mainActivity);
                        Utils.loadAll(mainActivity, false);
                        mainActivity.updateAllFragments();
                        // Replaces the server reply with a plain ok pack, since onPostExecute only
                        // checks for success.
                        pack = Pack.create(true);
                    }
                } catch (final Exception ex) {
                    // Any failure during the request or while loading becomes the "exception"
                    // error code.
                    pack = Pack.create(false, "exception");
                }
                return pack;
            }

            @Override
            protected void onProgressUpdate(final String... values) {
                super.onProgressUpdate(values);
                // Guards against a call with no message; only the first value is shown.
                if (values == null || values.length <= 0) {
                    return;
                }
                popup.setMessage(values[0]);
            }

            @Override
            protected void onPostExecute(final Pack result) {
                super.onPostExecute(result);
                popup.dismiss();
                try {
                    if (result.isOk()) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(mainActivity.getString(R.string.msg_update_success))
                                .setCancelable(false)
                                .setPositiveButton(R.string.word_ok, null)
                                .show();
                    } else {
                        // Error codes other than the two handled here leave no dialog after the
                        // popup closes. "exception" is rethrown so the catch below shows the
                        // shared error dialog, and a null error code would make the string switch
                        // throw and end up there too.
                        switch (result.error()) {
                            case "invalid_password":
                                askPassword(mainActivity);
                                break;
                            case "exception":
                                throw new Exception();
                        }
                    }
                } catch (final Exception ex) {
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(R.string.msg_error_try_again)
                            .setCancelable(false)
                            .setPositiveButton("Ok", null)
                            .show();
                }
            }

        }.execute();

    }

    private void askPassword(final MainActivity mainActivity) {
        // A true answer from the password prompt restarts the whole flow through main with a new
        // task instance; otherwise nothing further happens.
        WebServiceUtils.EnumPasswordType.UPDATE.askPassword(mainActivity, new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean t) {
                if (t) {
                    main(mainActivity);
                }
            }
        });
    }

}
