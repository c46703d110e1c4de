/*
 * Holds one page of search hits: the Doc list, the total match count and this page's start offset,
 * with docs starting empty.
 */
package com.prirotia.vagalumeapi;

import java.util.ArrayList;
import java.util.List;

public class Response {

    //<editor-fold defaultstate="collapsed" desc="Campos">
    public final List<Doc> docs;
    public final int numFound;
    public final int start;
    //</editor-fold>

    public Response(int numFound, int start) {
        this.numFound = numFound;
        this.start = start;
        docs = new ArrayList<>();
    }
}
