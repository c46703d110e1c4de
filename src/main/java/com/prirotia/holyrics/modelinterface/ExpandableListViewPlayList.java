/*
 * Adapts a playlist of Music objects to an ExpandableListView. Each group row shows a song's title
 * and artist with a show button, and its single child row shows the lyrics; no search highlighting
 * is applied. The show button opens the lyrics action popup for that song. The child text is built
 * by FormatUtils.fillLyrics, given a header from InterfaceUtils.formatTitleLyrics, and merged with
 * the song's extra information.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Model para o ExpandableListView do PlayList
 */
public class ExpandableListViewPlayList extends BaseExpandableListAdapter {

    /**
     * The adapter's own copy of the playlist made with addAll; group positions index into it.
     */
    private final List<Music> list = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;

    public ExpandableListViewPlayList(Context context, List<Music> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list.addAll(list);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every song has exactly one child, its lyrics panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No group or child objects are exposed; the views read from list by groupPosition.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0, so hasStableIds reports false.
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled; listener, title, check state and artist
        // are set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_playlist, null);
        }
        // There is no null check, so every playlist entry must be non-null.
        Music item = list.get(groupPosition);
        convertView.findViewById(R.id.buttonShow)
                    .setOnClickListener(createButtonClickListener(item));
        ((CheckedTextView)convertView.findViewById(R.id.expandableListViewPlayListCheckedTV)).setText(MusicUtils.fixIconAlign(item.getTitle()));
        ((CheckedTextView)convertView.findViewById(R.id.expandableListViewPlayListCheckedTV)).setChecked(isExpanded);
        ((TextView)convertView.findViewById(R.id.expandableListViewPlayListTVArtist)).setText(item.getArtist());
        return convertView;
    }

    /**
     * Built on each bind so the captured song matches the row now shown.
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
            convertView = inflater.inflate(R.layout.expanable_list_playlist_child, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.expandableListViewPlayListLyricsTV);
        Music item = list.get(groupPosition);
        tv.setText(FormatUtils.mergeLyricsAndAdditionalInfoToView(context, fillLyrics(item), item));
        return convertView;
    }

    /**
     * The lyrics body always comes from FormatUtils.fillLyrics, and the line-height adjustment is
     * applied to it before the header is put in front. The header is built with false, where the
     * My List adapter passes true.
     */
    private CharSequence fillLyrics(Music item) {
        final CharSequence lyrics = FormatUtils.fillLyrics(context, item);
        StrUtils.setupBlankLineSmallLineHeight(lyrics);
        return TextUtils.concat(InterfaceUtils.formatTitleLyrics(context, item, false),
                                lyrics);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
