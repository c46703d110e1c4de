/*
 * Builds Deezer track and search links and extracts track ids from Deezer links; it offers no
 * playlist links.
 */
package com.prirotia.holyrics.hitem.uri;

import com.prirotia.holyrics.util.Download;

import java.net.URLEncoder;

public class URITypeDeezer implements IURIType {

    @Override
    public String extractIDFromURL_impl(String url) {
        try {
            // Only deezer.com and deezer.page.link addresses are handled; short page.link
            // addresses are first followed to their redirect target.
            if (url != null && !url.isEmpty() && (url.contains("deezer.com") || url.contains("deezer.page.link"))) {
                if (url.contains("deezer.page.link")) {
                    url = Download.getRedirectURL(url, null, true);
                }
                if (url == null) {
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
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String[] createUri(String id) {
        // The app scheme comes first, so action opens the Deezer app when one is present, with the
        // web address as the second choice.
        return new String[]{"deezer://www.deezer.com/track/" + id, "https://www.deezer.com/track/" + id};
    }

    @Override
    public String[] createUrlToSearch(String id) {
        try {
            String encode = URLEncoder.encode(id, "utf-8");
            return new String[]{"deezer://www.deezer.com/search/" + encode, "https://www.deezer.com/search/" + encode};
        } catch (Exception e) {
            return new String[0];
        }
    }

    @Override
    public String[] createUriPlaylist(String id) {
        return new String[0];
    }

    @Override
    public String getName() {
        return "Deezer";
    }
}
