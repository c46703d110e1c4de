package com.prirotia.holyrics.util.geom;

import android.graphics.Rect;

/**
 * Position and size; toRect converts it to Android's left/top/right/bottom form.
 */
public class Rectangle {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect toRect() {
        return new Rect(x, y, x + width, y + height);
    }
}
