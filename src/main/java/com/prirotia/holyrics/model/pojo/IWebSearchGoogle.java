package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.util.Download;
import com.prirotia.holyrics.util.WebSearchUtils;
import com.prirotia.holyrics.util.function.Supplier;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyrics search through a search-engine page. The page is shown in a WebView; a result link
 * carries the lyrics page address after "&q=", and the song is read from that page with the
 * extractors of info.
 */
public class IWebSearchGoogle implements WebSearchUtils.IWebSearchAction {

    private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");

    public final MusicWebSearchGoogleInfo info;

    public IWebSearchGoogle(MusicWebSearchGoogleInfo info) {
        this.info = info;
    }

    /**
     * Loads the result page and keeps its result links, as the WebView client does.
     */
    @Override
    public List<MusicWebSearchItem> search(String txt, Supplier<Boolean> cancelled) throws Exception {
        String html = get(info.serverURL + "&q=" + URLEncoder.encode(txt, "UTF-8"), 8000);
        List<MusicWebSearchItem> list = new ArrayList<>();
        Matcher m = HREF.matcher(html);
        while (m.find() && !cancelled.get()) {
            String link = m.group(1).replace("&amp;", "&");
            int index = link.indexOf("&q=");
            if (info.isResultLink(link) && index >= 0) {
                int end = link.indexOf('&', index + 3);
                String id = link.substring(index + 3, end < 0 ? link.length() : end);
                list.add(new MusicWebSearchItemGoogle(this, id, URLDecoder.decode(id, "UTF-8"), ""));
            }
        }
        return list;
    }

    /**
     * @param id the lyrics page address as cut from the result link (still URL-encoded).
     */
    public MusicJson download(String id, int timeoutMs) throws Exception {
        String url = URLDecoder.decode(id, "UTF-8");
        String html = get(url, timeoutMs);
        MusicJson music = new MusicJson(0, info.extractTitle(html), info.extractArtist(html), info.extractLyrics(html), "", new ArrayList<>(), "", 0, "", "", "", "", null, false);
        return music.setUrl(url);
    }

    private static String get(String url, int timeoutMs) throws Exception {
        Download down = Download.download(new Download.IDownload() {
            @Override
            public String getURL() {
                return url;
            }

            @Override
            public boolean newThread() {
                return false;
            }

            @Override
            public int getTimeoutConnection() {
                return timeoutMs;
            }

            @Override
            public int getTimeoutRead() {
                return timeoutMs;
            }
        });
        if (down.isError()) {
            throw down.getError();
        }
        return down.getText();
    }

    public static CharSequence staticGetMessageError(Context context) {
        return context.getString(R.string.msg_failed_connection);
    }

    @Override
    public CharSequence getMessageError(Context context) {
        return staticGetMessageError(context);
    }

    /**
     * Keeps the lyrics page address as the new song's source.
     */
    @Override
    public void onCreate(MusicWebSearchItem musicWebSearchItem, MusicJson json) {
        json.setSrc(json.getUrl());
    }

    @Override
    public String getTitle() {
        return "Google";
    }
}
