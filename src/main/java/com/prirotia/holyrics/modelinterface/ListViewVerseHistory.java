/*
 * Adapts a list of stored verse id strings into list rows, each converted by Utils.verseIdConvert
 * and shown as a book name followed by chapter and verse, using book names loaded once from
 * BibleUtils.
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
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ListViewVerseHistory extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] books;

    public final List<String> list;

    public ListViewVerseHistory(Context context, List<String> list) {
        books = BibleUtils.getBooksName(context);
        // Copies the passed list, so later changes to the caller's list do not reach this adapter;
        // the public field refers to the copy.
        this.list = new ArrayList(list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] verseId = Utils.verseIdConvert(list.get(position));
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_verse_history, null);
        }
        String name = "";
        try {
            // The first number is a 1-based book index, so {1, 3, 16} gives books[0] followed by
            // "3:16". Any exception here, such as an index out of range, leaves the row text
            // empty.
            name = String.format("%s %s:%s", books[verseId[0] - 1], verseId[1], verseId[2]);
        } catch (Exception ex) {
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(name);
        return convertView;
    }

}
