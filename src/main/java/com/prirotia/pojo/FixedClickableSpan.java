/*
 * Debounces clicks on text links: a click landing within 500 ms of the last accepted one, from any
 * span of this type, is dropped before fixedOnClick runs.
 */
package com.prirotia.pojo;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class FixedClickableSpan extends ClickableSpan {

    private final static long DELAY = 500L;
    /**
     * Static, so one timestamp is shared by every instance.
     */
    private static long LAST_ON_CLICK = 0L;
    
    @Override
    public final void onClick(View widget) {
        long current = System.currentTimeMillis();
        // Example: with a click accepted at 1000 ms, one at 1400 is ignored and one at 1600 goes
        // through.
        if (Math.abs(current - LAST_ON_CLICK) <= DELAY) {
            return;
        }
        LAST_ON_CLICK = current;
        widget.clearFocus();
        fixedOnClick(widget);
    }

    public abstract void fixedOnClick(View widget);
}
