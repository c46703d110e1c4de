/*
 * Lists the announcements stored on a remote Holyrics server and lets the user show the selected
 * one on that server or close it. When the view is built, init wires the listeners and then calls
 * searchHolyrics, whose callback runs the first refresh. downloadAnnouncementList fills the static
 * ANNOUNCEMENT_LIST under its lock and passes copies to callers, so every instance and
 * consumerAnnouncementList read the same last download. The toggle button holds the show state,
 * and selected holds the item it shows, which item taps and each refresh change.
 */
package com.prirotia.holyrics.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.modelinterface.ListViewAnnouncementList;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AnnouncementWSUtils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListFragment extends Fragment implements IFragment, ListViewAnnouncementList.ListViewAnnouncementListListener {

    /**
     * Static cache of the last downloaded announcements, shared by all instances, replaced by each
     * successful response and handed out only as copies.
     */
    private static final List<AnnouncementList> ANNOUNCEMENT_LIST = new ArrayList<>();
    private static final Object ANNOUNCEMENT_LIST_LOCK = new Object();
    private ToggleButton toggleButton;
    private ListView listView;
    private TextView textViewEmpty;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Item that show() sends; refresh resets it to the first item, or to null when the list is
     * empty.
     */
    private AnnouncementList selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement_list, container, false);
        textViewEmpty = view.findViewById(R.id.textViewEmptyList);
        listView = view.findViewById(R.id.listViewAnnouncementList);
        toggleButton = view.findViewById(R.id.toggleButtonShow);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        init();
        return view;
    }

    private void init() {
        UtilsUI.setupSwipeRefresh(getContext(), swipeRefresh);
        // While an announcement is shown, a pull only gives a message, and the spinner is always
        // stopped because no refresh indicator is kept running.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!toggleButton.isChecked()) {
                    refresh();
                } else {
                    Toast.makeText(getContext(), R.string.msg_announcement_close_to_refresh, Toast.LENGTH_LONG).show();
                }
                swipeRefresh.setRefreshing(false);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listView.getChildCount() > 0) {
                    View firstChild = listView.getChildAt(0);
                    int topRowVerticalPosition = firstChild.getTop();
                    int position = listView.getFirstVisiblePosition() * firstChild.getHeight();
                    if (-topRowVerticalPosition + position < 10) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    swipeRefresh.setEnabled(true);
                }
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A check with nothing selected is undone at once, so the button never stays on
                // without an item to show; unchecking asks the server to close the announcement.
                if (toggleButton.isChecked()) {
                    if (selected != null) {
                        show();
                    } else {
                        toggleButton.setChecked(false);
                    }
                } else {
                    AnnouncementWSUtils.actionExit(getContext());
                }
            }
        });
        // The first download runs only from the callback of searchHolyrics, so it starts after
        // that lookup instead of when the view is created.
        WebServiceUtils.searchHolyrics(getContext(), new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Immutable entry parsed from one line of each of the server's three newline-separated fields;
     * image holds a base64 string that is decoded only when getImage is called.
     */
    public static class AnnouncementList {

        public final String id;
        public final String title;
        public final String image;

        private AnnouncementList(final String id, final String title, final String image) {
            this.id = id;
            this.title = title;
            this.image = image;
        }

        public Drawable getImage(final Context context) {
            return Img.decodeFrom64(context, image);
        }
    }

    /**
     * Requests the list with the remote-control password and an 8000 ms timeout; repeat sends the
     * same request again with the same callback, and because error does nothing, the callback is
     * not called when the request fails.
     */
    public static void downloadAnnouncementList(final Context context, Consumer<List<AnnouncementList>> callback) {
        WebServiceUtils.sendPack(new SendParam() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public int getTimeOut() {
                return 8 * 1000;
            }

            @Override
            public Pack getPack() {
                Pack pack = Pack.create()
                        .put("request", "announcementList")
                        .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(context));
                AppAccess.setupPwd2(pack);
                return pack;
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
            }

            @Override
            public void repeat() {
                downloadAnnouncementList(context, callback);
            }

            @Override
            public void error(final String error) { }

            @Override
            public void response(final Pack pack) {
                String[] ids = pack.getString("ids", "").split("\n");
                String[] titles = pack.getString("titles", "").split("\n");
                String[] images = pack.getString("images", "").split("\n");
                // Extra lines in any field are dropped, e.g. 3 ids, 3 titles and 2 images give 2
                // entries.
                int qtde = Math.min(Math.min(ids.length, titles.length), images.length);
                synchronized (ANNOUNCEMENT_LIST_LOCK) {
                    ANNOUNCEMENT_LIST.clear();
                    try {
                        // The empty check is needed because an empty string splits into one empty
                        // element, which would otherwise give one blank entry; an exception while
                        // building stops the loop and keeps the entries added so far.
                        if (!pack.getString("ids", "").isEmpty()) {
                            for (int i = 0; i < qtde; ++i) {
                                ANNOUNCEMENT_LIST.add(new AnnouncementList(ids[i], titles[i], images[i]));
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                callback.accept(new ArrayList<>(ANNOUNCEMENT_LIST));
            }
        });
    }

    /**
     * Gives a copy of the cached list without a network call, so it is empty until a download
     * succeeds.
     */
    public static void consumerAnnouncementList(Consumer<List<AnnouncementList>> callback) {
        callback.accept(new ArrayList<>(ANNOUNCEMENT_LIST));
    }

    private void refresh() {
        downloadAnnouncementList(getContext(), new Consumer<List<AnnouncementList>>() {
            @Override
            public void accept(List<AnnouncementList> list) {
                // The response can arrive after the fragment has been detached, and then the views
                // are left alone.
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), R.string.word_updated, Toast.LENGTH_SHORT).show();
                listView.setAdapter(new ListViewAnnouncementList(getContext(), new ArrayList<>(list), listView, AnnouncementListFragment.this));
                listView.invalidate();
                textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                toggleButton.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                // The toggle stays checked only if it already was and the new list has items;
                // selection goes back to the first item, not to the one chosen before.
                toggleButton.setChecked(!list.isEmpty() && toggleButton.isChecked());
                selected = list.isEmpty() ? null : list.get(0);
                textViewEmpty.invalidate();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // While shown, back performs a click that unchecks the toggle and so closes the
        // announcement, and the event counts as handled.
        if (toggleButton.isChecked()) {
            toggleButton.performClick();
            return true;
        }
        return false;
    }

    @Override
    public void updateFragment() {
        // Before onCreateView, listView is null and the resulting exception is swallowed, so this
        // is a no-op then.
        try {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null && adapter instanceof ListViewAnnouncementList) {
                ((ListViewAnnouncementList) adapter).notifyDataSetChanged();
            }
        } catch (Exception ignore) {}
    }

    private void show() {
        AnnouncementWSUtils.show(new AnnouncementWSUtils.AnnouncementShowInterface() {
            @Override
            public Context getContext() {
                return AnnouncementListFragment.this.getContext();
            }

            @Override
            public String getId() {
                // Read when the request is built, so it sends whatever item is selected at that
                // moment.
                return selected.id;
            }

            @Override
            public void status(boolean status) {
                // The server's answer decides the toggle state, so a failed show can uncheck it
                // again.
                toggleButton.setChecked(status);
            }
        });
    }

    @Override
    public void itemSelected(AnnouncementList item) {
        selected = item;
        // While shown, tapping another item shows that item at once.
        if (toggleButton.isChecked()) {
            show();
        }
    }

    @Override
    public void itemSelected(int id) {
    }
}
