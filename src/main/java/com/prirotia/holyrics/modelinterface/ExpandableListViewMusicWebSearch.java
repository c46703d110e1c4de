/*
 * Adapts web search results (MusicWebSearchItem) to an ExpandableListView for picking a song found
 * online. Each group row shows a highlighted title and artist with a select button, and its single
 * child row shows the lyrics, author and url. Song data comes from item.getMusic. When that
 * returns null, the child row shows a downloading message and starts downloadBackground, whose
 * callback refreshes the list on the UI thread so the row is drawn again. A result whose id is
 * MusicWebSearchItem.ERROR_CODE is a failed download: it is shown in the child with a retry link,
 * and as a message popup when selected.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.HighlightStringModel;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItem;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.pojo.FixedClickableSpan;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewMusicWebSearch extends BaseExpandableListAdapter {

    /**
     * The adapter's own copy of the search results; group positions index into it.
     */
    private final List<MusicWebSearchItem> list = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final HighlightStringModel highlightModel = new HighlightStringModel();
    /**
     * Receives the search item together with its downloaded MusicJson when a select finishes
     * without an error result.
     */
    private final MusicChooserListener listener;

    public ExpandableListViewMusicWebSearch(Context context, List<MusicWebSearchItem> list, MusicChooserListener listener, String filter) {
        this.context = context;
        setHighlightStartsWith(filter);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.list.addAll(list);
    }

    /**
     * Builds the same three highlight patterns as the local song adapters. A normalized filter
     * "love  " gives startsWith "love  ", contains " love  " and endsWith " love".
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
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        // A view is inflated only when none is recycled; the listener, title, check state and
        // artist are all set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_list_music_chooser, null);
        }
        // There is no null check here, so every entry must be non-null.
        MusicWebSearchItem item = list.get(groupPosition);
        // The click listener is rebuilt on each bind so it captures this row's item.
        convertView.findViewById(R.id.buttonSelectMusicChooser).setOnClickListener(createButtonClickListener(item));
        final CheckedTextView textViewTitle = (CheckedTextView)convertView.findViewById(R.id.textViewTitleMusicChooser);
        textViewTitle.setText(setupHighlight(MusicUtils.fixIconAlign(item.title)));
        textViewTitle.setChecked(isExpanded);
        ((TextView)convertView.findViewById(R.id.textViewArtistMusicChooser)).setText(setupHighlight(item.artist));
        return convertView;
    }

    /**
     * If getMusic already returns a result, it goes to the consumer at once; otherwise
     * downloadPopupWaiting fetches it and calls the same consumer. Both paths therefore end in the
     * same error check and listener call.
     */
    private View.OnClickListener createButtonClickListener(MusicWebSearchItem item) {
        return (view) -> {
            final Consumer<MusicJson> consumer = (music) -> {
                                                    // A result with id ERROR_CODE shows the item's download
                                                    // error message instead of being passed to the
                                                    // listener.
                                                    if (music.id == MusicWebSearchItem.ERROR_CODE) {
                                                        PopUpFactory.msg(context, item.getDownloadErrorMessage(context));
                                                    } else {
                                                        listener.onSelect(item, music);
                                                    }
                                                };
            MusicJson music;
            if ((music = item.getMusic(context, false)) != null) {
                consumer.accept(music);
            } else {
                item.downloadPopupWaiting(context, consumer);
            }
        };
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_music_child, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.expandableListViewMusicLyricsTV);
        MusicWebSearchItem item = list.get(groupPosition);
        // getMusic is asked on every bind, and the branch below depends on whether it returns a
        // result and whether that result is an error.
        MusicJson music = item.getMusic(context, false);
        if (music != null) {
            if (music.id == MusicWebSearchItem.ERROR_CODE) {
                tv.setText(setupError(item, music));
            } else {
                String author = music.getAuthor();
                String url = music.getUrl();
                // Builds the child text in order: the author plus a blank line when
                // StrUtils.accept passes it, then the lyrics block, then the url after two blank
                // lines or a single newline when there is none, then a final newline and space.
                tv.setText(TextUtils.concat((StrUtils.accept(author) ? author + "\n \n" : ""),
                                            fillLyrics(music),
                                            (StrUtils.accept(url) ? "\n\n\n" + url : "\n"),
                                            "\n "));
            }
        } else {
            // Placeholder shown while no result is available: the localized downloading word
            // followed by three dots.
            tv.setText(context.getString(R.string.word_downloading) + "...");
            // The callback ignores its argument and posts notifyDataSetChanged to the UI thread.
            // The redraw calls getChildView again, which shows the result if getMusic now returns
            // it. Every bind that finds no result calls downloadBackground again.
            item.downloadBackground(context, v -> Utils.runOnUIThread(this::notifyDataSetChanged));
        }
        return convertView;
    }

    /**
     * For a failed result, the lyrics field holds the error text. It is shown under a retry line,
     * with web addresses turned into links by Linkify.
     */
    private CharSequence setupError(MusicWebSearchItem item, MusicJson music) {
        final Spannable errorTemp = new SpannableString(music.getLyrics());
        Linkify.addLinks(errorTemp, Linkify.WEB_URLS);
        final Spannable error = new SpannableString(context.getString(R.string.msg_to_try_again));
        // The retry line gets the theme's highlight colour as its background.
        error.setSpan(getBackgroundColorSpan(context), 0, error.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the retry line calls item.removeCached and redraws the list. getChildView then
        // runs again and, if getMusic returns null, shows the downloading message and starts a new
        // download.
        error.setSpan(new FixedClickableSpan() {

                                @Override
                                public void fixedOnClick(View widget) {
                                    item.removeCached();
                                    notifyDataSetChanged();
                                }
                            }, 0, error.length(), error.getSpanFlags(error));
        // Order shown: retry line, blank line, error text, trailing newline and space.
        return TextUtils.concat(error, "\n \n", errorTemp, "\n ");
    }

    /**
     * Same construction as the chooser adapter's lyrics block, applied to downloaded MusicJson
     * data: highlighted lyrics under a bold lyrics title, or the no-lyrics message when empty.
     */
    private CharSequence fillLyrics(MusicJson item) {
        Spannable lyrics;
        if (item.getLyrics().isEmpty()) {
            lyrics = new SpannableString(context.getString(R.string.msg_no_lyrics));
        } else {
            lyrics = setupHighlight(item.getLyrics());
            StrUtils.setupBlankLineSmallLineHeight(lyrics);
        }
        final Spannable title = new SpannableString(InterfaceUtils.formatChildTitle(context, R.string.word_lyrics));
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

    /**
     * Resolves the colour from the colorHighlightText theme attribute of the given context each
     * time it is called.
     */
    private static BackgroundColorSpan getBackgroundColorSpan(Context c) {
        return new BackgroundColorSpan(UtilsUI.getColor(c, R.attr.colorHighlightText));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Callback for the web chooser, which gets the selected search item together with its
     * downloaded data.
     */
    public interface MusicChooserListener {

        void onSelect(MusicWebSearchItem item, MusicJson json);

    }
}
