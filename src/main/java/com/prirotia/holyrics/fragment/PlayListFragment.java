/*
 * Shows three tabbed playlists in a ViewPager: a song lyrics playlist fetched from the remote
 * service, a media playlist fetched the same way, and a locally stored personal list of songs. The
 * outer fragment builds the pager and forwards back presses and update requests to whichever tab
 * is current; each tab is a cached singleton returned by its getInstance. The outer fragment
 * stores the inflater context and the pager in static fields that every nested tab reads, so
 * onCreateView here must run before any tab uses them. Each tab keeps its items in a list guarded
 * by listLock, rebuilds its adapter after changes, and lets the user reorder items through a drag
 * popup.
 */
package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.MusicChooserActivity;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.HItemMedia;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.modelinterface.ExpandableListViewPlayList;
import com.prirotia.holyrics.modelinterface.ExpandableListViewPlayListMyList;
import com.prirotia.holyrics.modelinterface.ListViewHItemMedia;
import com.prirotia.holyrics.modelinterface.ListViewReorder;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.DriveUtils;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayListFragment extends Fragment implements IFragment {

    /**
     * Shared with all three nested tabs, which use it for dialogs, toasts, web calls and
     * preferences; it is replaced each time this fragment's view is inflated.
     */
    private static Context context;
    /**
     * Static, so getIFragment, setSection and the forwarding methods all see the pager made by the
     * latest onCreateView; using them before that view exists throws, which onBackPressed and
     * updateFragment catch.
     */
    private static ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(null);
        // Assigned before the pager adapter is created, so tabs built by the pager already find a
        // usable context.
        context = inflater.getContext();
        View rootView = inflater.inflate(R.layout.fragment_medias, container, false);
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabs = rootView.findViewById(R.id.tabs);
        // Tab titles come from SectionsPagerAdapter.getPageTitle.
        tabs.setupWithViewPager(mViewPager);
        return rootView;
    }

    /**
     * Moves the pager to a tab with smooth scrolling; the index is passed through Utils.range with
     * bounds 0 and 2, the positions of the three tabs.
     */
    public void setSection(int section) {
        mViewPager.setCurrentItem(Utils.range(section, 0, 2), true);
    }

    /**
     * Looks up the tab now shown. getItem hands back each tab's cached singleton instead of
     * building a new fragment, so the result is that singleton. Returns null when the pager has no
     * adapter yet.
     */
    protected IFragment getIFragment() {
        SectionsPagerAdapter pagerAdapter = (SectionsPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return null;
        }
        return (IFragment) pagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    @Override
    public boolean onBackPressed() {
        // Any failure, including a null tab from getIFragment, counts as not handled, so the
        // caller can apply its default back behaviour.
        try {
            return getIFragment().onBackPressed();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables options-menu callbacks for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void updateFragment() {
        // Forwards to the current tab; exceptions such as a missing pager or tab are swallowed, so
        // an update request never propagates an error.
        try {
            getIFragment().updateFragment();
        } catch (Exception e) {
        }
    }

    /**
     * Maps the three pager positions to the tab singletons and their titles: position 0 is lyrics,
     * 1 is media and 2 is the personal list.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PlayListMusicFragment.getInstance();
                case 1:
                    return PlayListHItemFragment.getInstance();
                case 2:
                    return PlayListMusicMyListFragment.getInstance();
            }
            // Not reached for positions 0 to 2, the only ones getCount allows.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return PlayListFragment.this.getString(R.string.word_lyrics);
                case 1:
                    return PlayListFragment.this.getString(R.string.word_medias);
                case 2:
                    return PlayListFragment.this.getString(R.string.msg_my_list);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle and the upper bound used in
            // setSection.
            return 3;
        }
    }

    /**
     * Lyrics tab: downloads the playlist the first time the tab becomes visible or on
     * pull-to-refresh, shows each song as an expandable group, and lets the user reorder the local
     * copy. Reordering changes only this list; nothing is sent back.
     */
    public static class PlayListMusicFragment extends Fragment implements IFragment {

        /**
         * Singleton handed to the pager; it outlives view recreation, so list keeps its songs
         * across onCreateView calls.
         */
        private static PlayListMusicFragment INSTANCE;
        private final List<Music> list = new ArrayList<>();
        /**
         * Guards list against overlapping changes from the drag listener, the refresh callback and
         * adapter rebuilds.
         */
        private final Object listLock = new Object();
        private TextView textViewEmpty;
        private ExpandableListView listView;
        private SwipeRefreshLayout swipeRefresh;
        private Button buttonSort;
        /**
         * Set once the first automatic fetch starts, so later visibility changes do not fetch
         * again; volatile so its write is seen by any thread that reads it.
         */
        private volatile boolean requested;

        public static synchronized PlayListMusicFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new PlayListMusicFragment();
            }
            return INSTANCE;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_playlist, container, false);
            textViewEmpty = root.findViewById(R.id.textViewEmptyList);
            listView = root.findViewById(R.id.expandableListViewPlayList);
            swipeRefresh = root.findViewById(R.id.swipeRefresh);
            buttonSort = root.findViewById(R.id.buttonSort);
            // init uses the views found above, so it must follow these lookups.
            init();
            return root;
        }

        private void init() {
            UtilsUI.setupSwipeRefresh(getContext(), swipeRefresh);
            // refresh only starts the asynchronous fetch and shows its own waiting popup, so the
            // swipe spinner is cleared at once.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                    swipeRefresh.setRefreshing(false);
                }
            });
            // Enables pull-to-refresh only near the top of the list, so a downward drag while
            // scrolled inside the list scrolls instead of refreshing.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (listView.getChildCount() > 0) {
                        View v = listView.getChildAt(0);
                        // Estimates the scroll offset by assuming every row is as tall as the
                        // first visible one. For example, at first visible position 0 with its top
                        // at -4 px the offset is 4, below 10, so refresh stays enabled; at
                        // position 1 with rows 60 px tall and top -2 the offset is 62 and refresh
                        // is disabled.
                        int top = -v.getTop() + listView.getFirstVisiblePosition() * v.getHeight();
                        if (top < 10) {
                            swipeRefresh.setEnabled(true);
                        } else {
                            swipeRefresh.setEnabled(false);
                        }
                    } else {
                        // An empty list has no children, so refresh stays available.
                        swipeRefresh.setEnabled(true);
                    }
                }
            });
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort();
                }
            });
            // Shows whatever list already holds, which can be songs from an earlier fetch because
            // the fragment is a singleton.
            updateAdapter();
        }

        /**
         * Fetches the playlist on a background AsyncTask and applies the result on the UI thread;
         * every outcome is encoded as a JSON pack, so onPostExecute has a single path for success
         * and errors.
         */
        private void refresh() {
            PopUpWaitingDelay popUpWaitingDelay = new PopUpWaitingDelay(context);
            popUpWaitingDelay.show();
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // Uses the password of type UPDATE; AppAccess.setupPwd2 is then given the
                        // same params before they are serialized.
                        String password = WebServiceUtils.EnumPasswordType.UPDATE.getPassword(context);
                        Pack params = Pack.create().put("password", password);
                        AppAccess.setupPwd2(params);
                        return HolyricsWS.getInstance(context).getPlaylist(params.toJSon());
                    } catch (ConnectionFailedException ex) {
                        return Pack.create(false, "failed").toJSon();
                    } catch (Exception e) {
                        return Pack.create(false, "exception").toJSon();
                    }
                }

                @Override
                protected void onPostExecute(String json) {
                    super.onPostExecute(json);
                    // Dismissed first, so the popup closes on every path, including the error
                    // dialog below.
                    popUpWaitingDelay.dismiss();
                    try {
                        Pack pack = Pack.create(json);
                        if (!pack.isOk()) {
                            // invalid_password asks for a new password and retries on success;
                            // failed shows the not-found prompt with a retry callback; exception
                            // is rethrown so the shared catch shows the try-again dialog. Any
                            // other code is ignored without feedback.
                            switch (pack.error()) {
                                case "invalid_password":
                                    askPassword();
                                    break;
                                case "failed":
                                    WebServiceUtils.holyricsNotFound(context, new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                        }
                                    });
                                    break;
                                case "exception":
                                    // Jumps to the catch below, so this case reuses its error
                                    // dialog.
                                    throw new Exception();
                            }
                        } else {
                            Toast.makeText(context, R.string.word_updated, Toast.LENGTH_SHORT).show();
                            synchronized (listLock) {
                                // The old songs are cleared only on success, so a failed fetch
                                // leaves the previous list on screen.
                                list.clear();
                                Gson gson = new Gson();
                                // The playlist field holds JSON for a MusicController whose list
                                // field supplies the songs. If the field is missing, Gson receives
                                // an empty string and returns null, so the next line throws and
                                // the catch shows the error dialog.
                                MusicController listMusicController = gson.fromJson(pack.getString("playlist", ""), MusicController.class);
                                list.addAll(listMusicController.list);
                            }
                            // Called outside the lock; updateAdapter takes listLock itself.
                            updateAdapter();
                        }
                    } catch (Exception e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.msg_error_try_again)
                                .setCancelable(false)
                                .setPositiveButton("Ok", null);
                        builder.show();
                    }
                }
            }.execute();
        }

        /**
         * Opens the drag reorder popup for the songs. Items are built in list order, so the from
         * and to indexes the popup reports are positions in list.
         */
        private void sort() {
            // Stops when UtilsUI.validateEmpty returns false for this list.
            if (!UtilsUI.validateEmpty(context, list)) {
                return;
            }
            List<ListViewReorder.Item> items = new ArrayList<>();
            synchronized (listLock) {
                for (Music music : list) {
                    items.add(ListViewReorder.Item.create()
                            .setText1(music.getTitle())
                            .setText2(music.getArtist()));
                }
            }
            DragSortListView.DragListener listener = new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    synchronized (listLock) {
                        // Remove then insert moves one song: a move from 0 to 2 turns A, B, C into
                        // B, C, A, because after the removal the insert index refers to the
                        // shortened list.
                        Music obj = list.remove(from);
                        list.add(to, obj);
                    }
                }
            };
            Runnable onFinish = new Runnable() {
                @Override
                public void run() {
                    // The adapter is rebuilt only when the popup finishes, not after each drag.
                    updateAdapter();
                }
            };
            PopUpFactory.reorderListView(context, items, listener, onFinish);
        }

        /**
         * Builds a new adapter over list itself, so later changes to list show after
         * notifyDataSetChanged without a rebuild. The empty text and the sort button swap
         * visibility depending on whether list has items.
         */
        private void updateAdapter() {
            synchronized (listLock) {
                ExpandableListViewPlayList adapter = new ExpandableListViewPlayList(context, list);
                listView.setAdapter(adapter);
            }
            listView.invalidate();
            textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            buttonSort.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            textViewEmpty.invalidate();
        }

        /**
         * Prompts for the UPDATE password and retries refresh only when the callback reports true.
         */
        private void askPassword() {
            WebServiceUtils.EnumPasswordType.UPDATE.askPassword(context, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean response) {
                    if (response) {
                        refresh();
                    }
                }
            });
        }

        /**
         * Collapses every expanded song group and reports true if at least one was open, so a back
         * press first closes groups before leaving. Failures, such as having no adapter yet,
         * report false.
         */
        @Override
        public boolean onBackPressed() {
            try {
                ExpandableListAdapter adapter = listView.getExpandableListAdapter();
                boolean result = false;
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                        result = true;
                    }
                }
                return result;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void updateFragment() {
            // Redraws rows from the current adapter; nothing happens before the first adapter is
            // set.
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter != null) {
                ((ExpandableListViewPlayList) adapter).notifyDataSetChanged();
            }
        }

        /**
         * Used as the signal that this tab became the visible pager page. The first time, the
         * remote service is searched and refresh is passed as the callback. The options menu is
         * rebuilt on every change so the tab's own items appear; errors are ignored when there is
         * no activity.
         */
        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            if (visible && !requested) {
                requested = true;
                WebServiceUtils.searchHolyrics(context, true, this::refresh);
            }
            try {
                getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Menu inflation errors are ignored, so a bad menu never blocks the tab.
            super.onCreateOptionsMenu(menu, inflater);
            try {
                UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_playlist);
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case R.id.menu_playlist_show_multiple:
                    // Passes a copy of list, so the popup is not affected by later reorders or
                    // refreshes.
                    PopUpFactory.lyricsMultiple(getContext(), new ArrayList<>(list));
                    break;
            }

            // The superclass result is returned even after the show-multiple item is handled.
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Redraws the rows on resume, with the cast and the call wrapped in
            // Utils.safeException.
            Utils.safeException(new Runnable() {
                @Override
                public void run() {
                    ExpandableListViewPlayList adapter = (ExpandableListViewPlayList) listView.getExpandableListAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Media tab: fetches the media playlist as parallel newline-separated fields, builds
     * HItemMedia entries from them, and runs the chosen item's action when the adapter calls
     * action.
     */
    public static class PlayListHItemFragment extends Fragment implements IFragment, ListViewHItemMedia.ListViewHItemMediaListener {

        private static PlayListHItemFragment INSTANCE;
        private final List<HItemMedia> list = new ArrayList<>();
        private final Object listLock = new Object();
        private TextView textViewEmpty;
        private ListView listView;
        private SwipeRefreshLayout swipeRefresh;
        private Button buttonSort;
        /**
         * Same one-time fetch flag as in the lyrics tab.
         */
        private volatile boolean requested;

        public static synchronized PlayListHItemFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new PlayListHItemFragment();
            }
            return INSTANCE;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_playlist_hitem, container, false);
            textViewEmpty = root.findViewById(R.id.textViewEmptyList);
            listView = root.findViewById(R.id.listViewPlayListHItem);
            swipeRefresh = root.findViewById(R.id.swipeRefresh);
            buttonSort = root.findViewById(R.id.buttonSort);
            init();
            return root;
        }

        private void init() {
            UtilsUI.setupSwipeRefresh(getContext(), swipeRefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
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
                        View v = listView.getChildAt(0);
                        int top = -v.getTop() + listView.getFirstVisiblePosition() * v.getHeight();
                        if (top < 10) {
                            swipeRefresh.setEnabled(true);
                        } else {
                            swipeRefresh.setEnabled(false);
                        }
                    } else {
                        swipeRefresh.setEnabled(true);
                    }
                }
            });
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort();
                }
            });
            updateAdapter();
        }

        /**
         * Sends a playlistMedia request through WebServiceUtils.sendPack with the REMOTE_CONTROL
         * password type and a timeout value of 4000. The reply goes to update, and repeat reissues
         * the same request.
         */
        private void refresh() {
            WebServiceUtils.sendPack(new SendParam() {

                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public Pack getPack() {
                    return Pack.create().put("request", "playlistMedia");
                }

                @Override
                public WebServiceUtils.EnumPasswordType getPasswordType() {
                    return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
                }

                @Override
                public void response(Pack pack) {
                    update(pack);
                }

                @Override
                public void repeat() {
                    refresh();
                }

                @Override
                public int getTimeOut() {
                    return 4000;
                }

                // Errors are ignored, so the current list stays unchanged.
                @Override
                public void error(String error) {
                }
            });
        }

        /**
         * Turns the reply into HItemMedia entries. Each field is a newline-separated column, and
         * entry i takes the i-th line of each column.
         */
        private void update(Pack pack) {
            try {
                synchronized (listLock) {
                    // The list is emptied before parsing, so a reply with no ids, or an exception
                    // during parsing, leaves list empty; the exception is swallowed by the catch.
                    list.clear();
                }
                Toast.makeText(context, R.string.word_updated, Toast.LENGTH_SHORT).show();
                synchronized (listLock) {
                    String ids = pack.getString("ids", "");
                    // A blank ids field means an empty playlist, and no columns are read.
                    if (!ids.trim().isEmpty()) {
                        String[] idList = ids.split("\n");
                        String[] onlineList = pack.getString("ids_v2", "").split("\n");
                        String[] nameList = pack.getString("names", "").split("\n");
                        String[] actionNameList = pack.getString("action_names", "").split("\n");
                        String[] fileList = pack.getString("files", "").split("\n");
                        String[] typeList = pack.getString("types", "").split("\n");
                        String[] imageList = pack.getString("images", "").split("\n");
                        String[] imageTintList = pack.getString("images_tint", "").split("\n");
                        // The entry count is the shortest of these six columns, so a short column
                        // drops trailing entries rather than indexing past its end. For example, 3
                        // ids, 3 names and 2 files give a count of 2. String.split drops trailing
                        // empty strings, so empty values at the end of a column also shorten it.
                        int[] lengths = new int[]{idList.length, nameList.length, actionNameList.length, fileList.length, typeList.length, imageList.length};
                        Arrays.sort(lengths);
                        int count = lengths[0];
                        for (int i = 0; i < count; i++) {
                            // ids_v2 and images_tint are not part of the count and are read
                            // through ArrayUtils.get with an empty default, so these columns may
                            // be shorter.
                            HItemMedia hItemMedia = new HItemMedia(nameList[i], actionNameList[i], idList[i], ArrayUtils.get(onlineList, i, ""), fileList[i], typeList[i], imageList[i], ArrayUtils.get(imageTintList, i, ""));
                            list.add(hItemMedia);
                        }
                    }
                }
                // Called outside the lock; updateAdapter takes listLock itself.
                updateAdapter();
            } catch (Exception e) {

            }
        }

        /**
         * The adapter receives list itself, and this fragment as its listener for action.
         */
        private void updateAdapter() {
            synchronized (listLock) {
                ListViewHItemMedia adapter = new ListViewHItemMedia(context, list, this);
                listView.setAdapter(adapter);
            }
            listView.invalidate();
            textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            buttonSort.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            textViewEmpty.invalidate();
        }

        private void sort() {
            if (!UtilsUI.validateEmpty(context, list)) {
                return;
            }
            List<ListViewReorder.Item> items = new ArrayList<>();
            synchronized (listLock) {
                for (HItemMedia media : list) {
                    // Items carry the name, the icon data and the tint flag, with no second line
                    // of text.
                    items.add(ListViewReorder.Item.create()
                            .setText1(media.name)
                            .setImage64(media.image64)
                            .setTint(media.checkApplyTint()));
                }
            }
            DragSortListView.DragListener listener = new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    synchronized (listLock) {
                        HItemMedia obj = list.remove(from);
                        list.add(to, obj);
                    }
                }
            };
            Runnable onFinish = new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            };
            PopUpFactory.reorderListView(context, items, listener, onFinish);
        }

        /**
         * Always false: this tab has no expanded groups to collapse.
         */
        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public void updateFragment() {
            // The adapter type is checked, so this does nothing before the first adapter is set.
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ListViewHItemMedia) {
                ((ListViewHItemMedia) adapter).notifyDataSetChanged();
            }
        }

        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            // Unlike the lyrics tab, the first visible time calls refresh directly, without
            // searching for the service first.
            if (visible && !requested) {
                requested = true;
                refresh();
            }
            try {
                getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
            }
        }

        /**
         * Called by the adapter for a tapped item. Runs the item through HItemUtils.actionMedia
         * with the activity's navigation view; any exception, such as having no activity, is
         * ignored.
         */
        @Override
        public void action(HItemMedia hItemMedia) {
            try {
                HItemUtils.actionMedia(context, hItemMedia, (NavigationView) getActivity().findViewById(R.id.nav_view));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Personal list tab: a user-built list of local songs, stored as ids under a preference key.
     * Songs can be added through a chooser activity, and the list can be sent to the remote
     * service, shared as text, reordered, cleared or shown together. Changes are saved with
     * saveList and redrawn with refreshList.
     */
    public static class PlayListMusicMyListFragment extends Fragment implements IFragment, View.OnClickListener, ExpandableListViewPlayListMyList.ListViewPlaylistMyListListener {

        /**
         * Request code for the song chooser, matched in onActivityResult.
         */
        private static final int MUSIC_CHOOSER = 17;
        /**
         * Read by staticAddMusic to decide whether a live list exists to update.
         */
        private static PlayListMusicMyListFragment INSTANCE;
        private final List<Music> list = new ArrayList<>();
        private final Object listLock = new Object();
        private ExpandableListView listView;
        private ImageButton imageButtonAdd;
        private ImageButton imageButtonSendList;
        private ImageButton imageButtonShareList;
        private ImageButton imageButtonSort;
        private ImageButton imageButtonClear;

        public static synchronized PlayListMusicMyListFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new PlayListMusicMyListFragment();
            }
            return INSTANCE;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_playlist_my_list, container, false);
            imageButtonAdd = root.findViewById(R.id.imageButtonAdd);
            imageButtonSendList = root.findViewById(R.id.imageButtonSend);
            imageButtonShareList = root.findViewById(R.id.imageButtonShare);
            imageButtonSort = root.findViewById(R.id.imageButtonSort);
            imageButtonClear = root.findViewById(R.id.imageButtonClear);
            listView = root.findViewById(R.id.expandableListViewPlayListMyList);
            init();
            return root;
        }

        private void init() {
            for (View view : Arrays.asList(imageButtonAdd, imageButtonSendList, imageButtonShareList, imageButtonSort, imageButtonClear)) {
                view.setOnClickListener(this);
            }
            // Loads the saved ids before building the adapter, so the first draw shows the stored
            // songs.
            fillList();
            refreshList();
        }

        /**
         * One listener serves all five buttons, dispatched by comparing view identity.
         */
        @Override
        public void onClick(View v) {
            if (v == imageButtonAdd) {
                add();
            } else if (v == imageButtonSendList) {
                sendList();
            } else if (v == imageButtonShareList) {
                shareList();
            } else if (v == imageButtonClear) {
                clear();
            } else if (v == imageButtonSort) {
                sort();
            }
        }

        private void add() {
            Intent intent = new Intent(context, MusicChooserActivity.class);
            startActivityForResult(intent, MUSIC_CHOOSER);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == MUSIC_CHOOSER && resultCode == Activity.RESULT_OK) {
                // The chooser returns the song id in the id extra; -1 is used when the extra is
                // absent.
                long musicId = data.getLongExtra("id", -1);
                addMusic(musicId);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Adds a song once: a null lookup result or a song already in list is skipped, but the
         * list is still saved and redrawn.
         */
        private void addMusic(long id) {
            try {
                synchronized (listLock) {
                    Music music = MusicController.get(id);
                    if (music != null && !list.contains(music)) {
                        list.add(music);
                    }
                }
                saveList();
                refreshList();
                // smoothScrollToPosition is posted so it runs after the new adapter is laid out,
                // while setSelection jumps right away; both target the last row, where the song
                // was appended.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(list.size() - 1);
                    }
                });
                listView.setSelection(list.size() - 1);
            } catch (Exception e) {

            }
        }

        /**
         * Adds a song from outside this tab. With a live instance it delegates to addMusic;
         * otherwise it appends the id to the stored semicolon-separated value, so an empty value
         * becomes 42 and 42 becomes 42;7, and fillList loads it later. This path has no duplicate
         * check.
         */
        public static void staticAddMusic(Context context, long id) {
            PlayListMusicMyListFragment instance = PlayListMusicMyListFragment.INSTANCE;
            if (instance != null) {
                instance.addMusic(id);
            } else {
                String value = Utils.EnumKeyList.MUSICS_MY_LIST.getKey(context, "");
                if (!value.isEmpty()) {
                    value += ";";
                }
                value += Long.toString(id);
                Utils.EnumKeyList.MUSICS_MY_LIST.setKey(context, value);
            }
        }

        /**
         * Serializes each song as MusicJson, joins the results with newlines, and sends them in a
         * sendPlaylistMusic request with the REMOTE_CONTROL password type. A toast confirms an ok
         * reply, errors are ignored, and repeat resends.
         */
        private void sendList() {
            if (!validateEmpty()) {
                return;
            }
            final List<String> musics = new ArrayList<>();
            // Songs are serialized under the lock before sending, so later edits do not change
            // what is sent.
            synchronized (listLock) {
                for (Music music : list) {
                    musics.add(new MusicJson(music.getId(), music.getTitle(), music.getArtist(), music.getLyrics(), music.getNote(), music.getOrder(), music.getFormatting(), music.getSetId(), music.getArtistHTMLMode(), music.getTitleHTMLMode(), music.getLyricsHTMLMode(), music.getAuthor(), music.getStrParamsCopy(), music.isArchived()).toJson());
                }
            }
            WebServiceUtils.sendPack(new SendParam() {

                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public Pack getPack() {
                    return Pack.create()
                            .put("request", "sendPlaylistMusic")
                            .put("musics", TextUtils.join("\n", musics));
                }

                @Override
                public WebServiceUtils.EnumPasswordType getPasswordType() {
                    return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
                }

                @Override
                public void response(Pack pack) {
                    if (pack.isOk()) {
                        Toast.makeText(context, R.string.msg_list_sent, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void repeat() {
                    sendList();
                }

                @Override
                public int getTimeOut() {
                    // Timeout value passed to sendPack, much shorter than the media tab's 4000.
                    return 500;
                }

                @Override
                public void error(String error) {
                }
            });
        }

        /**
         * Uploads the songs through DriveUtils, then opens the system share sheet with a
         * plain-text list of titles and artists. On success the text also contains the returned
         * code and a share address built from it; on error the titles are shared without them.
         */
        private void shareList() {
            if (!validateEmpty()) {
                return;
            }
            // Capacity hint only; one MusicJson is added per song.
            final List<MusicJson> musics = new ArrayList<>(list.size() * 2);
            for (Music music : list) {
                musics.add(music.toMusicJson());
            }
            DriveUtils.upload(new DriveUtils.IDriveWebMusicUpload() {

                // Set by onSuccess before defaultCallback reads it; it stays null on error.
                private String code;

                @Override
                public List<MusicJson> getMusics() {
                    return musics;
                }

                @Override
                public void onSuccess(String code) {
                    this.code = code;
                    defaultCallback();
                }

                @Override
                public void onError(String error) {
                    defaultCallback();
                }

                @Override
                public Context getContext() {
                    return context;
                }

                // Builds the share text from list as it is when the upload finishes: one
                // getTitleAndArtist line per song, then, when a code exists, a blank line, the
                // code line and the address line.
                public void defaultCallback() {
                    try {
                        StringBuilder builder = new StringBuilder(1024);
                        synchronized (listLock) {
                            for (Music music : list) {
                                if (builder.length() > 0) {
                                    builder.append('\n');
                                }
                                builder.append(music.getTitleAndArtist());
                            }
                        }
                        if (code != null) {
                            builder.append('\n');
                            builder.append('\n');
                            builder.append(context.getString(R.string.word_code)).append(':').append(' ').append(code);
                            builder.append('\n');
                            builder.append("https://share.example/mpl?").append(code);
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.word_playlist));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                        // Wrapped in a chooser with a titled prompt; exceptions, such as having no
                        // activity to start it, are ignored.
                        startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.msg_share_with)));
                    } catch (Exception e) {

                    }
                }
            });
        }

        /**
         * Delegates to UtilsUI.validateEmpty; callers stop when it returns false.
         */
        private boolean validateEmpty() {
            return UtilsUI.validateEmpty(context, list);
        }

        /**
         * After confirmation, empties list, saves the empty value and redraws.
         */
        private void clear() {
            if (validateEmpty()) {
                PopUpFactory.confirm(context, R.string.msg_ask_remove_all, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listLock) {
                            list.clear();
                        }
                        saveList();
                        refreshList();
                    }
                });
            }
        }

        /**
         * Same drag reorder as in the other tabs, but the finish callback also saves the new
         * order, so it persists.
         */
        private void sort() {
            List<ListViewReorder.Item> items = new ArrayList<>();
            synchronized (listLock) {
                for (Music music : list) {
                    items.add(ListViewReorder.Item.create()
                            .setText1(music.getTitle())
                            .setText2(music.getArtist()));
                }
            }
            DragSortListView.DragListener listener = new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    synchronized (listLock) {
                        Music obj = list.remove(from);
                        list.add(to, obj);
                    }
                }
            };
            Runnable onFinish = new Runnable() {
                @Override
                public void run() {
                    saveList();
                    refreshList();
                }
            };
            PopUpFactory.reorderListView(context, items, listener, onFinish);
        }

        /**
         * Stores the ids joined by semicolons, so songs with ids 5 and 12 become 5;12; an empty
         * list stores an empty string.
         */
        private void saveList() {
            List<Long> idList = new ArrayList<>();
            synchronized (listLock) {
                for (Music music : list) {
                    idList.add(music.getId());
                }
            }
            Utils.EnumKeyList.MUSICS_MY_LIST.setKey(context, TextUtils.join(";", idList));
        }

        /**
         * Gives the adapter a copy of list, so changes to list appear only after the next
         * refreshList; notifyDataSetChanged alone redraws the copy.
         */
        private void refreshList() {
            synchronized (listLock) {
                ExpandableListViewPlayListMyList adapter = new ExpandableListViewPlayListMyList(context, new ArrayList<>(list), this);
                listView.setAdapter(adapter);
            }
        }

        /**
         * Rebuilds list from the stored value in stored order. Each semicolon-separated token is
         * parsed as a long and looked up; a token that does not parse, a lookup that throws, or a
         * null song is skipped. For example, 5;x;12 loads songs 5 and 12 if both exist.
         */
        private void fillList() {
            synchronized (listLock) {
                list.clear();
                String value = Utils.EnumKeyList.MUSICS_MY_LIST.getKey(context, "");
                if (!value.trim().isEmpty()) {
                    String[] idList = value.trim().split(";");
                    for (String id : idList) {
                        try {
                            Music music = MusicController.get(Long.parseLong(id));
                            if (music != null) {
                                list.add(music);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        /**
         * Same group-collapsing back handling as in the lyrics tab.
         */
        @Override
        public boolean onBackPressed() {
            try {
                ExpandableListAdapter adapter = listView.getExpandableListAdapter();
                boolean result = false;
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                        result = true;
                    }
                }
                return result;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void updateFragment() {
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter != null) {
                ((ExpandableListViewPlayListMyList) adapter).notifyDataSetChanged();
            }
        }

        /**
         * Called by the adapter to remove a song. After confirmation it removes the song by
         * equality, then saves and redraws. saveList and refreshList take listLock again inside
         * this block, which Java allows because monitors are reentrant.
         */
        @Override
        public void onRemove(final Music music) {
            PopUpFactory.confirm(context, R.string.msg_ask_remove, new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        list.remove(music);
                        saveList();
                        refreshList();
                    }
                }
            });
        }

        /**
         * No fetch happens here; only the options menu is rebuilt.
         */
        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            try {
                getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            try {
                UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_my_playlist);
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case R.id.menu_my_playlist_show_multiple:
                    // Passes a copy of list to the multi-lyrics popup.
                    PopUpFactory.lyricsMultiple(getContext(), new ArrayList<>(list));
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Redraws the copied rows on resume, with the cast and the call wrapped in
            // Utils.safeException.
            Utils.safeException(new Runnable() {
                @Override
                public void run() {
                    ExpandableListViewPlayListMyList adapter = (ExpandableListViewPlayListMyList) listView.getExpandableListAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

}
