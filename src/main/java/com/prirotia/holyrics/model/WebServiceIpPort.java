/*
 * Pairs an address string with a winServer flag. equals and hashCode both use these two fields, so
 * equal instances hash alike.
 */
package com.prirotia.holyrics.model;

public class WebServiceIpPort {

    public final String ip;
    public final boolean winServer;

    public WebServiceIpPort(String ip, boolean winServer) {
        this.ip = ip;
        this.winServer = winServer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WebServiceIpPort) {
            WebServiceIpPort other = (WebServiceIpPort) obj;
            return other.winServer == winServer && other.ip.equals(ip);
        }
        return super.equals(obj);
    }

    /**
     * Example: with winServer true the hash is 31 times the ip hash plus 1. A null ip counts as 0.
     */
    @Override
    public int hashCode() {
        return 31 * (ip == null ? 0 : ip.hashCode()) + (winServer ? 1 : 0);
    }

}
