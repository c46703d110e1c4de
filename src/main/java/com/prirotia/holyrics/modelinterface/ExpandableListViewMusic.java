/*
 * Adapts a list of Music objects to an ExpandableListView where each song is one group row showing
 * its title and artist, with exactly one child row holding its lyrics. The search query passed to
 * the constructor is normalized once into three highlight patterns kept in highlightModel. Every
 * title, artist and plain lyrics text passes through that shared model when a row is drawn. Rows
 * are built on demand by getGroupView and getChildView, and each group's show button opens the
 * lyrics action popup for that song.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.HighlightStringModel;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Model para o ExpandableListView de músicas
 */
public class ExpandableListViewMusic extends BaseExpandableListAdapter {

    /**
     * The adapter's own copy of the songs, filled by the constructor with addAll, so later changes
     * to the caller's list do not change what is shown; group positions index straight into it.
     */
    private final List<Music> list = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the highlight patterns built once from the search query and reused for every row
     * drawn.
     */
    private final HighlightStringModel highlightModel = new HighlightStringModel();

    public ExpandableListViewMusic(Context context, List<Music> list, String searchQuery) {
        this.context = context;
        setHighlightStartsWith(searchQuery);
        inflater = LayoutInflater.from(context);
        this.list.addAll(list);
    }

    /**
     * Builds the three patterns: startsWith is the normalized query as is, contains puts one space
     * before it, and endsWith is contains with all trailing spaces removed. For a normalized query
     * "grace " this gives "grace ", " grace " and " grace"; an empty query gives "", " " and "".
     */
    private void setHighlightStartsWith(String query) {
        query = Utils.removeAccent(query).toLowerCase();
        String contains = " " + query;
        String endsWith = contains;
        // Strips every trailing space, not only one, so several typed trailing spaces still leave
        // an endsWith pattern ending in a non-space character.
        while (endsWith.endsWith(" ")) {
            endsWith = endsWith.substring(0, endsWith.length() - 1);
        }
        String startsWith = query;
        highlightModel.setStartsWith(startsWith)
                      .setContains(contains)
                      .setEndsWith(endsWith);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each song has exactly one child, the lyrics panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups and children are not handed out as objects; the views read songs from list by
        // groupPosition instead.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, so ids cannot tell rows apart, which is why hasStableIds reports false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled one is passed; everything below is set again on
        // each call, including the click listener, so a reused view does not keep another song's
        // listener.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_music, null);
        }
        Music item = list.get(groupPosition);
        // A null entry returns the view without setting its text or listener.
        if (item == null) {
            return convertView;
        }
        // The title goes through MusicUtils.fixIconAlign before highlighting, and
        // setChecked(isExpanded) makes the title's check mark follow the group's expansion state.
        convertView.findViewById(R.id.buttonShow)
                    .setOnClickListener(createButtonClickListener(item));
        ((CheckedTextView)convertView.findViewById(R.id.expandableListViewMusicCheckedTV)).setText(setupHighlight(MusicUtils.fixIconAlign(item.getTitle())));
        ((CheckedTextView)convertView.findViewById(R.id.expandableListViewMusicCheckedTV)).setChecked(isExpanded);
        ((TextView)convertView.findViewById(R.id.expandableListViewMusicTVArtist)).setText(setupHighlight(item.getArtist()));
        return convertView;
    }

    /**
     * A new listener is made on each bind so it captures the song now shown in this row.
     */
    private View.OnClickListener createButtonClickListener(Music item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopUpFactory.lyricsAction(context, item, false);
            }
        };
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_music_child, null);
        }
        TextView tv = (TextView)convertView.findViewById(R.id.expandableListViewMusicLyricsTV);
        Music item = list.get(groupPosition);
        if (item == null) {
            return convertView;
        }
        // The text from fillLyrics is merged with the song's extra information by FormatUtils
        // before display.
        tv.setText(FormatUtils.mergeLyricsAndAdditionalInfoToView(context,
                                                                  fillLyrics(item),
                                                                  item));

        return convertView;
    }

    /**
     * Applies StrUtils.setupBlankLineSmallLineHeight to the lyrics body, then puts the header from
     * InterfaceUtils.formatTitleLyrics, built with isMusicEditable, in front of it.
     */
    private CharSequence fillLyrics(Music item) {
        final CharSequence lyrics = getLyricsContent(item);
        StrUtils.setupBlankLineSmallLineHeight(lyrics);
        return TextUtils.concat(InterfaceUtils.formatTitleLyrics(context, item, isMusicEditable()),
                                lyrics);
    }

    /**
     * Picks the lyrics body. Empty lyrics show the no-lyrics message. With comment display off in
     * SettingsCache, the raw lyrics are highlighted with the search patterns. With it on,
     * FormatUtils.fillLyrics builds the text and no search highlight is applied here.
     */
    private CharSequence getLyricsContent(Music item) {
        return item.getLyrics().isEmpty()
                ? new SpannableString(context.getString(R.string.msg_no_lyrics))
                : !SettingsCache.isDisplayComment(context)
                    ? setupHighlight(item.getLyrics())
                    : FormatUtils.fillLyrics(context, item);
    }

    private Spannable setupHighlight(String text) {
        return highlightModel.apply(text);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Public and not final, so a subclass can override it to change the flag passed to
     * formatTitleLyrics; here it always returns true.
     */
    public boolean isMusicEditable() {
        return true;
    }
}
