/*
 * Sends the update data stored on the device back to the desktop program over the app's web
 * service. main refuses to start when the stored UPDATE value is missing or too short; otherwise
 * it runs the base class task, whose onFound override shows a waiting popup and starts a
 * background task. That task first asks the PC whether the sendSharedFilesV2 request is available.
 * It then sends either that request with a compressed list of songs created or edited in the app,
 * or only the plain update, and shows whatever message comes back.
 */
package com.prirotia.holyrics.navmenu;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.ZipUtils;
import com.prirotia.holyrics.webservice.AbstractHolyricsWS;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class SendUpdateToPC extends AbstractHolyricsWS {

    public static void main(final MainActivity mainActivity) {
        // The UPDATE key is written by UpdateByThePC, which stores the received JSON there only
        // when it contains the song database and empties it otherwise.
        final String update = Utils.EnumKeyList.UPDATE.getKey(mainActivity, "");
        // Values of 10 characters or fewer count as no update. Both send paths check the same
        // threshold again because they re-read the value in the background.
        if (update.isEmpty() || update.length() <= 10) {
            new AlertDialog.Builder(mainActivity)
                    .setMessage(mainActivity.getString(R.string.msg_error_send_update_pc_incomplete_update))
                    .setCancelable(false)
                    .setPositiveButton(R.string.word_ok, null)
                    .show();
        } else {
            new SendUpdateToPC().execute(mainActivity);
        }
    }

    @Override
    protected void onFound(final MainActivity mainActivity) {
        final PopUpWaiting popup = new PopUpWaiting(mainActivity, mainActivity.getString(R.string.word_sending___)) {
            // The empty back-key handler means a back press does not close the popup while the
            // transfer runs.
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popup.show();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                // Any failure of the probe, such as a timeout or a malformed reply, leaves
                // available false and falls back to the plain send.
                boolean available = false;
                try {
                    Pack pack = Pack.create().put("request", "sendSharedFilesV2Available");
                    // The probe uses a short timeout of 1500, against 12_000 for the real send, so
                    // an unresponsive PC quickly drops to the older request.
                    final String str = HolyricsWS.getInstance(mainActivity).webService(pack.toJSon(), 1500);
                    pack = Pack.create(str);
                    available = pack.getBoolean("available");
                } catch (final Exception ex) {
                    //ignore
                }
                return available ? sendSharedFilesWithMusicList() : sendSharedFilesPlain();
            }

            private String sendSharedFilesPlain() {
                String msg = "";
                try {
                    final String update = Utils.EnumKeyList.UPDATE.getKey(mainActivity, "");
                    // A too-short value returns the empty message, so the user sees an empty
                    // dialog rather than an error text.
                    if (update.length() > 10) {
                        msg = HolyricsWS.getInstance(mainActivity).sendSharedFiles(update);
                    }
                } catch (final Exception ex) {
                    msg = mainActivity.getString(R.string.msg_failed_connection);
                }
                return msg;
            }

            private String sendSharedFilesWithMusicList() {
                String msg;
                try {
                    final String update = Utils.EnumKeyList.UPDATE.getKey(mainActivity, "");
                    if (update.length() <= 10) {
                        return "";
                    }
                    String base64;
                    // Packing the song list is best effort: if converting a song or compressing
                    // fails, base64 becomes empty and the update is still sent without the list.
                    try {
                        final List<Object> musicJsonList = new ArrayList<>(128);
                        final List<Music> musics = MusicController.getOnlyCreatedOrEditedByApp();
                        for (final Music music : musics) {
                            musicJsonList.add(music.toMusicJson());
                        }
                        // The songs are serialized to a JSON array, encoded as UTF-8, zipped and
                        // then base64-encoded, so the binary data fits in a JSON string field.
                        final byte[] bytes = new Gson().toJson(musicJsonList).getBytes(Charset.forName("UTF-8"));
                        base64 = Utils.bytesToBase64(ZipUtils.zipBytes(bytes));
                    } catch (final Exception ignore) {
                        base64 = "";
                    }
                    final Pack pack = Pack.create()
                            .put("request", "sendSharedFilesV2")
                            .put("update", update)
                            .put("music_list_add_app", base64);
                    final String str = HolyricsWS.getInstance(mainActivity).webService(pack.toJSon(), 12_000);
                    final Pack _pack = Pack.create(str);
                    // On success the server's msg text is shown, defaulting to empty; otherwise
                    // the pack's error text is shown as is.
                    msg = _pack.isOk() ? _pack.getString("msg", "") : _pack.error();

                } catch (final Exception ex) {
                    msg = mainActivity.getString(R.string.msg_failed_connection);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so the popup can be dismissed and the result dialog built
                // here.
                popup.dismiss();
                new AlertDialog.Builder(mainActivity)
                        .setMessage(result)
                        .setCancelable(false)
                        .setPositiveButton(R.string.word_ok, null)
                        .show();
            }

        }.execute();

    }

}
