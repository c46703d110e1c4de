/*
 * Top-level wrapper that mirrors the excerpt search reply, which nests a Response.
 */
package com.prirotia.vagalumeapi;

public class Search {

    public final Response response;

    public Search(Response response) {
        this.response = response;
    }
}
