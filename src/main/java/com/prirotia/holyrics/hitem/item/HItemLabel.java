/*
 * Favorite entry that acts as a titled divider with a description, shown as bold text between
 * dashes and kept from running. Its id defaults to a generated millisecond id. The name and
 * description getters pass the stored values through StringUtils.notNull.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

/**
 * Label.
 *
 */
public class HItemLabel extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final int MAX_LEN_TITLE = 64;
    public static final int MAX_LEN_DESCRIPTION = 1024;
    public final long id;
    private String name;
    private String description;

    public HItemLabel(long id) {
        this.id = id;
    }

    public HItemLabel() {
        this(Utils.generateMillisecondId());
    }

    public static HItemLabel create(String name, String description) {
        return new HItemLabel()
                .setName(name)
                .setDescription(description);
    }

    public static HItemLabel create(String name) {
        return create(name, "");
    }

    @Override
    public String getName() {
        return StringUtils.notNull(name);
    }

    public HItemLabel setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return StringUtils.notNull(description);
    }

    public HItemLabel setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String toStringHTML(boolean listFav) {
        // Two non-breaking spaces indent the label, so the name Intro shows as a bold Intro framed
        // by three dashes on each side.
        return "&nbsp;&nbsp;--- <b>" + getName() + "</b> ---";
    }

    @Override
    public String getWSType() {
        return "fav-label";
    }

    @Override
    public String getWSType2() {
        return "title";
    }

    /**
     * Returning false makes the inherited duration and skip-countdown getters report 0 and false.
     */
    @Override
    public boolean isRunnable() {
        return false;
    }

}
