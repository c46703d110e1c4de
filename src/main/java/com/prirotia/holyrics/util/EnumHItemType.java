/*
 * Classifies media items as audio, video or image, and tells whether a URI string names an image
 * file by its extension.
 */
package com.prirotia.holyrics.util;

public enum EnumHItemType {

    AUDIO, VIDEO, IMAGE;

    private static final String[] IMAGE_EXTENSIONS = new String[]{".jpeg", ".jpg", ".png", ".gif", ".bmp"};

    public boolean isAudio() {
        return this == AUDIO;
    }

    public boolean isVideo() {
        return this == VIDEO;
    }

    public boolean isImage() {
        return this == IMAGE;
    }

    /**
     *
     * @param uri URI
     * @return true if URI points to an image file
     */
    public static boolean isImage(String uri) {
        if (uri == null) {
            return false;
        }
        // The match is a case-sensitive suffix test: photo.png and a.jpeg return true, but
        // photo.PNG or a png URI followed by a query string return false.
        for (String extension : IMAGE_EXTENSIONS) {
            if (uri.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

}
