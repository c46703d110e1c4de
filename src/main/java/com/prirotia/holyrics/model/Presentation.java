/*
 * Holds four int constants, 0 through 3, that name the presentation modifiers: none, wallpaper,
 * blank and black.
 */
package com.prirotia.holyrics.model;

import java.io.Serializable;

public class Presentation implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public static final int MODIFIER_NONE = 0;
    public static final int MODIFIER_WALLPAPER = 1;
    public static final int MODIFIER_BLANK = 2;
    public static final int MODIFIER_BLACK = 3;
    
}
