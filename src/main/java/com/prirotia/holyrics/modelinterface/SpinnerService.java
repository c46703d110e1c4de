/*
 * Lists worship services from WorshipController as spinner items, optionally led by a null entry
 * that stands for all services and is shown with the word_all string. When addAll is true, callers
 * reading getItem must treat null at position 0 as that choice.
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
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.model.Worship;

import java.util.List;

public class SpinnerService extends BaseAdapter {

    private final List<Worship> services;
    private final LayoutInflater inflater;

    public SpinnerService(Context context, boolean onlyActive, boolean addAll) {
        this.inflater = LayoutInflater.from(context);
        this.services = WorshipController.getAll(onlyActive);
        if (addAll) {
            // Inserts into the list returned by getAll, shifting every real service down one
            // position.
            services.add(0, null);
        }
    }

    public SpinnerService(Context context) {
        // Defaults to only active services plus the leading entry for all.
        this(context, true, true);
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Worship getItem(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_list_last_x_days, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        Worship service = services.get(position);
        if (service == null) {
            // Reads the label through the inflater's context, since no Context field is stored.
            textView.setText(inflater.getContext().getString(R.string.word_all));
        } else {
            textView.setText(service.toString());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_list_last_x_days, null);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setTextColor(Color.parseColor("#212121"));
        // BaseAdapter hands this view to getView, which fills in the text after the dark color is
        // set.
        return super.getDropDownView(position, convertView, parent);
    }

}
