/*
 * Supplies a grid of chapter numbers from 1 up to a count set through setSize. Each cell's label
 * is its position plus one. The cell matching the static BibleChooserVerseActivity.chapter gets
 * the toggled background.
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

public class GridViewChapter extends BaseAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final LayoutInflater inflater;
    /**
     * Starts at 0, so the grid is empty until setSize is called.
     */
    private int size = 0;
    //</editor-fold>

    /**
     * Adapter para o grid view com os capitulos da bíblia
     */
    public GridViewChapter(Context context) {
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return size;
    }
    
    @Override
    public Object getItem(int position) {
        // Positions are 0-based and chapters 1-based: position 0 returns "1".
        return Integer.toString(position + 1);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String number = Integer.toString(position + 1);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_view_chapter_and_verse, null);
        }
        // chapter is 1-based, so chapter 5 highlights position 4.
        UtilsUI.setupToggleBackground(convertView, R.id.textViewGridListChapterAndVerse, position == BibleChooserVerseActivity.chapter - 1);
        ((TextView) convertView.findViewById(R.id.textViewGridListChapterAndVerse)).setText(number);
        return convertView;
    }
    
    /**
     * Only stores the count; it does not call notifyDataSetChanged.
     */
    public void setSize(int size) {
        this.size = size;
    }
    
}
