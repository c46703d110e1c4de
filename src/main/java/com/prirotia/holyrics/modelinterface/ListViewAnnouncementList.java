/*
 * Lists announcement groups with a title and image and keeps one row selected, drawn with a themed
 * background. The constructor installs its own item-click listener on the given ListView. A click
 * moves the selection; when the selection changes, the rows are refreshed and the listener is told
 * the new index and then the item.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.fragment.AnnouncementListFragment.AnnouncementList;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public class ListViewAnnouncementList<T extends ListViewAnnouncementList.ListViewAnnouncementListListener> extends BaseAdapter {

    private final List<AnnouncementList> list;
    private final LayoutInflater inflater;
    /**
     * Starts at the first row, so tapping row 0 before any other row reports nothing.
     */
    private int selectedIndex = 0;
    private final T generics;

    public ListViewAnnouncementList(Context context, List<AnnouncementList> list, ListView listView, T generics) {
        this.generics = generics;
        // A copy, so later changes to the caller's list do not show here.
        this.list = new ArrayList<>(list);
        inflater = LayoutInflater.from(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedIndex(position);
            }
        });
    }

    private void setSelectedIndex(int position) {
        int aux = selectedIndex;
        // The position goes through Utils.range with bounds 0 and size minus one. The callbacks
        // fire only when the stored index actually changes.
        selectedIndex = Utils.range(position, 0, list.size() - 1);
        if (selectedIndex != aux) {
            notifyDataSetChanged();
            generics.itemSelected(selectedIndex);
            generics.itemSelected(list.get(selectedIndex));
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
        AnnouncementList item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_announcement, null);
        }
        ((TextView) view.findViewById(R.id.textView)).setText(item.title);
        ((ImageView) view.findViewById(R.id.imageView)).setImageDrawable(item.getImage(inflater.getContext()));
        // Both branches are needed because a recycled row would otherwise keep the background of a
        // row that was selected earlier.
        if (position == selectedIndex) {
            (view.findViewById(R.id.linearLayout)).setBackgroundColor(UtilsUI.getColor(view.getContext(), R.attr.colorBackgroundDisplayed));
        } else {
            (view.findViewById(R.id.linearLayout)).setBackground(null);
        }
        return view;
    }

    /**
     * Receives each selection twice: first by index, then by the AnnouncementList at that index.
     */
    public interface ListViewAnnouncementListListener {

        void itemSelected(int position);

        void itemSelected(AnnouncementList list);

    }
}
