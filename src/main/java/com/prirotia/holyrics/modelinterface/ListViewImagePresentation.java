/*
 * Adapts a copied list of ImageItemShow entries into rows that show each item's image preview and
 * name. It also tracks one selected position that is drawn with a highlight background.
 * setSelectedIndex, previous and next all pass the new index through Utils.range with bounds 0 and
 * size - 1, then ask the list to redraw only when the stored index actually changed.
 * getSelectedItem is the tolerant read of that selection.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.ImageItemShow;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public class ListViewImagePresentation extends BaseAdapter {
    /**
     * A copy of the caller's list, so later changes to the caller's list are never seen here.
     */
    private final List<ImageItemShow> list;
    /**
     * Starts at 0 even when the list is empty. setSelectedIndex is the only method that changes
     * it.
     */
    private int selectedIndex = 0;
    private final LayoutInflater inflater;

    public ListViewImagePresentation(Context context, List<ImageItemShow> list) {
        this.list = new ArrayList<>(list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.list.size();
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
        // Rows are recycled, so every field of the row must be set again here, including the
        // highlight.
        ImageItemShow item = list.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_image_label, null);
        }
        // ImageItemShow fills the ImageView itself, using the inflater's context.
        item.setupImagePreview(inflater.getContext(), (ImageView) convertView.findViewById(R.id.imageView));
        ((TextView) convertView.findViewById(R.id.textView)).setText(item.getName());
        if (position == selectedIndex) {
            convertView.findViewById(R.id.linearLayout).setBackgroundColor(UtilsUI.getColor(convertView.getContext(), R.attr.colorBackgroundDisplayed));
        } else {
            // Clearing the background matters: a recycled row that was highlighted would otherwise
            // keep the highlight on an unselected position.
            convertView.findViewById(R.id.linearLayout).setBackground(null);
        }
        return convertView;
    }

    /**
     * Invoked by previous and next with the current index minus or plus one.
     */
    public void setSelectedIndex(int selectedIndex) {
        int oldIndex = this.selectedIndex;
        this.selectedIndex = Utils.range(selectedIndex, 0, this.list.size() - 1);
        // Skipping the redraw when the value Utils.range returns equals the old index avoids
        // needless rebinding, for example on repeated next() calls that stay on the same index.
        if (this.selectedIndex != oldIndex) {
            notifyDataSetChanged();
        }
    }

    public void previous() {
        this.setSelectedIndex(this.selectedIndex - 1);
    }

    public void next() {
        this.setSelectedIndex(this.selectedIndex + 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns null instead of throwing, for example when the list is empty and getItem(0) fails
     * with an index error.
     */
    public Object getSelectedItem() {
        try {
            return this.getItem(this.getSelectedIndex());
        } catch (Exception e) {
        }
        return null;
    }
}
