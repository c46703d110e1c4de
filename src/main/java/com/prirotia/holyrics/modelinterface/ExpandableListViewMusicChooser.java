/*
 * Adapts a list of Music objects to an ExpandableListView used to pick a song. Each group row
 * shows a highlighted title and artist with a select button, and its one child row shows the
 * highlighted lyrics. The filter string is turned once into highlight patterns in highlightModel,
 * shared by every row. Pressing a row's select button passes that song to the MusicChooserListener
 * given at construction, and the adapter does nothing more with the choice.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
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
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewMusicChooser extends BaseExpandableListAdapter {

    /**
     * The adapter's own copy of the songs made with addAll in the constructor; group positions
     * index into it.
     */
    private final List<Music> list = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final HighlightStringModel highlightModel = new HighlightStringModel();
    /**
     * Receives the chosen song from the select button's click listener, so it must be non-null by
     * the time a button is pressed.
     */
    private final MusicChooserListener listener;

    public ExpandableListViewMusicChooser(Context context, List<Music> list, MusicChooserListener listener, String filter) {
        this.context = context;
        setHighlightStartsWith(filter);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.list.addAll(list);
    }

    /**
     * Builds the same three patterns as the other song adapters. For a normalized filter "hope",
     * startsWith is "hope", contains is " hope" and endsWith is also " hope", because there are no
     * trailing spaces to strip.
     */
    private void setHighlightStartsWith(String query) {
        query = Utils.removeAccent(query).toLowerCase();
        String contains = " " + query;
        String endsWith = contains;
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
        // All ids are 0, matching hasStableIds returning false.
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
        // A new view is inflated only when none is recycled; text, check state and listener are
        // set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_list_music_chooser, null);
        }
        Music item = list.get(groupPosition);
        // A null entry returns the view without updating it.
        if (item == null) {
            return convertView;
        }
        convertView.findViewById(R.id.buttonSelectMusicChooser)
                    .setOnClickListener(createButtonClickListener(item));
        // The title goes through fixIconAlign and then highlighting; the check mark follows
        // isExpanded.
        final CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.textViewTitleMusicChooser);
        tv.setText(setupHighlight(MusicUtils.fixIconAlign(item.getTitle())));
        tv.setChecked(isExpanded);
        ((TextView)convertView.findViewById(R.id.textViewArtistMusicChooser)).setText(setupHighlight(item.getArtist()));
        return convertView;
    }

    /**
     * Built on each bind so the captured song is the one this row currently shows.
     */
    private View.OnClickListener createButtonClickListener(Music item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSelect(item);
            }
        };
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_music_child, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.expandableListViewMusicLyricsTV);
        Music item = list.get(groupPosition);
        if (item == null) {
            return convertView;
        }
        // The lyrics from fillLyrics are merged with the song's extra information before display.
        tv.setText(FormatUtils.mergeLyricsAndAdditionalInfoToView(context, fillLyrics(item), item));
        return convertView;
    }

    /**
     * Always highlights the raw lyrics and does not read the comment display setting. The header
     * is the bold lyrics child title from InterfaceUtils.formatChildTitle rather than
     * formatTitleLyrics.
     */
    private CharSequence fillLyrics(Music item) {
        Spannable lyrics;
        if (item.getLyrics().isEmpty()) {
            lyrics = new SpannableString(context.getString(R.string.msg_no_lyrics));
        } else {
            lyrics = setupHighlight(item.getLyrics());
            // The line-height adjustment runs only on real lyrics; the no-lyrics message is left
            // untouched.
            StrUtils.setupBlankLineSmallLineHeight(lyrics);
        }
        final Spannable title = new SpannableString(InterfaceUtils.formatChildTitle(context, R.string.word_lyrics));
        // Bold covers the whole title, and EXCLUSIVE_EXCLUSIVE keeps the span from growing over
        // text inserted at its edges.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(title, lyrics);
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
     * Callback through which the owner of the chooser learns which song was selected.
     */
    public interface MusicChooserListener {

        void onSelect(Music music);

    }
}
