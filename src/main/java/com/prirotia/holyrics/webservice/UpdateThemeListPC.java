/*
 * Requests the theme list from the PC as a SendParam sent by WebServiceUtils.sendPack, using the
 * remote-control password and a timeout of 6000. The reply goes to the supplied consumer, an error
 * message is shown as a toast, and repeat sends the same request again.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.function.Consumer;

public class UpdateThemeListPC extends SendParam {

    private final Context context;
    private final Consumer<Pack> consumer;

    public UpdateThemeListPC(Context context, Consumer<Pack> consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    public void execute() {
        WebServiceUtils.sendPack(this);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * A new pack is built on each call, so a repeated request carries no state from the previous
     * attempt.
     */
    @Override
    public Pack getPack() {
        return Pack.create(true)
                .put("request", "getThemeList");
    }

    @Override
    public WebServiceUtils.EnumPasswordType getPasswordType() {
        return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
    }

    @Override
    public void repeat() {
        execute();
    }

    @Override
    public void response(Pack pack) {
        consumer.accept(pack);
    }

    @Override
    public void error(String err) {
        PopUpFactory.toast(context, err);
    }

    @Override
    public int getTimeOut() {
        return 6000;
    }

}
