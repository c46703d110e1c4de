/*
 * Lists the supported streaming services, each paired with the IURIType model that builds its
 * links; toString gives the model's display name.
 */
package com.prirotia.holyrics.hitem.uri;

public enum URIType {

    UNKNOWN(new URITypeUnknown()),
    SPOTIFY(new URITypeSpotify()),
    YOUTUBE(new URITypeYouTube()),
    DEEZER(new URITypeDeezer());

    public final IURIType model;

    private URIType(IURIType model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return model.getName();
    }

    /**
     * Null, or any name that is not an exact constant name, yields UNKNOWN.
     */
    public static URIType get(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Matches by reference and returns null when the model is not one held by a constant.
     */
    public static URIType get(IURIType model) {
        for (URIType u : URIType.values()) {
            if (u.model == model) {
                return u;
            }
        }
        return null;
    }

    public boolean isSpotify() {
        return this == URIType.SPOTIFY;
    }

    public boolean isDeezer() {
        return this == URIType.DEEZER;
    }

    public boolean isYouTube() {
        return this == URIType.YOUTUBE;
    }

    public boolean isUnknown() {
        return this == URIType.UNKNOWN;
    }
}
