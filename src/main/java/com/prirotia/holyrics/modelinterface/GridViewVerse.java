/*
 * Supplies a grid of numbered cells, 1 to size, for picking a verse. It marks the cell that
 * matches the verse held in BibleChooserVerseActivity.verse. The count is set from outside with
 * setSize, and each cell's label and item value are its position plus one.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.util.UtilsUI;

public class GridViewVerse extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Number of cells shown; it stays zero until setSize is called, so the grid starts empty.
     */
    private int size = 0;

    public GridViewVerse(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return Integer.toString(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = Integer.toString(position + 1);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_grid_view_chapter_and_verse, null);
        }
        // verse is one-based while position is zero-based, so verse 3 highlights position 2, whose
        // label is "3".
        UtilsUI.setupToggleBackground(view, R.id.textViewGridListChapterAndVerse, position == BibleChooserVerseActivity.verse - 1);
        ((TextView) view.findViewById(R.id.textViewGridListChapterAndVerse)).setText(item);
        return view;
    }

    /**
     * Only stores the count; the grid sees it the next time it asks getCount.
     */
    public void setSize(int size) {
        this.size = size;
    }

}
