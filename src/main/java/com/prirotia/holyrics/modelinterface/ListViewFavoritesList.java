/*
 * Lists favorite items. Each row shows the item's HTML text rendered by Html.fromHtml, its image
 * drawable, and an action button that passes the item to the listener.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

public class ListViewFavoritesList extends BaseAdapter {

    private final List<FavoriteItem> list;
    private final LayoutInflater inflater;
    private final ListViewFavoritesListener listener;

    public ListViewFavoritesList(Context context, List<FavoriteItem> list, ListViewFavoritesListener listener) {
        this.listener = listener;
        // A copy, so the caller's later changes do not affect the rows shown.
        this.list = new ArrayList<FavoriteItem>(list);
        inflater = LayoutInflater.from(context);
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
        FavoriteItem item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_favorite_item, null);
        }
        // Set again on every bind, so a recycled row's button acts on the item it now shows.
        view.findViewById(R.id.buttonAction).setOnClickListener(createButtonClickListener(item));
        // toStringHTML is called with false, and the resulting markup is parsed into styled text
        // for the row.
        String html = item.toStringHTML(false);
        ((TextView) view.findViewById(R.id.textView)).setText(Html.fromHtml(html));
        ((ImageView) view.findViewById(R.id.imageView)).setImageDrawable(item.getImageAsDrawable(inflater.getContext()));
        return view;
    }

    private View.OnClickListener createButtonClickListener(final FavoriteItem favoriteItem) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.action(favoriteItem);
            }
        };
    }

    /**
     * Receives the favorite whose action button was tapped.
     */
    public interface ListViewFavoritesListener {

        void action(FavoriteItem item);

    }
}
