/*
 * Builds Spotify track, playlist and search links and extracts track ids from Spotify links,
 * including short links that redirect. It is the one URIType model here that enables playlist
 * creation.
 */
package com.prirotia.holyrics.hitem.uri;

import com.prirotia.holyrics.util.Download;

import java.net.URLEncoder;

public class URITypeSpotify implements IURIType {

    @Override
    public String extractIDFromURL_impl(String url) {
        try {
            // Any address containing ".link/" is followed to its redirect target before the
            // spotify.com check, so a short link ends up as the full track address.
            if (url != null && url.contains(".link/")) {
                url = Download.getRedirectURL(url, null, true);
            }
            if (url == null || url.isEmpty() || !url.contains("spotify.com")) {
                return null;
            }
            int i1 = url.lastIndexOf("track/");
            if (i1 <= 0) {
                return null;
            }
            i1 = i1 + 6;
            String id = url.substring(i1);
            int i2 = id.indexOf('?');
            if (i2 <= 0) {
                i2 = id.indexOf('/');
            }
            if (i2 > 0) {
                id = id.substring(0, i2);
            }
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String[] createUri(String id) {
        // The spotify: scheme comes first so the app is tried before the web page.
        return new String[]{"spotify:track:" + id, "https://open.spotify.com/track/" + id};
    }

    @Override
    public String[] createUriPlaylist(String id) {
        return new String[]{"spotify:playlist:" + id, "https://open.spotify.com/playlist/" + id};
    }

    @Override
    public String[] createUrlToSearch(String id) {
        try {
            String encode = URLEncoder.encode(id, "utf-8");
            return new String[]{"spotify:search:" + encode, "https://open.spotify.com/search/" + encode};
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getName() {
        return "Spotify";
    }

    @Override
    public boolean isAvailableCreatePlaylist() {
        return true;
    }
}
