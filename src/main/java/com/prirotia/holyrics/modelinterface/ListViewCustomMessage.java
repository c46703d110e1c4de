/*
 * Lists custom messages by title. Each row has an action button that passes that row's
 * CustomMessage to the listener given at construction.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.custommessage.CustomMessage;

import java.util.ArrayList;
import java.util.List;

public class ListViewCustomMessage extends BaseAdapter {

    private final List<CustomMessage> list;
    private final LayoutInflater inflater;
    private final ListViewCustomMessageListener listener;

    public ListViewCustomMessage(Context context, List<CustomMessage> list, ListViewCustomMessageListener listener) {
        this.listener = listener;
        // A copy of the caller's list, so later edits to that list do not reach this adapter.
        this.list = new ArrayList<>(list);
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
        CustomMessage item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_custom_message, null);
        }
        // Reset on every bind, since a recycled row's button would otherwise still send its
        // previous message.
        view.findViewById(R.id.buttonAction).setOnClickListener(createButtonClickListener(item));
        ((TextView) view.findViewById(R.id.textView)).setText(item.getTitle());
        return view;
    }

    /**
     * Captures the message at bind time; the listener is only called when the button is tapped.
     */
    private View.OnClickListener createButtonClickListener(final CustomMessage customMessage) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.action(customMessage);
            }
        };
    }

    /**
     * Receives the message whose action button was tapped.
     */
    public interface ListViewCustomMessageListener {

        void action(CustomMessage item);

    }
}
