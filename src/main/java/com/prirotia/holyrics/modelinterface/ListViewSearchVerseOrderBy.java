/*
 * Offers two sort choices for verse search: position 0 is natural order and position 1 is
 * relevance. Closed rows and drop-down rows use the same single-line layout, and drop-down rows
 * also get a fixed dark text color.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents are fixed at construction.
 */
public class ListViewSearchVerseOrderBy extends BaseAdapter {

    private final List<String> itens;
    private final LayoutInflater inflater;

    /**
     * The order the two strings are added defines what positions 0 and 1 mean to the code that
     * reads the selection.
     */
    public ListViewSearchVerseOrderBy(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.itens = new ArrayList<>();
        itens.add(context.getString(R.string.word_natural));
        itens.add(context.getString(R.string.word_relevance));
    }

    @Override
    public int getCount() {
        return this.itens.size();
    }

    /**
     * Positions other than 0 and 1 return an empty string.
     */
    @Override
    public Object getItem(int position) {
        try {
            return this.itens.get(position);
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets only the text; the text color comes from the layout, or from an earlier drop-down bind
     * on a reused view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = this.itens.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_single_line, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item);
        return convertView;
    }

    /**
     * Sets the color first, then passes the same view to BaseAdapter.getDropDownView, which
     * delegates to getView to fill in the text.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_single_line, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#212121"));        
        // Because getView reuses the passed convertView, the color set above is kept.
        return super.getDropDownView(position, convertView, parent);
    }

}
