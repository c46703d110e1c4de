/*
 * Flattens a two-dimensional array into one list and shows each item's String.valueOf in a default
 * grid cell. The cell background is toggled by isSelected, which is false here.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter padrão com layout pré-definido para GridView
 */
public class GridViewDefault<T> extends BaseAdapter {

    private final List<T> list = new ArrayList<>();
    private final LayoutInflater inflater;

    /**
     * Rows are appended in order, so {{a, b}, {c}} becomes a, b, c at positions 0, 1 and 2.
     */
    public GridViewDefault(Context context, T[][] list) {
        inflater = LayoutInflater.from(context);
        for (T[] arr : list) {
            this.list.addAll(Arrays.asList(arr));
        }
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
        T item = list.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_view_default, null);
        }
        UtilsUI.setupToggleBackground(convertView, R.id.textViewGridListDefault, isSelected(item));
        ((TextView) convertView.findViewById(R.id.textViewGridListDefault)).setText(String.valueOf(item));
        return convertView;
    }

    /**
     * Always false here, so no cell is highlighted unless a subclass overrides this.
     */
    public boolean isSelected(T item) {
        return false;
    }

}
