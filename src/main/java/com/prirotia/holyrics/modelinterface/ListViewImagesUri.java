/*
 * Adapts a copied list of Uris into image rows, loading each picture through ImageCache into the
 * row's ImageView. A single selected position is highlighted. setSelectedIndex, previous and next
 * bound the new index with Utils.range between 0 and size - 1, and redraw only when the stored
 * index changed.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.ImageCache;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public class ListViewImagesUri extends BaseAdapter {

    /**
     * A copy of the constructor's list, so additions to the caller's list do not appear.
     */
    private final List<Uri> images;
    /**
     * Highlighted position, 0 initially.
     */
    private int selectedIndex = 0;
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * The context field is assigned but never read in this adapter's methods; binding uses the
     * inflater's context instead.
     */
    public ListViewImagesUri(Context context, List<Uri> images) {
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
        Uri item = images.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_image_uri, null);
        }
        // ImageCache is handed the target ImageView, so it sets the image itself rather than
        // returning it.
        ImageCache.get(inflater.getContext(), item, (ImageView) convertView.findViewById(R.id.imageView));
        // Highlight and clearing are both needed because row views are reused across positions.
        if (position == this.selectedIndex) {
            convertView.findViewById(R.id.linearLayout).setBackgroundColor(UtilsUI.getColor(convertView.getContext(), R.attr.colorBackgroundDisplayed));
        } else {
            convertView.findViewById(R.id.linearLayout).setBackground(null);
        }
        return convertView;
    }

    /**
     * notifyDataSetChanged runs only on a real change of index.
     */
    public void setSelectedIndex(int selectedIndex) {
        int oldIndex = this.selectedIndex;
        // With five Uris the bounds passed are 0 and 4.
        this.selectedIndex = Utils.range(selectedIndex, 0, this.images.size() - 1);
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

}
