/*
 * Defines how a streaming service turns a song's stored link or id into URIs to open, search URLs
 * and playlist URIs; each URIType constant holds one implementation. action(Context, Music, ...)
 * runs in the background: it reads the song's stored URI for this service, extracts the id, and
 * can block on an online search popup. Its callback then opens either the track URI or a search
 * URL through action(Context, String[]), which launches the first URI that some activity can
 * handle.
 */
package com.prirotia.holyrics.hitem.uri;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.SongInfoUtils;
import com.prirotia.holyrics.util.StrUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public interface IURIType {

    public static final String URL_TRACK_ID_LABEL = "URL/Track ID";

    default boolean isAvailableToSong() {
        return true;
    }

    public String[] createUri(String id);

    public String[] createUriPlaylist(String id);

    public String[] createUrlToSearch(String id);

    public String extractIDFromURL_impl(String url);

    public String getName();

    default boolean isAvailableCreatePlaylist() {
        return false;
    }

    /**
     * A value with no slash is taken as an id already, so "abc123" is returned as is. Anything
     * else goes to the service-specific extractIDFromURL_impl. Null or empty input gives "".
     */
    default String extractIDFromURL(String url) {
        if (url != null && !url.isEmpty()) {
            if (url.indexOf('/') < 0) {//already is a id
                return url;
            }
            return StrUtils.notNull(extractIDFromURL_impl(url));
        }
        return "";
    }

    default void action(Context context, Music m, boolean isBackingTrack, boolean searchIfNotHas) {
        new MyAsyncTask<Music, String>() {
            @Override
            public String doInBackground(Music t) throws Exception {
                // Finds the constant by reference to this model, so only the instances held by
                // URIType are found.
                URIType urit = URIType.get(IURIType.this);
                String uri_id = m.getURI(urit, isBackingTrack);
                String id = extractIDFromURL(uri_id);
                // The online search runs only when the stored value gave no accepted id and the
                // caller asked for a search.
                if (!StrUtils.accept(id) && searchIfNotHas) {
                    id = searchOnline(context, m, urit, isBackingTrack);
                }
                return id;
            }

            @Override
            public void callback(Result<String> t) {
                if (t.isError()) {
                    return;
                }
                // With no id, the search text is "title artist", plus the backing-track label when
                // a backing track is wanted.
                if (StrUtils.accept(t.t)) {
                    action(context, createUri(t.t));
                } else {
                    String text = m.getTitle() + " " + m.getArtist();
                    if (isBackingTrack) {
                        text += " " + URISongSaveData.getVoiceOrInstrumentalLabel(true);
                    }
                    action(context, createUrlToSearch(text));
                }
            }
        }.run(m);
    }

    /**
     * Blocks the calling thread for up to an hour until the popup callback counts the latch down;
     * the one-element array carries the result out of the lambda. Only a single successful match
     * is used: its streaming link for this service is reduced to an id, and the song is saved when
     * setIfEmpty returns true. Otherwise "" is returned.
     */
    static String searchOnline(Context context, Music m, URIType urit, boolean isBackingTrack) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        String[] ret = new String[]{""};
        SongInfoUtils.searchSongInfoPopup(context, m, result -> {
            if (result.isOk() && result.t.size() == 1) {
                ret[0] = result.t.get(0).getStreaming(urit, isBackingTrack);
                ret[0] = urit.model.extractIDFromURL(ret[0]);
                if (result.t.get(0).setIfEmpty(m, true)) {
                    MusicController.set(context, m);
                }
            }
            latch.countDown();
        });
        latch.await(1, TimeUnit.HOURS);
        return ret[0];
    }

    /**
     * Order matters: the first URI with a matching activity is started, which is why the Spotify
     * and Deezer builders put the app scheme before the web address. If none matches, the last URI
     * is started anyway and any exception there is ignored.
     */
    default void action(Context context, String[] uris) {
        for (String uri : uris) {
            try {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                List activities = context.getPackageManager().queryIntentActivities(intent, 0);
                boolean isIntentSafe = activities.size() > 0;
                if (isIntentSafe) {
                    context.startActivity(intent);
                    return;
                }
            } catch (Exception e) {
            }
        }

        try {//tenta abrir assim mesmo
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[uris.length - 1]));
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    default void createPlaylist(Context context, List<String> ids) {
        // The popup returns a playlist id, which is turned into playlist URIs and opened; an error
        // result is shown to the user instead.
        SongInfoUtils.createPlaylistPopup(context, URIType.get(this), ids, result -> {
            if (result.isError()) {
                result.showError(context);
            } else {
                action(context, createUriPlaylist(result.t));
            }
        });
    }
}
