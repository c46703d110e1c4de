/*
 * Fallback service with no links: each builder returns an empty array, no id is ever extracted,
 * and isAvailableToSong is fixed to false and cannot be overridden.
 */
package com.prirotia.holyrics.hitem.uri;

public class URITypeUnknown implements IURIType {

    @Override
    public String[] createUri(String id) {
        return new String[0];
    }

    @Override
    public String[] createUriPlaylist(String id) {
        return new String[0];
    }

    @Override
    public String[] createUrlToSearch(String id) {
        return new String[0];
    }

    @Override
    public String extractIDFromURL_impl(String url) {
        return null;
    }

    @Override
    public String getName() {
        return "Unavailable";
    }

    @Override
    public final boolean isAvailableToSong() {
        return false;
    }
}
