/*
 * Lists the media favorites fetched from the service in a pull-to-refresh list and runs a tapped
 * favorite through FavoriteUtils.action. The first load waits for WebServiceUtils.searchHolyrics
 * to call back. refresh() then sends a favoritesList request with the media-control password
 * through sendPackMedia. FavoriteUtils.extractItems turns each reply into items, which are
 * installed as a fresh adapter. Swipe enabling follows the list's scroll position.
 */
package com.prirotia.holyrics.fragment;

import android.content.Context;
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

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.FavoriteItem;
import com.prirotia.holyrics.modelinterface.ListViewFavoritesList;
import com.prirotia.holyrics.util.FavoriteUtils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.List;

public class FavoritesFragment extends Fragment implements IFragment, ListViewFavoritesList.ListViewFavoritesListener {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private TextView textViewEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmptyList);
        listView = (ListView) view.findViewById(R.id.listViewFavoritesList);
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
                // The spinner is cleared immediately and does not wait for the reply.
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
                    // The offset is estimated from the first visible position times the top row's
                    // height, plus how far that row is hidden. For example, position 1 with height
                    // 80 and top -20 gives 100, so the swipe is off; it turns on again only below
                    // 10.
                    if ((-topView.getTop() + listView.getFirstVisiblePosition() * topView.getHeight()) < 10) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    swipeRefresh.setEnabled(true);
                }
            }
        });
        // The first refresh runs only from the searchHolyrics callback, so the list stays empty
        // until that callback arrives; swipes call refresh directly.
        WebServiceUtils.searchHolyrics(getContext(), new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        // The CONTROL_MEDIA password is used both in the pack and for getPasswordType. repeat
        // rebuilds the pack, so the password is read again. Errors are ignored, and the list keeps
        // its last contents.
        WebServiceUtils.sendPackMedia(new SendParam() {
            @Override
            public Context getContext() {
                return FavoritesFragment.this.getContext();
            }

            @Override
            public Pack getPack() {
                return Pack.create()
                        .put("request", "favoritesList")
                        .put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(getContext()));
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public void repeat() {
                refresh();
            }

            @Override
            public void response(Pack pack) {
                // The toast and rebuild run on every response while attached. An empty result shows
                // textViewEmpty.
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), R.string.word_updated, Toast.LENGTH_SHORT).show();
                updateAdapter(pack);
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                // This timeout is far longer than the 400 the communication panel requests.
                return 8000;
            }
        });
    }

    private void updateAdapter(Pack pack) {
        // Rows come only from this reply and replace the old ones rather than being merged with
        // them.
        List<FavoriteItem> items = FavoriteUtils.extractItems(pack);
        listView.setAdapter(new ListViewFavoritesList(getContext(), items, this));
        listView.invalidate();
        textViewEmpty.setVisibility((items.isEmpty() ? View.VISIBLE : View.GONE));
        textViewEmpty.invalidate();
    }

    @Override
    public void updateFragment() {
        try {
            // Redraws the existing rows without sending a new request; if no reply has arrived
            // yet, the adapter is null and nothing happens.
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null && adapter instanceof ListViewFavoritesList) {
                ((ListViewFavoritesList) adapter).notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void action(FavoriteItem favoriteItem) {
        try {
            // The navigation view is looked up from the host activity on each tap and passed
            // along. Any exception, such as a detached fragment with no activity, is swallowed and
            // the tap does nothing.
            FavoriteUtils.action(getContext(), favoriteItem, ((NavigationView) getActivity().findViewById(R.id.nav_view)));
        } catch (Exception ex) {

        }
    }
}
