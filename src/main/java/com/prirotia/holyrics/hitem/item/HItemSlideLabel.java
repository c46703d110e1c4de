/*
 * Favorite entry for a slide description, using the name itself as the id and a suffixed form as
 * the display name.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.util.StringUtils;

/**
 * Slide-label - slide description.
 *
 */
public class HItemSlideLabel extends HItemDefault {

    private static final long serialVersionUID = -3632184802369512373L;
    private transient String toString;
    private final String name;

    public HItemSlideLabel(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        // Built on the first call and reused. The name is final, so the cached text cannot go
        // stale, and because the field is transient it is rebuilt after deserialization.
        if (toString == null) {
            toString = StringUtils.notNull(name) + " (slide description)";
        }
        return toString;
    }

    @Override
    public String getId() {
        return StringUtils.notNull(name);
    }

    @Override
    public String getWSType() {
        return "slide-label";
    }

}
