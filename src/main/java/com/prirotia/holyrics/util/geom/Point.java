package com.prirotia.holyrics.util.geom;

/**
 * A pair of int coordinates, or an int range from x to y.
 */
public class Point {

    public int x;
    public int y;
}
