/*
 * Parses HTTP-style query strings into ordered maps, renders HTML into TextViews whose links open
 * app popups, wraps text in a span that opens a URL, and keeps runs of double spaces from
 * collapsing in HTML. setupTextViewHTML converts HTML with Html.fromHtml and hands each URLSpan to
 * the private makeLinkClickable. That method swaps the span for a FixedClickableSpan, which on
 * click dispatches on the "music:" or "streaming_create_playlist:" prefix. The methods share no
 * mutable state.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.popup.PopupStreamingCreatePlaylist;
import com.prirotia.pojo.FixedClickableSpan;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtils {

    public static final String PREFIX_URI_MUSIC = "music:";
    public static final String PREFIX_URI_STREAMING_CREATE_PLAYLIST = "streaming_create_playlist:";

    /**
     * Keys are lowercased, values URL-decoded and insertion order kept: "GET /p?X=1&Y=a+b&flag
     * HTTP/1.1" gives {x=1, y=a b, flag=}. A repeated key keeps its first position but takes the
     * later value, and null or empty input gives an empty map.
     */
    public static Map<String, String> splitQuery(String query) {
        final Map<String, String> mAux = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return mAux;
        }
        try {
            if (query.indexOf('?') >= 0) {
                query = query.substring(query.indexOf('?') + 1);
            }
            // Nine characters is the length of " HTTP/1.1", which a raw request line carries at
            // its end.
            if (query.endsWith(" HTTP/1.1")) {
                query = query.substring(0,query.length() - 9);
            }
            for (String pair : query.split("&")) {
                try {
                    final int idx = pair.indexOf("=");
                    // Without an '=' past index 0 the whole pair, undecoded, becomes the key, so
                    // "=v" yields key "=v" with an empty value.
                    String k = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                    if (k != null) {
                        k = k.toLowerCase();
                    }
                    mAux.put(k, (idx > 0 && pair.length() > idx + 1) ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "");
                } catch (IllegalArgumentException e) {
                    Log.w("HTMLUtils", "Skipping query parameter that could not be decoded", e);
                }
            }
        } catch (Exception e) {

        }
        return mAux;
    }

    /**
     * editMode is captured by each link's click handler and passed to PopUpFactory.lyricsAction
     * for "music:" links.
     */
    public static void setupTextViewHTML(Context context, TextView textView, String html,boolean editMode) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = ssBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(context, ssBuilder, span,editMode);
        }
        textView.setText(ssBuilder);
    }

    /**
     * The whole text becomes one span whose click parses url and starts an ACTION_VIEW intent from
     * the given context.
     */
    public static Spannable makeLinkClickable(Context context, final String url, final String text) {
        Spannable spannable = new SpannableString(text);
        int startIndex = 0;
        int endIndex = spannable.length();
        spannable.setSpan(null, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new FixedClickableSpan() {
            @Override
            public void fixedOnClick(final View widget) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        }, startIndex, endIndex, spannable.getSpanFlags(spannable));
        return spannable;
    }

    public static Spannable makeLinkClickable(Context context, final String url) {
        return makeLinkClickable(context,url,url);
    }

    /**
     * Start, end and flags are read before removeSpan because the builder reports no position for
     * a span once it has been removed.
     */
    private static void makeLinkClickable(Context context, SpannableStringBuilder strBuilder, final URLSpan span,boolean editMode) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        FixedClickableSpan clickable = new FixedClickableSpan() {
            @Override
            public void fixedOnClick(View textView) {
                try {
                    String url = span.getURL();
                    if (url.startsWith(PREFIX_URI_MUSIC)) {
                        // For "music:42" the id is 42; a non-numeric suffix throws
                        // NumberFormatException, which the catch below reports.
                        long id = Long.parseLong(url.substring(PREFIX_URI_MUSIC.length()));
                        Music music = MusicController.get(id);
                        if (music == null) {
                            return;
                        }
                        PopUpFactory.lyricsAction(context,music,editMode);
                    }
                    if (url.startsWith(PREFIX_URI_STREAMING_CREATE_PLAYLIST)) {
                        // The payload after the prefix is URL-encoded Base64 of UTF-8 JSON such as
                        // {"type":..., "backing_track":true, "songs":[1,2]}; "type" must exactly
                        // match a URIType constant name or valueOf throws.
                        String uriStr = URLDecoder.decode(url.substring(PREFIX_URI_STREAMING_CREATE_PLAYLIST.length()), "utf-8");
                        String json = new String(Utils.base64ToBytes(uriStr), StandardCharsets.UTF_8);
                        JsonObject jsonObject = GsonUtils.GSON.fromJson(json, JsonObject.class);
                        URIType type = URIType.valueOf(GsonUtils.getS(jsonObject, "type"));
                        boolean backingTrack = GsonUtils.getB(jsonObject, "backing_track");
                        List<Music> songs = new ArrayList<>();
                        JsonArray array = GsonUtils.getArr(jsonObject, "songs");
                        // Ids with no matching song are dropped, so the popup may receive fewer
                        // songs than listed, or none.
                        for (JsonElement element : array) {
                            long id = element.getAsLong();
                            Music music = com.prirotia.holyrics.control.MusicController.get(id);
                            if (music != null) {
                                songs.add(music);
                            }
                        }
                        PopupStreamingCreatePlaylist.open(context, type, backingTrack, songs);
                    }
                } catch (Exception e) {
                    // Any failure in either branch, such as bad Base64, malformed JSON or a
                    // missing field, is shown to the user as a popup carrying the exception
                    // message.
                    PopUpFactory.msg(context, e.getMessage());
                }
            }
        };
        strBuilder.removeSpan(span);
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Adiciona "&nbsp; " para substituir o "  " (dois espaços seguidos).
     */
    private static final Pattern PATTERN_SAFE_SPACES = Pattern.compile("  ", Pattern.LITERAL);
    private static final String PATTERN_SAFE_SPACES_REPLACE_ALL = Matcher.quoteReplacement("&nbsp; ");

    /**
     * Non-overlapping pairs of spaces, scanned left to right, each become "&nbsp; ": "a   b" with
     * three spaces becomes "a&nbsp;  b", and four spaces become "&nbsp; &nbsp; ". Null yields "",
     * and text without a double space is returned unchanged without running the regex.
     */
    public static String safeSpaces(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= 1) {
            return text;
        }
        if (text.indexOf("  ") < 0) {
            return text;
        }
        Matcher matcher = PATTERN_SAFE_SPACES.matcher(text);
        return matcher.replaceAll(PATTERN_SAFE_SPACES_REPLACE_ALL);
    }

}
