/*
 * Stands in for an item whose action is not supported. Its name is a localised unsupported-action
 * message, and it reports itself as not found and not runnable.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

import java.util.UUID;

public class HItemV2Fix extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String MSG_UNSUPPORTED_ACTION = App.getString(R.string.msg_unsupported_action);
    /**
     * Transient, so it is empty after deserialisation, and getId then draws a new random
     * UUID-based id the first time it is asked.
     */
    private transient String id;

    @Override
    public String getName() {
        return MSG_UNSUPPORTED_ACTION;
    }

    @Override
    public String getId() {
        if (id == null || id.isEmpty()) {
            id = "hitem-not-supported-" + UUID.randomUUID();
        }
        return id;
    }

    @Override
    public String getWSType() {
        return "hitem-not-supported";
    }

    @Override
    public boolean isItemNotFound() {
        return true;
    }

    @Override
    public boolean isRunnable() {
        return false;
    }
}
