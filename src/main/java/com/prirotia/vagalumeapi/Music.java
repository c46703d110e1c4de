/*
 * Holds one song record as public final fields that the constructor sets once; Result carries a
 * list of these from a parsed reply.
 */
package com.prirotia.vagalumeapi;

public class Music {

    //<editor-fold defaultstate="collapsed" desc="Campos">
    public final String id;
    public final String name;
    public final int lang;
    public final String url;
    public final String text;
    //</editor-fold>

    public Music(String id, String name, int lang, String url, String text) {
        this.id = id;
        this.name = name;
        this.lang = lang;
        this.url = url;
        this.text = text;
    }
}
