/*
 * Favorite entry for a global action of a given type. Its id joins a fixed prefix with the type,
 * and every instance shows the fixed name "Action".
 */
package com.prirotia.holyrics.hitem.item;

/**
 * Favorite Item - global action.
 *
 */
public class HItemGlobalAction extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String type;

    public HItemGlobalAction(String type) {
        this.type = type;
    }

    @Override
    public String getId() {
        return "HItemGlobalAction.java:" + type;
    }

    @Override
    public String getName() {
        return "Action";
    }

    @Override
    public String getWSType() {
        return "fav-global-action";
    }

}
