/*
 * Lists automatic presentations by name and highlights the current filter text in each name. Each
 * row has an action button that hands the row's item to the IModel listener.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.AutomaticPresentation;
import com.prirotia.holyrics.util.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class ListViewAutomaticPresentationList extends BaseAdapter {

    private final List<AutomaticPresentation> list;
    private final LayoutInflater inflater;
    private final IModel listener;
    /**
     * Shared by all rows and holds the prepared filter, so every getView call uses the same search
     * term.
     */
    private final HighlightAdapter highlight = new HighlightAdapter();

    public ListViewAutomaticPresentationList(Context context, List<AutomaticPresentation> list, String filter,
            IModel listener) {
        this.listener = listener;
        // A copy, so changes to the caller's list do not show here.
        this.list = new ArrayList<>(list);
        inflater = LayoutInflater.from(context);
        setHighlight(filter);
    }

    /**
     * Only updates the stored term; rows show it after the list is refreshed. A null filter clears
     * highlighting.
     */
    public void setHighlight(String filter) {
        highlight.setHighlight(filter);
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
        AutomaticPresentation item = list.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_automatic_presentation_item, null);
        }
        // The listener is set on every call, because a recycled row's button would otherwise act
        // on its earlier item.
        view.findViewById(R.id.buttonAction).setOnClickListener(createButtonClickListener(item));
        TextView textView = view.findViewById(R.id.textView);
        // Names pass through MusicUtils.fixIconAlign before highlighting, so the highlight is
        // applied to the adjusted text.
        highlight.apply(inflater.getContext(), textView, MusicUtils.fixIconAlign(item.getName()));
        return view;
    }

    private View.OnClickListener createButtonClickListener(AutomaticPresentation item) {
        return (View view) -> {
            listener.action(item);
        };
    }

    public interface IModel {

        void action(AutomaticPresentation item);

    }
}
