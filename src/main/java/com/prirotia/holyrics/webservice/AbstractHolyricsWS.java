/*
 * Runs a subclass action with the given activity after WebServiceUtils.searchHolyrics finds a
 * Holyrics instance.
 */
package com.prirotia.holyrics.webservice;

import com.prirotia.holyrics.MainActivity;

public abstract class AbstractHolyricsWS {

    public void execute(final MainActivity mainActivity) {
        WebServiceUtils.searchHolyrics(mainActivity, new Runnable() {

            @Override
            public void run() {
                onFound(mainActivity);
            }

        });
    }

    protected abstract void onFound(final MainActivity mainActivity);

    public void oncancel() {
    }

}
