/*
 * Adapts the played-music history (the entries in playedMusics.list) to an expandable list. Each
 * entry is one group and always has exactly one child. The group header shows the title, the
 * artist and a play count. The child shows the entry's history text followed by a clickable
 * message that opens the lyrics full screen, either directly or through a chooser when the entry
 * holds several musics. Both views are filled from the same list entry, picked by groupPosition.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.PlayedMusics;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.popup.PopupMusic;
import com.prirotia.pojo.FixedClickableSpan;

import java.util.List;

public class ExpandableListViewPlayedMusics extends BaseExpandableListAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied: every count and view is read live from playedMusics.list.
     */
    private final PlayedMusics playedMusics;
    //</editor-fold>

    /**
     * Adapter para o expandable list das músicas reproduzidas
     */
    public ExpandableListViewPlayedMusics(Context context, PlayedMusics playedMusics) {
        inflater = LayoutInflater.from(context);
        this.playedMusics = playedMusics;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_played_musics_child, null);
        }
        // Only groupPosition matters here; childPosition is always 0 because each group has a
        // single child.
        final PlayedMusics.PlayedMusic pm = playedMusics.list.get(groupPosition);
        final Context context = inflater.getContext();
        // The full-screen message is turned into one clickable span covering its whole length,
        // then appended below the history with a trailing blank line.
        Spannable span = new SpannableString(context.getString(R.string.msg_view_lyrics_in_full_screen));
        span.setSpan(null, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The anonymous span captures this group's pm and context, so a click always opens the
        // lyrics of the entry it was drawn for, even after the view is recycled and rebound.
        span.setSpan(new FixedClickableSpan() {
            @Override
            public void fixedOnClick(View view) {
                viewLyrics(context, pm);
            }
            
        }, 0, span.length(), span.getSpanFlags(span));
        ((TextView)convertView.findViewById(R.id.expandableListViewPlayedMusicsTV)).setText(TextUtils.concat(createHistory(pm), "\n", span, "\n "));
        return convertView;
    }
    
    private CharSequence createHistory(PlayedMusics.PlayedMusic pm) {
        // Newlines are turned into <br> before parsing because Html.fromHtml folds raw newlines
        // into spaces; for example "Sunday\nEvening" then renders as two lines instead of "Sunday
        // Evening".
        return Html.fromHtml(pm.getHistory().replace("\n", "<br>"));
    }
    
    private void viewLyrics(Context context, PlayedMusics.PlayedMusic pm) {
        List<Music> musics = pm.getMusics();
        // With exactly one music, its lyrics open at once. Any other size, including zero, goes to
        // a ListItemChooser, whose callback ignores the chosen index and opens the picked item.
        if (musics.size() == 1) {
            PopupMusic.openLyricsFullscreen(context, musics.get(0));
        }else {
            new ListItemChooser<Music>(context, musics).setConsumer((integer, item) -> {
                PopupMusic.openLyricsFullscreen(context, item);
            }).show();        }
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // Every played entry expands to the same single history child.
        return 1;
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }
    
    @Override
    public int getGroupCount() {
        return playedMusics.list.size();
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        PlayedMusics.PlayedMusic pm = playedMusics.list.get(groupPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_played_musics, null);
        }
        // The header fills the title, the artist and the count from getSize() with an "x" suffix,
        // so a size of 3 reads "3x".
        CheckedTextView cb = (CheckedTextView) convertView.findViewById(R.id.expandableListViewPlayedMusicsCheckedTV);
        cb.setText(pm.toStringTitle());
        // The checked state mirrors expansion, so the check mark works as the expand indicator.
        cb.setChecked(isExpanded);
        ((TextView)convertView.findViewById(R.id.expandableListViewPlayedMusicsTVArtist)).setText(pm.toStringArtist());
        ((TextView)convertView.findViewById(R.id.expandableListViewPlayedMusicsTVTimes)).setText(pm.getSize() + "x");
        return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
}
