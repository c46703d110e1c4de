/*
 * Adapts a copied list of image strings into rows whose ImageView background is the drawable
 * Img.decodeFrom64 builds from the string. It keeps one selected position that is drawn with a
 * highlight. The selection moves through setSelectedIndex, previous and next, all bounded by
 * Utils.range between 0 and size - 1, and the list redraws only when the index changes.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public class ListViewImages extends BaseAdapter {

    /**
     * Copied from the constructor argument; each entry is handed to Img.decodeFrom64 when its row
     * is bound.
     */
    private final List<String> images;
    /**
     * Highlighted row position, 0 initially, changed only through setSelectedIndex.
     */
    private int selectedIndex = 0;
    /**
     * Kept for Img.decodeFrom64, which needs a context on every bind.
     */
    private final Context context;
    private final LayoutInflater inflater;

    public ListViewImages(Context context, List<String> images) {
        this.context = context;
        this.images = new ArrayList<>(images);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = images.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_image, null);
        }
        // The image is decoded again on every bind, including when a recycled row is reused for
        // the same position.
        convertView.findViewById(R.id.imageView)
                .setBackground(Img.decodeFrom64(
                        this.context,
                        item));
        // Selected rows get the theme's displayed-background color; the else branch clears it,
        // because recycled rows may carry an old highlight.
        if (position == this.selectedIndex) {
            convertView.findViewById(R.id.linearLayout).setBackgroundColor(UtilsUI.getColor(convertView.getContext(), R.attr.colorBackgroundDisplayed));
        } else {
            convertView.findViewById(R.id.linearLayout).setBackground(null);
        }
        return convertView;
    }

    /**
     * The result of Utils.range with bounds 0 and images.size() - 1 becomes the new index.
     */
    public void setSelectedIndex(int selectedIndex) {
        int oldIndex = this.selectedIndex;
        // For three images the upper bound passed is 2; for an empty list it is -1.
        this.selectedIndex = Utils.range(selectedIndex, 0, this.images.size() - 1);
        if (this.selectedIndex != oldIndex) {
            notifyDataSetChanged();
        }
    }

    /**
     * previous and next only shift the index by one and leave bounding and redraw to
     * setSelectedIndex.
     */
    public void previous() {
        this.setSelectedIndex(this.selectedIndex - 1);
    }

    public void next() {
        this.setSelectedIndex(this.selectedIndex + 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

}
