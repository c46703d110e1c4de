/*
 * A spinner adapter over a list, whose row text comes from the subclass's toString; the closed
 * view and the drop-down rows share one item layout, and an optional single-line setting is
 * applied to each row. getDropDownView prepares the row, then BaseAdapter routes it through
 * getView to fill in the text.
 */
package com.prirotia.holyrics.model.inputparam;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adaptador do spinner
 *
 * @param <T> Tipo do valor
 */

public abstract class SpinnerAdapterArray<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> values;
    /**
     * Applied only when rows are bound, so a change shows only on rows drawn afterwards.
     */
    private boolean singleLine = true;

    public SpinnerAdapterArray(Context context, List<T> values) {
        this.inflater = LayoutInflater.from(context);
        this.values = values;
    }

    public SpinnerAdapterArray(Context context, T[] values) {
        // Copies the array into a new ArrayList, so later changes to the array do not reach the
        // adapter.
        this(context, new ArrayList<>(Arrays.asList(values)));
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public SpinnerAdapterArray<T> setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        return this;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null convertView is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_settings_spinner_item_default, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        textView.setText(toString(values.get(position)));
        setupSingleLine(textView);
        return convertView;
    }

    private void setupSingleLine(TextView textView) {
        // TextView.isSingleLine exists only from API 29 (Q); on older versions the setting is
        // ignored, and exceptions are swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                boolean current = textView.isSingleLine();
                if (current != singleLine) {
                    textView.setSingleLine(singleLine);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_settings_spinner_item_default, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        textView.setTextColor(Color.parseColor("#212121"));
        setupSingleLine(textView);

        // BaseAdapter.getDropDownView calls getView with this prepared row, which sets the text.
        return super.getDropDownView(position, convertView, parent);
    }

    public abstract String toString(T obj);
}
