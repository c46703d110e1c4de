/*
 * Holds an immutable pair of vertical and horizontal column counts, shown with arrow symbols and
 * compared by both values.
 */
package com.prirotia.holyrics.model;

public class GridColumnsLength {

    public final int v;
    public final int h;

    public GridColumnsLength(int v, int h) {
        this.v = v;
        this.h = h;
    }

    @Override
    public String toString() {
        return "↕ " + v + "    ↔ " + h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GridColumnsLength) {
            GridColumnsLength g = (GridColumnsLength) obj;
            return this.v == g.v && this.h == g.h;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // For example, v 2 and h 3 hash to 65, and equal pairs always hash alike.
        return 31 * v + h;
    }
}
