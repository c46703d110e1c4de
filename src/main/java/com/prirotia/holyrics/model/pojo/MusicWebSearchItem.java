/*
 * Represents one web search hit for a song and fetches its full MusicJson through a cache shared
 * by every item and keyed by the subclass's getHash. getMusic looks the hash up and calls the
 * subclass's downloadMusic only on a miss with download true, storing whatever comes back, error
 * results included. downloadPopupWaiting and downloadBackground run getMusic in an AsyncTask: the
 * first behind a waiting popup with a retry dialog, the second silently, skipping hashes already
 * cached or downloading.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class MusicWebSearchItem {

    public static final long ERROR_CODE = -3L;

    /**
     * Error placeholders are stored here too, so a failed item keeps returning its error result
     * until removeCached is called.
     */
    private static final Map<String, MusicJson> CACHE = Collections.synchronizedMap(new HashMap<>());

    /**
     * A hash is added before its downloadBackground task starts and removed in onPostExecute.
     */
    private static final HashSet<String> DOWNLOADING = new HashSet<>();

    public final String id;

    public final String title;

    public final String artist;

    public MusicWebSearchItem(String id, String title, String artist) {
        this.id = id;
        this.title = title;
        this.artist = artist;
    }

    /**
     * With download false this is only a lookup and may return null; otherwise downloadMusic runs
     * on the calling thread, so call it off the UI thread.
     */
    public MusicJson getMusic(Context context, boolean download) {
        String hash = getHash();
        MusicJson music = CACHE.get(hash);
        if ((music == null) && download) {
            music = downloadMusic(context);
            CACHE.put(hash, music);
        }
        return music;
    }

    public void removeCached() {
        CACHE.remove(getHash());
    }

    public boolean isCached() {
        return CACHE.containsKey(getHash());
    }

    public abstract CharSequence getDownloadErrorMessage(Context context);

    /**
     * Try again must call removeCached first, or getMusic would hand back the cached error result
     * without downloading; OK closes the dialog and the consumer is never called.
     */
    public void onDownloadErrorPopup(Context context, Consumer<MusicJson> consumer) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage(getDownloadErrorMessage(context)).setPositiveButton(R.string.msg_to_try_again, (dialog, id) -> {
                    removeCached();
                    downloadPopupWaiting(context, consumer);
                }).setNegativeButton(R.string.word_ok, (dialog, id) -> {
                }).show();
            }
        });
    }

    public abstract String getHash();

    public abstract MusicJson downloadMusic(Context context);

    public void downloadPopupWaiting(Context context, Consumer<MusicJson> consumer) {
        PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {

            }
        };
        new AsyncTask<Void, Void, MusicJson>() {
            @Override
            protected MusicJson doInBackground(Void... voids) {
                // An exception becomes null, and a null or ERROR_CODE result opens the retry dialog.
                try {
                    return getMusic(context, true);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MusicJson music) {
                super.onPostExecute(music);
                try {
                    popup.dismiss();
                    // id ERROR_CODE marks the placeholder from createDefaultErrorMusicJson, which
                    // the subclasses return after their retries fail.
                    if ((music == null) || (music.id == ERROR_CODE)) {
                        onDownloadErrorPopup(context, consumer);
                        return;
                    }
                    consumer.accept(music);
                } catch (Exception ignored) {
                }
            }

        }.execute();
        popup.show();
    }

    public MusicJson createDefaultErrorMusicJson(Context context) {
        return new MusicJson(ERROR_CODE, "", "", getDownloadErrorMessage(context).toString(), "", new ArrayList<>(), "", 0, "", "", "", "", null, false);
    }

    /**
     * The consumer receives whatever getMusic returned, including an ERROR_CODE placeholder, so it
     * must check the id itself.
     */
    public synchronized void downloadBackground(Context context, Consumer<MusicJson> consumer) {
        if (!DOWNLOADING.contains(getHash()) && !isCached()) {
            DOWNLOADING.add(getHash());
            new AsyncTask<Void, Void, MusicJson>() {
                @Override
                protected MusicJson doInBackground(Void... voids) {
                    return getMusic(context, true);
                }

                @Override
                protected void onPostExecute(MusicJson music) {
                    super.onPostExecute(music);
                    // Removed before the consumer runs; a new downloadBackground call from it then
                    // does nothing, because the result is now cached.
                    DOWNLOADING.remove(getHash());
                    consumer.accept(music);
                }

            }.execute();
        }
    }
}
