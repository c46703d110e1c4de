/*
 * Builds YouTube watch and search addresses and extracts video ids from youtube.com and youtu.be
 * links; it offers no playlist links.
 */
package com.prirotia.holyrics.hitem.uri;

import com.prirotia.holyrics.util.HTMLUtils;

import java.net.URLEncoder;
import java.util.Map;

public class URITypeYouTube implements IURIType {

    @Override
    public String extractIDFromURL_impl(String url) {
        try {
            if (url == null || url.isEmpty() || !(url.contains("youtube.com") || url.contains("youtu.be"))) {
                return null;
            }
            // youtube.com addresses take the id from the v query parameter, so a URL without it
            // gives null. This check runs first, so a URL naming both hosts is read this way.
            if (url.contains("youtube.com")) {
                Map<String, String> splitQuery = HTMLUtils.splitQuery(url);
                return splitQuery.get("v");
            }
            if (url.contains("youtu.be/")) {
                url = url.substring(url.indexOf("youtu.be/") + 9);
                int indexOf = url.indexOf('?');
                if (indexOf >= 0) {
                    url = url.substring(0, indexOf);
                }
                return url;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String[] createUri(String id) {
        // A single web address, so action still opens it through the fallback even when no
        // activity reports it.
        return new String[]{"https://www.youtube.com/watch?v=" + id};
    }

    @Override
    public String[] createUrlToSearch(String id) {
        try {
            return new String[]{"https://www.youtube.com/results?search_query=" + URLEncoder.encode(id, "utf-8")};
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String[] createUriPlaylist(String id) {
        return new String[0];
    }

    @Override
    public String getName() {
        return "YouTube";
    }
}
