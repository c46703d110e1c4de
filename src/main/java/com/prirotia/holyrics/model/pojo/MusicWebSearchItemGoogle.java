/*
 * Search hit backed by an IWebSearchGoogle model, with its cache key fixed at construction from
 * the id. downloadMusic retries the model call with a growing second argument and falls back to
 * the shared error placeholder. Its downloadPopupWaiting override calls downloadMusic directly, so
 * unlike the base version it neither reads nor fills the shared cache.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.os.AsyncTask;

import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.function.Consumer;

public class MusicWebSearchItemGoogle extends MusicWebSearchItem {

    public final IWebSearchGoogle model;

    public final String hash;

    public MusicWebSearchItemGoogle(IWebSearchGoogle model, String id, String title, String artist) {
        super(id, title, artist);
        this.model = model;
        // The prefix keeps these keys apart from other item types in the shared cache: id "abc"
        // gives "google:abc".
        this.hash = new StringBuilder().append("google:").append(id).toString();
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public MusicJson downloadMusic(Context context) {
        // Second argument per attempt: 1000, then 2000, then 4000. A null result or an exception
        // moves on to the next value, and after the third failure the ERROR_CODE placeholder is
        // returned instead of null.
        int[] tries = {1000, 2000, 4000};
        for (int i = 0; i < 3; i++) {
            try {
                MusicJson music = model.download(id, tries[i]);
                if (music != null) {
                    return music;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return createDefaultErrorMusicJson(context);
    }

    public CharSequence getDownloadErrorMessage(Context context) {
        return IWebSearchGoogle.staticGetMessageError(context);
    }

    @Override
    public void downloadPopupWaiting(Context context, Consumer<MusicJson> callback) {
        PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        new AsyncTask<Void, Void, MusicJson>() {
            @Override
            protected MusicJson doInBackground(Void... voids) {
                try {
                    return downloadMusic(context);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MusicJson music) {
                super.onPostExecute(music);
                try {
                    popup.dismiss();
                    if ((music == null) || (music.id == ERROR_CODE)) {
                        // The retry button in that dialog goes back through the base class cache
                        // path, not this uncached override.
                        onDownloadErrorPopup(context, callback);
                        return;
                    }
                    callback.accept(music);
                } catch (Exception ignored) {
                }
            }

        }.execute();
        popup.show();
    }
}
