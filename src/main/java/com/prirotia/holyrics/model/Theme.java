/*
 * Holds an id and a theme string, storing the literal text "null" in place of a null argument.
 */
package com.prirotia.holyrics.model;

public class Theme {

    public final String id;
    public final String theme;

    public Theme(String id, String theme) {
        this.id = id == null ? "null" : id;
        this.theme = theme == null ? "null" : theme;
    }

}
