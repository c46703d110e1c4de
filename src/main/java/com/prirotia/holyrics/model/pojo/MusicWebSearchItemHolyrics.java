/*
 * Search hit backed by an IWebSearchHolyrics model, where the downloaded text depends on an
 * EnumFormattingPreference. The cache key includes the current preference, so after the preference
 * changes getMusic misses and fetches again instead of serving text in the old formatting.
 * downloadMusic tries the model up to three times and falls back to the error placeholder. An
 * extra downloadPopupWaiting overload downloads with an explicitly chosen formatting.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.os.AsyncTask;

import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.enums.EnumFormattingPreference;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.function.Consumer;

public class MusicWebSearchItemHolyrics extends MusicWebSearchItem {

    public final IWebSearchHolyrics model;

    public MusicWebSearchItemHolyrics(IWebSearchHolyrics model, String id, String title, String artist) {
        super(id, title, artist);
        this.model = model;
    }

    @Override
    public String getHash() {
        // Built on each call from App.getContext rather than a passed context, so the key follows
        // the preference at call time: id "7" with a preference named X gives "holyrics:7#X".
        return new StringBuilder()
                .append("holyrics:").append(id).append("#")
                .append(EnumFormattingPreference.getPreference(App.getContext()).name())
                .toString();
    }

    public MusicJson downloadMusic(Context context, EnumFormattingPreference preference) {
        MusicJson music;
        // Three attempts, where null and exceptions both count as failures; the third failure
        // yields the ERROR_CODE placeholder rather than null.
        for (int i = 0; i < 3; i++) {
            try {
                music = model.download(id, preference);
                if (music != null) {
                    return music;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return createDefaultErrorMusicJson(context);
    }

    public MusicJson downloadMusic(Context context) {
        // The preference comes from the given context here, while getHash reads it from
        // App.getContext.
        return downloadMusic(context, EnumFormattingPreference.getPreference(context));
    }

    public CharSequence getDownloadErrorMessage(Context context) {
        return IWebSearchHolyrics.staticGetMessageError(context);
    }

    /**
     * Downloads with an explicit formatting and skips the cache. A null or ERROR_CODE result opens
     * the error dialog instead of reaching the callback.
     */
    public void downloadPopupWaiting(Context context, EnumFormattingPreference formatting, Consumer<MusicJson> callback) {
        PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        new AsyncTask<Void, Void, MusicJson>() {
            @Override
            protected MusicJson doInBackground(Void... voids) {
                try {
                    return downloadMusic(context, formatting);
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
                        // The retry button calls the two-argument downloadPopupWaiting, which
                        // downloads through the cache with the current preference, not with this
                        // formatting.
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
