/*
 * Base list adapter that shows each list entry as a checkable row. It checks the row whose index
 * the subclass returns from getSelectedItemIndex. Subclasses can change a row's text with toString
 * and style it with setupTextView, which runs before the text and check state are set.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.prirotia.holyrics.R;

import java.util.List;

public abstract class ListItemRadio<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Kept by reference, so changes to the caller's list show up once the adapter is refreshed.
     */
    private final List<T> list;

    public ListItemRadio(Context context, List<T> list) {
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
     * The default label is String.valueOf of the item; getView never calls this for a null item.
     */
    public String toString(T item, int position) {
        return item == null ? "" : String.valueOf(item);
    }

    public void setupTextView(CheckedTextView textView, T item, int position) {
    }

    public abstract int getSelectedItemIndex();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_radio, null);
        }
        CheckedTextView textView = view.findViewById(android.R.id.text1);
        setupTextView(textView, item, position);
        textView.setText(item != null ? toString(item, position) : "");
        // Recycled rows have their check state set again every time, so only the selected index
        // shows as checked.
        textView.setChecked(this.getSelectedItemIndex() == position);
        return view;
    }
}
