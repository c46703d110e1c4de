/*
 * Serializable settings for a web lyrics search, with every field defaulting to an empty string or
 * 0.
 */
package com.prirotia.holyrics.model.pojo;

import java.io.Serializable;

public class MusicWebSearchGoogleInfo implements Serializable {

    public String serverURL = "";
    public String script_extract_title = "";
    public String script_extract_artist = "";
    public String script_extract_lyrics = "";
    public int google_search_input_index = 0;
    public String google_url = "";
    public String style = "";
    public String script_input_search = "";
    public String script_app_is_result_link = "";

    /**
     * Each extractor returns "unavailable" whatever the html, and isResultLink always returns
     * false, so no page content is read here.
     */
    public String extractTitle(final String html) {
        return "unavailable";
    }

    public String extractArtist(final String html) {
        return "unavailable";
    }

    public String extractLyrics(final String html) {
        return "unavailable";
    }

    public boolean isResultLink(final String link) {
        return false;
    }
}
