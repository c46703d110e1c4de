package com.prirotia.vagalumeapi;

/**
 * Hands requests on to the app's downloader and waits for the result.
 */
public class Download {

    public static com.prirotia.holyrics.util.Download download(String url) {
        return com.prirotia.holyrics.util.Download.download(url, false);
    }
}
