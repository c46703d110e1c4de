/*
 * Shows the custom messages held by CustomMessageController in a pull-to-refresh list and passes a
 * tapped message to CustomMessageUtils.action. refresh() asks the controller to download. The
 * download callback rebuilds the adapter from the controller's list and shows the empty-list text
 * when the list has no items. The scroll listener allows pull-to-refresh only while the list is at
 * its top.
 */
package com.prirotia.holyrics.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.custommessage.CustomMessage;
import com.prirotia.holyrics.custommessage.CustomMessageController;
import com.prirotia.holyrics.custommessage.CustomMessageUtils;
import com.prirotia.holyrics.modelinterface.ListViewCustomMessage;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.List;

public class CustomMessageFragment extends Fragment implements IFragment, ListViewCustomMessage.ListViewCustomMessageListener {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private TextView textViewEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_message, container, false);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmptyList);
        listView = (ListView) view.findViewById(R.id.listViewCustomMessage);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        init();
        return view;
    }

    private void init() {
        UtilsUI.setupSwipeRefresh(getContext(), swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // The spinner is cleared at once rather than when the download finishes; the toast
                // marks completion instead.
                swipeRefresh.setRefreshing(false);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listView.getChildCount() > 0) {
                    View topView = listView.getChildAt(0);
                    // This estimates the scroll offset as rows above the top times the top row's
                    // height, plus how far that row is hidden, which assumes equal row heights.
                    // For example, position 2 with height 100 and top -30 gives 230, which
                    // disables the swipe, while position 0 with top -5 gives 5 and enables it.
                    if ((-topView.getTop() + listView.getFirstVisiblePosition() * topView.getHeight()) < 10) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    // With no rows on screen, pull-to-refresh is always allowed.
                    swipeRefresh.setEnabled(true);
                }
            }
        });
        refresh();
    }

    private void refresh() {
        CustomMessageController.download(getContext(), new Runnable() {
            @Override
            public void run() {
                // The download can finish after the fragment is detached. With no context left,
                // nothing is touched.
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), R.string.word_updated, Toast.LENGTH_SHORT).show();
                updateAdapter();
            }
        });
    }

    private void updateAdapter() {
        List<CustomMessage> items = CustomMessageController.getCustomMessageList();
        // A new adapter is built on each download instead of updating the old one.
        listView.setAdapter(new ListViewCustomMessage(getContext(), items, this));
        listView.invalidate();
        textViewEmpty.setVisibility((items.isEmpty() ? View.VISIBLE : View.GONE));
        textViewEmpty.invalidate();
    }

    @Override
    public void updateFragment() {
        try {
            // Redraws the rows from the current adapter without downloading. Before the first
            // download the adapter is null, so nothing happens.
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null && adapter instanceof ListViewCustomMessage) {
                ((ListViewCustomMessage) adapter).notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void action(CustomMessage customMessage) {
        CustomMessageUtils.action(getContext(),customMessage);
    }
}
