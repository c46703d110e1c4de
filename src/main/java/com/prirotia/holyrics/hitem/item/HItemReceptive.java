/*
 * Favorite entry for an API or script call, keyed by a string id and carrying a show-status flag
 * that starts true. Every instance has the same display name, which toString also returns. getId
 * passes the id through StringUtils.notNull.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.util.StringUtils;

/**
 * API/Script.
 *
 */
public class HItemReceptive extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "API";
    private String id;
    private boolean showStatus = true;

    public HItemReceptive(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public HItemReceptive setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
        return this;
    }

    @Override
    public String getId() {
        return StringUtils.notNull(id);
    }

    @Override
    public String getName() {
        return "API/Script";
    }

    @Override
    public String getWSType() {
        return "receptive";
    }

    @Override
    public String getWSType2() {
        return "api";
    }

}
