/*
 * Shows saved messages, with a placeholder row when there are none. Each row has a button opening
 * a popup menu whose choices go to a ListViewReadyMessagesListener. The choices are send, select,
 * edit and delete; the first two call action with send true or false, and the last two use the
 * row's position. The list is held by reference, so the caller's changes show after the list is
 * redrawn.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.prirotia.holyrics.R;

import java.util.List;

public class ListViewReadyMessages extends BaseAdapter {
    /**
     * Callbacks raised from the row menu; the index passed is the row position at bind time.
     */
    public interface ListViewReadyMessagesListener {
        void action(String message, boolean send);

        void edit(int index, String message);

        void delete(int index);
    }

    private final ListViewReadyMessagesListener listener;
    /**
     * Shared with the caller, not copied.
     */
    private final List<String> list;
    private final LayoutInflater inflater;

    public ListViewReadyMessages(Context context, List<String> list, ListViewReadyMessagesListener listener) {
        this.listener = listener;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Never returns 0, so an empty list still produces one row for the placeholder text.
     */
    @Override
    public int getCount() {
        return Math.max(this.list.size(), 1);
    }

    /**
     * Returns a string in every case instead of throwing.
     */
    @Override
    public Object getItem(int index) {
        String result;
        try {
            // Empty list with index 0 gives the msg_empty_list text; otherwise the message at that
            // index.
            result = (index == 0 && this.list.isEmpty()) ? inflater.getContext().getString(R.string.msg_empty_list) : this.list.get(index);
        } catch (Exception e) {
            // Any failure, such as an index past the end, yields an empty string.
            result = "";
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // String.valueOf turns the Object from getItem back into its text; getItem always returns
        // a string.
        String item = String.valueOf(this.getItem(position));
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_ready_message, null);
        }
        View v = convertView.findViewById(R.id.buttonAction);
        // A new listener is attached on each bind, so the captured message and index match the row
        // now shown.
        v.setOnClickListener(this.createButtonClickListener(item, position));
        // The button is hidden while the list is empty, so the placeholder row offers no menu.
        v.setVisibility(this.list.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.textView)).setText(item);
        return convertView;
    }

    /**
     * Message and index are captured when the row is bound; if the list changes without a redraw,
     * they can refer to an older state.
     */
    private View.OnClickListener createButtonClickListener(String message, int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme wrapper gives the popup the PopupMenu style rather than the host's
                // default.
                ContextThemeWrapper warpper = new ContextThemeWrapper(inflater.getContext(), R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(warpper, v);
                popupMenu.getMenuInflater().inflate(R.menu.ready_messages_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The checks are independent ifs, and each menu id matches at most one of
                        // them.
                        int itemId = item.getItemId();
                        if (itemId == R.id.send) {
                            listener.action(message, true);
                        }
                        if (itemId == R.id.select) {
                            listener.action(message, false);
                        }
                        if (itemId == R.id.edit) {
                            listener.edit(index, message);
                        }
                        if (itemId == R.id.delete) {
                            listener.delete(index);
                        }
                        // Returning true marks the menu click as handled for every id, including
                        // ones not listed.
                        return true;
                    }
                });
                popupMenu.show();
            }
        };
    }
}
