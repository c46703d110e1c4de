/*
 * Builds a fixed list of book filter choices for a verse search. The first three choices are all,
 * old testament and new testament, followed by each book name from BibleUtils, and each is shown
 * as a single text line.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.BibleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Book i from BibleUtils appears at position i + 3, after the three fixed choices.
 */
public class ListViewSearchVerseBook extends BaseAdapter {
    
    /**
     * Filled only in the constructor and never changed after.
     */
    private final List<String> itens;
    private final LayoutInflater inflater;

    public ListViewSearchVerseBook(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.itens = new ArrayList<>();
        itens.add(context.getString(R.string.word_all));
        itens.add(context.getString(R.string.msg_old_testament));
        itens.add(context.getString(R.string.msg_new_testament));
        // Each call re-reads the names from BibleUtils for this context.
        for (String s : BibleUtils.getBooksName(context)) {
            // A null book name is stored as an empty string, keeping the positions of later books
            // aligned.
            this.itens.add(s != null ? s : "");
        }
    }
    
    @Override
    public int getCount() {
        return this.itens.size();
    }

    /**
     * Positions outside the list give an empty string instead of an exception.
     */
    @Override
    public Object getItem(int position) {
        try {
            return this.itens.get(position);
        } catch (Exception e) {}
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Unlike getItem, this reads the list directly with no fallback for a bad position.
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
    
}
