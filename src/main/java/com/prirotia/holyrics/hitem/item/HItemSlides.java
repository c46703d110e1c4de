/*
 * Favorite entry for a text item keyed by a string id, whose name and found state both depend on
 * what getSlides returns.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.util.App;

/**
 * Favorite Item - slides.
 *
 */
public class HItemSlides extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String NAME = App.getString(R.string.word_text);
    public final String id;

    public HItemSlides(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getName() {
        // Uses the slides' own text when present, otherwise the generic resource word held in
        // NAME; isItemNotFound makes the same null check.
        Slides slides = getSlides();
        if (slides != null) {
            return slides.toString();
        }
        return NAME;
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
        return "fav-slides";
    }

    @Override
    public String getWSType2() {
        return "text";
    }

}
