/*
 * Base for tasks that fetch a stream image for an IGetStreamImage model: subclasses implement run
 * and report failures to onError, which can rediscover the server over UDP and eventually mark the
 * model offline.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.Utils;

public abstract class AGetStreamImage {

    public final IGetStreamImage model;
    protected long update = 0;
    protected int errorCount = 0;

    public AGetStreamImage(IGetStreamImage model) {
        this.model = model;
    }

    public abstract void run();

    protected void onError(Exception ex, boolean searchServer) {
        if (searchServer) {
            searchServer();
        }
        // errorCount is not reset in this class, so the third error and each one after it call
        // offline().
        if (++errorCount >= 3) {
            model.offline();
        }
    }

    protected void searchServer() {
        String ip = UDPClient.searchServer(model.getContext(), 500);
        // A failed search returns null and leaves the stored WEBSERVICE_IP as it was.
        if (ip != null) {
            Utils.EnumKeyList.WEBSERVICE_IP.setKey(model.getContext(), ip);
        }
    }

}
