/*
 * Searches for a Holyrics instance through WebServiceUtils.searchHolyrics and calls onfound once
 * one is found. The second callback goes to oncancel, which does nothing unless overridden.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

public abstract class DefaultSearchHolyricsWS {

    public void search(Context context) {
        WebServiceUtils.searchHolyrics(context, new Runnable() {

            @Override
            public void run() {
                onfound();
            }

        }, new Runnable() {

            @Override
            public void run() {
                oncancel();
            }

        });
    }

    public abstract void onfound();

    public void oncancel() {
    }

}
