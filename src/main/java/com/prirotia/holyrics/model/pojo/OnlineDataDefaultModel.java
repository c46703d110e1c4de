/*
 * Gives OnlineDataDefault the key "OnlineSettings#data", the OnlineSettings class, and a new
 * OnlineSettings as its default instance.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.OnlineDataDefault;

final class OnlineDataDefaultModel extends OnlineDataDefault<OnlineSettings> {

    public OnlineDataDefaultModel() {
        super("OnlineSettings#data", OnlineSettings.class, true);
    }

    @Override
    protected OnlineSettings getDefaultInstance() {
        return new OnlineSettings();
    }
}
