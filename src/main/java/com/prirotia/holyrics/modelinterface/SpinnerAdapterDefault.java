/*
 * Backs a spinner with plain string values, using one layout for both the closed view and the
 * drop-down rows. The drop-down path tints the text dark and then delegates to BaseAdapter, which
 * calls getView, so both paths share the same text and single-line handling. The single-line
 * setting only takes effect on Android Q and later.
 */
package com.prirotia.holyrics.modelinterface;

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

public class SpinnerAdapterDefault extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> values;
    private boolean singleLine;

    public SpinnerAdapterDefault(Context context, List<String> values) {
        this.inflater = LayoutInflater.from(context);
        // The list is kept as passed, not copied.
        this.values = values;
    }

    public SpinnerAdapterDefault(Context context, String[] values) {
        // Wraps the array in a new ArrayList, so the adapter holds its own list rather than a view
        // backed by the array.
        this(context, new ArrayList(Arrays.asList(values)));
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    /**
     * Returns this for chaining; rows already shown pick up the change only when getView binds
     * them again.
     */
    public SpinnerAdapterDefault setSingleLine(boolean singleLine) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_default, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        textView.setText(String.valueOf(getItem(position)));
        setupSingleLine(textView);
        return convertView;
    }

    private void setupSingleLine(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Calls setSingleLine only when the state differs, since recycled views may
                // already be in the wanted state; any exception is ignored.
                if (textView.isSingleLine() != singleLine) {
                    textView.setSingleLine(singleLine);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_default, null);
        }
        TextView textView = ((TextView) convertView.findViewById(R.id.textView));
        textView.setTextColor(Color.parseColor("#212121"));
        setupSingleLine(textView);
        // BaseAdapter.getDropDownView calls getView with the same convertView, which sets the text
        // after the color is applied here.
        return super.getDropDownView(position, convertView, parent);
    }

}
