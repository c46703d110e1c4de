/*
 * Presents media entries supplied live by an IListViewMediaPlayer model rather than a stored list,
 * so count and items always come from the model. Each row shows the item's text, in bold and the
 * displayed color when the model reports it selected. Each row's action button forwards the click
 * back to the model with that row's item.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.MediaPlayerItem;
import com.prirotia.holyrics.util.UtilsUI;

/**
 * Holds no item list of its own; the model must give a stable size and items while the list is
 * being drawn.
 */
public class ListViewMediaPlayer extends BaseAdapter {

    /**
     * Contract the hosting code implements: size and items for display, the selection test, and
     * what the row button does.
     */
    public interface IListViewMediaPlayer {
        int getSize();

        MediaPlayerItem getItem(int index);

        boolean isSelected(MediaPlayerItem item);

        void action(MediaPlayerItem item);
    }

    private final IListViewMediaPlayer model;
    private final LayoutInflater inflater;
    /**
     * Both colors are resolved once from theme attributes in the constructor and reused for every
     * row.
     */
    private final int selectedColor, defaultColor;


    public ListViewMediaPlayer(Context context, IListViewMediaPlayer model) {
        this.model = model;
        this.inflater = LayoutInflater.from(context);
        this.selectedColor = UtilsUI.getColor(context, R.attr.colorForegroundDisplayed);
        this.defaultColor = UtilsUI.getColor(context, R.attr.colorPrimaryText);
    }


    @Override
    public int getCount() {
        return this.model.getSize();
    }

    @Override
    public Object getItem(int position) {
        return this.model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // May be null; the code below handles that case before using the item.
        MediaPlayerItem item = this.model.getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_media_player_item, null);
        }
        // A null item leaves the row as inflated or as recycled, with no text or listener set.
        if (item == null) {
            return convertView;
        }
        // The listener is replaced on every bind, so a recycled row's button acts on its current
        // item.
        convertView.findViewById(R.id.buttonAction).setOnClickListener(this.createButtonClickListener(item));
        TextView textView = convertView.findViewById(R.id.textView);
        // Selection is asked of the model each time a row is bound, so it reflects the model's
        // state at bind time.
        boolean selected = this.model.isSelected(item);
        textView.setTextColor(selected ? this.selectedColor : this.defaultColor);
        // The item's toString is parsed as HTML in both branches; for a selected item it is
        // wrapped in b tags first, so "Song" becomes "<b>Song</b>".
        textView.setText(Html.fromHtml(selected ? ("<b>" + item + "</b>") : item.toString()));
        return convertView;
    }

    /**
     * The lambda captures the item itself, not the position.
     */
    private View.OnClickListener createButtonClickListener(final MediaPlayerItem item) {
        return v -> model.action(item);
    }


}
