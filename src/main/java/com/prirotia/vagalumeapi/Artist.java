package com.prirotia.vagalumeapi;

/**
 * Artist record filled by Gson. Field names must match the JSON keys.
 */
public class Artist {

    public final String name;

    public Artist(String name) {
        this.name = name;
    }
}
