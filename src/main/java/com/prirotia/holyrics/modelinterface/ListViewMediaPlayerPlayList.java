/*
 * Lists play-list names from an array and highlights each entry equal to the selected name. The
 * match is by value, so no index bookkeeping is needed.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.Objects;

/**
 * selected is fixed at construction, as no method here changes it.
 */
public class ListViewMediaPlayerPlayList extends BaseAdapter {

    /**
     * The caller's array is stored as given, not copied.
     */
    private final String[] list;
    private final LayoutInflater inflater;
    /**
     * Compared by Objects.equals, so null matches a null entry and every duplicate of the name is
     * highlighted.
     */
    private String selected;

    public ListViewMediaPlayerPlayList(Context context, String[] list, String selected) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.selected = selected;
    }


    @Override
    public int getCount() {
        return this.list.length;
    }

    @Override
    public Object getItem(int position) {
        return this.list[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each row's text and background are set on every bind because views are reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = this.list[position];
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_media_player, null);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(item);
        // Example: with entries "A", "B", "A" and selected "A", positions 0 and 2 are highlighted.
        if (Objects.equals(item, this.selected)) {
            convertView.findViewById(R.id.linearLayout).setBackgroundColor(UtilsUI.getColor(convertView.getContext(), R.attr.colorBackgroundDisplayed));
        } else {
            // Clearing removes a highlight left on a recycled row.
            convertView.findViewById(R.id.linearLayout).setBackground(null);
        }
        return convertView;
    }

}
