/*
 * Shows Bible version identifiers from a copied list. Each label drops everything up to and
 * including the first underscore, and the rest is upper-cased. getDropDownView adds a fixed text
 * color and otherwise reuses getView.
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
 * getItem returns the full stored identifier; only the displayed text is shortened.
 */
public class ListViewSearchVerseVersion extends BaseAdapter {

    private final List<String> itens;
    private final LayoutInflater inflater;

    /**
     * Copies the caller's list, so later changes to it are not reflected.
     */
    public ListViewSearchVerseVersion(Context context, List<String> itens) {
        this.inflater = LayoutInflater.from(context);
        this.itens = new ArrayList<>(itens);
    }

    @Override
    public int getCount() {
        return this.itens.size();
    }

    /**
     * Out-of-range positions return an empty string.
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
     * The stored string itself is left unchanged; only the local copy is trimmed for display.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = this.itens.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_single_line, null);
        }
        // Only the first underscore counts: "pt_abc" displays as "ABC", "en_x_y" as "X_Y", and a
        // name with no underscore is upper-cased whole.
        int idx = item.indexOf('_');
        if (idx >= 0) {
            item = item.substring(idx + 1);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.toUpperCase());
        return convertView;
    }

    /**
     * The color set here survives because the inherited drop-down call hands this same view to
     * getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_single_line, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#212121"));
        // getView then sets the shortened, upper-cased text on this view.
        return super.getDropDownView(position, convertView, parent);
    }

}
