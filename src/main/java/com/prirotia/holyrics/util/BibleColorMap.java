/*
 * Picks a text color for a Bible book from two eight-color palettes. A book is mapped to one of
 * eight color groups, and the group indexes into the chosen palette.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.pojo.ColorV2;

/**
 * Bible colors
 *
 */
public class BibleColorMap {

    public static final ColorV2 COLOR_TEXT_SELECTED = createColor(230, 230, 230);
    public static final ColorV2 COLOR_TEXT_UNSELECTED = createColor(240, 240, 240);
    private static final ColorV2[] COLORS_BOOK_AND_CHAPTER = new ColorV2[]{
        createColor(125, 78, 36),
        createColor(216, 129, 23),
        createColor(202, 33, 26),
        createColor(140, 52, 126),
        createColor(60, 70, 141),
        createColor(0, 140, 167),
        createColor(15, 129, 80),
        createColor(125, 169, 30)
    };
    private static final ColorV2[] COLORS_BOOK_VERSE = new ColorV2[]{
        createColor(177, 127, 74),
        createColor(232, 175, 96),
        createColor(218, 95, 97),
        createColor(156, 80, 145),
        createColor(98, 105, 157),
        createColor(94, 162, 171),
        createColor(88, 155, 124),
        createColor(169, 191, 118)
    };
    // color group index for each book, in standard book order
    private static final int[] BOOKS_MAP_COLOR = new int[]{
        0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        4, 4, 4, 4,
        5,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        7
    };

    private static ColorV2 createColor(int r, int g, int b) {
        return new ColorV2(r, g, b);
    }

    /**
     * Book is 1-based. For example, book 6 reads BOOKS_MAP_COLOR[5], which is 1, so it gets the
     * palette's second color. An out-of-range book such as 0 or 67 throws inside the try and falls
     * back to the first book's group, which is the first color.
     */
    public static ColorV2 getColor(ColorV2[] colorMap, int book) {
        try {
            return colorMap[BOOKS_MAP_COLOR[book - 1]];
        } catch (Exception e) {
        }
        return colorMap[BOOKS_MAP_COLOR[0]];
    }

    public static ColorV2 getBookAndChapterColor(int book) {
        return getColor(COLORS_BOOK_AND_CHAPTER, book);
    }

    public static ColorV2 getVerseColor(int book) {
        return getColor(COLORS_BOOK_VERSE, book);
    }

}
