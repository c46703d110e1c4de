/*
 * Captures a view's four padding values and writes them back later. The constructor takes top,
 * right, bottom, left, while apply reorders them into Android's left, top, right, bottom.
 */
package com.prirotia.holyrics.model.pojo;

import android.view.View;

public class ViewPadding {

    public int top;
    public int right;
    public int bottom;
    public int left;

    public ViewPadding(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public ViewPadding(View view) {
        this(view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom(), view.getPaddingLeft());
    }

    public static ViewPadding get(View view) {
        return new ViewPadding(view);
    }

    public void apply(View view) {
        view.setPadding(left, top, right, bottom);
    }

}
