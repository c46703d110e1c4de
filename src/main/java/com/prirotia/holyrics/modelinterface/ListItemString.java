/*
 * Simple list adapter that shows each entry of a caller-supplied list as one text row. Subclasses
 * can override a hook to set the row text themselves.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;

import java.util.List;

public class ListItemString<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> list;

    public ListItemString(Context context, List<T> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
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

    /**
     * Writes the label straight into the TextView, so an overriding subclass can also style it.
     * Null items never reach this method.
     */
    public void toString(TextView textView, T item, int position) {
        textView.setText(item == null ? "" : String.valueOf(item));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_single, null);
        }
        TextView textView = view.findViewById(android.R.id.text1);
        if (item != null) {
            toString(textView, item, position);
        } else {
            // Null entries get an empty label, which also clears text left over from a recycled
            // row.
            textView.setText("");
        }
        return view;
    }
}
