/*
 * Favorite entry for one slide within a text item, keyed by id and a zero-based index.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.model.Slides;

/**
 * Favorite Item - slide item.
 *
 */
public class HItemSlidesItem extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String id;
    public int index;

    public HItemSlidesItem(String id, int index) {
        this.id = id;
        this.index = index;
    }

    @Override
    public String getId() {
        // Joins the id and index with a semicolon, so id "a" and index 2 give "a;2".
        return id + ";" + String.valueOf(index);
    }

    @Override
    public String getName() {
        Slides slides = getSlides();
        if (slides != null) {
            // The index is zero-based but shown one-based, so index 0 appears as "Slide 1 - " plus
            // the slides' text. Without slides, the generic word from HItemSlides.NAME is used.
            return "Slide " + String.valueOf(index + 1) + " - " + slides.toString();
        }
        return HItemSlides.NAME;
    }

    @Override
    public boolean isItemNotFound() {
        return getSlides() == null;
    }

    public Slides getSlides() {
        return null;
    }

    @Override
    public String getWSType() {
        return "fav-slides-item";
    }

    @Override
    public String getWSType2() {
        return "text-item";
    }

}
