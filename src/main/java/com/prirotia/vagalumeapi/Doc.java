/*
 * Immutable search result holding id, url, title and band, all set once in the constructor.
 */
package com.prirotia.vagalumeapi;

public class Doc {

    public final String id;
    public final String url;
    public final String title;
    public final String band;

    public Doc(String id, String url, String title, String band) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.band = band;
    }

}
