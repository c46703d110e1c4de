/*
 * Shows a three-tab pager of audio, video and image lists whose contents come from a remote media
 * request, each tab able to search, drill into folders and act on an entry. MediasFragment builds
 * the pager, and each tab is a singleton HItemFragment subclass that owns its item list, request
 * name and requested flag. Data flows from refresh() through the response callback into the tab's
 * list under listLock, then through search() into updateListAdapter(), which rebuilds the
 * ListView. The static CONTEXT and mViewPager are set in MediasFragment.onCreateView and are used
 * by every tab afterwards.
 */
package com.prirotia.holyrics.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.HItem;
import com.prirotia.holyrics.model.pojo.StringFilter;
import com.prirotia.holyrics.modelinterface.ListViewHItem;
import com.prirotia.holyrics.util.EnumHItemType;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediasFragment extends Fragment implements IFragment {

    /**
     * Shared by all three tab fragments for adapters, popups, toasts and requests; it is only
     * assigned in onCreateView, so tabs rely on this fragment having been created first.
     */
    private static Context CONTEXT;
    private static ViewPager mViewPager;
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(null);
        // Must be stored before the pager is attached, because the tab fragments read CONTEXT when
        // they build their views.
        CONTEXT = inflater.getContext();
        View rootView = inflater.inflate(R.layout.fragment_medias, container, false);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = rootView.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        return rootView;
    }

    /**
     * The section is passed through Utils.range with bounds 0 and 2, matching the three pages
     * returned by getCount, and the page change is animated.
     */
    public void setSection(int section) {
        mViewPager.setCurrentItem(Utils.range(section, 0, 2), true);
    }
    
    @Override
    public boolean onBackPressed() {
        // Delegates back handling to the visible tab; any failure in the lookup or cast, such as a
        // detached pager, reports the key as not handled.
        try {
            HItemFragment fragment = (HItemFragment) ((SectionsPagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem());
            return fragment.onBackPressed();
        } catch (Exception ex) {
            return false;
        }
    }
    
    @Override
    public void updateFragment() {
        // Empty
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions outside 0 to 2 return null, and each valid position always returns the same
         * singleton tab, so repeated calls do not create new fragments.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return AudioFragment.getInstance();
                case 1:
                    return VideoFragment.getInstance();
                case 2:
                    return ImageFragment.getInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem: 0 audio, 1 video, 2 image.
            switch (position) {
                case 0:
                    return getString(R.string.word_audio);
                case 1:
                    return getString(R.string.word_video);
                case 2:
                    return getString(R.string.word_image);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Base for one media tab: subclasses supply the type string, the request name, the backing
     * list and a requested flag, while this class handles the views, searching, folder navigation
     * and loading from the server.
     */
    public static abstract class HItemFragment extends Fragment implements ListViewHItem.ListViewHItemListener {

        private ListView listView;
        private ImageButton imageButtonSearch;
        private ImageButton buttonClearFilter;
        private TextView textViewFilter;
        private TextView textViewNoItemFound;
        private TextView textViewEmpty;
        private EditText editTextSearch;
        private LinearLayout linearLayoutFilter;
        private LinearLayout linearLayoutSearch;
        private SwipeRefreshLayout swipeRefresh;

        /**
         * Guards the subclass list, which is rewritten by the network response and by expand()
         * while a background search may be filtering it.
         */
        private final Object listLock = new Object();

        /**
         * Current folder inside the media tree, with path separators stored as ';'; it is sent
         * with each request and shown by the prefix item.
         */
        private String prefix = "";

        /**
         * Must return "AUDIO", "VIDEO" or "IMAGE"; the value selects the item type, the action in
         * action() and the key names in the request and response packs.
         */
        public abstract String getType();
        
        public abstract String getRequestName();

        public abstract List<HItem> getList();
        
        /**
         * Any type string other than the three known ones falls back to AUDIO.
         */
        public EnumHItemType getHItemType() {
            switch (getType()) {
                case "AUDIO":
                    return EnumHItemType.AUDIO;
                case "VIDEO":
                    return EnumHItemType.VIDEO;
                case "IMAGE":
                    return EnumHItemType.IMAGE;
                default:
                    return EnumHItemType.AUDIO;
            }
        }
        
        /**
         * Backs the lazy first load in setMenuVisibility so each tab requests its list only once
         * on its own.
         */
        public abstract boolean isRequested();

        public abstract void setRequested(boolean value);

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_hitem, container, false);
            listView = rootView.findViewById(R.id.listViewHItem);
            imageButtonSearch = rootView.findViewById(R.id.fragmentHItemImageButtonSearch);
            buttonClearFilter = rootView.findViewById(R.id.buttonClearFilter);
            textViewFilter = rootView.findViewById(R.id.textViewFilter);
            textViewNoItemFound = rootView.findViewById(R.id.textViewNoItemFound);
            textViewEmpty = rootView.findViewById(R.id.textViewEmpty);
            linearLayoutSearch = rootView.findViewById(R.id.linearLayoutSearch);
            linearLayoutFilter = rootView.findViewById(R.id.linearLayoutFilter);
            editTextSearch = rootView.findViewById(R.id.fragmentHItemEditTextSearch);
            swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
            // The views must all be bound before this call, because search() reads the edit box
            // and updates the list, filter and empty views; with a fresh edit box it shows the
            // whole list or the empty state.
            search();
            UtilsUI.setupCloseKeyboard(rootView.findViewById(R.id.fragmentHItemLayoutMain), getActivity());
            init();
            return rootView;
        }

        /**
         * Sets the starting visibility from the current list and wires the search, clear-filter,
         * refresh and scroll listeners.
         */
        private void init() {
            textViewEmpty.setVisibility(getList().isEmpty() ? View.VISIBLE : View.GONE);
            linearLayoutSearch.setVisibility(getList().isEmpty() ? View.GONE : View.VISIBLE);
            imageButtonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    search();
                    Utils.closeKeyboard(getActivity());
                }
            });
            editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any of these keyboard action keys runs the search; other actions return
                    // false so the default handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {
                        search();
                        Utils.closeKeyboard(getActivity());
                        return true;
                    }
                    return false;
                }
            });
            buttonClearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty value shows the whole list unfiltered and hides the filter bar.
                    search("");
                }
            });
            UtilsUI.setupSwipeRefresh(getContext(), swipeRefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads with a toast; the spinner is turned off as soon as refresh() returns
                    // rather than being tied to the reply.
                    refresh();
                    swipeRefresh.setRefreshing(false);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int visibleItem, int visibleItems, int totalItems) {
                    // The first visible child's top and the row height estimate the scrolled
                    // distance: first row 0 with top -4 gives 4, so refresh stays enabled; first
                    // visible row 1 with height 60 and top -20 gives 20 + 60 = 80, so it is
                    // disabled. An empty list always allows refresh.
                    if (listView.getChildCount() > 0) {
                        View item = listView.getChildAt(0);
                        // allow swipe refresh only while the list is scrolled near its top
                        if (-item.getTop() + (listView.getFirstVisiblePosition() * item.getHeight()) < 10) {
                            swipeRefresh.setEnabled(true);
                        } else {
                            swipeRefresh.setEnabled(false);
                        }
                    } else {
                        swipeRefresh.setEnabled(true);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Empty
                }
            });
        }

        /**
         * Uses the trimmed text of the edit box as the filter.
         */
        private void search() {
            String text = editTextSearch.getText().toString().trim();
            search(text);
        }

        /**
         * An empty list always goes to the empty state, whatever the value; a blank value shows
         * the full list on the calling thread with no popup; other values are filtered in the
         * background while a waiting popup is shown.
         */
        private void search(final String value) {
            if (getList().isEmpty()) {
                emptyList();
            } else if (value.trim().isEmpty()) {
                updateListAdapter("", getList(), null);
            } else {
                final StringFilter filter = new StringFilter()
                        .setSearch(value);
                // The back key is ignored while the popup is open, so it stays up until
                // updateListAdapter dismisses it.
                final PopUpWaiting p = new PopUpWaiting(CONTEXT, CONTEXT.getString(R.string.word_searching)) {
                    @Override
                    public void onKeyCodeBackPressed() {
                        // Empty
                    }
                };
                p.show();
                new AsyncTask<Void, Void, List<HItem>>() {
                    @Override
                    protected List<HItem> doInBackground(Void... params) {
                        // Filtering holds the list lock so a network response cannot clear or
                        // refill the list halfway through.
                        synchronized (listLock) {
                            return HItemUtils.filter(getList(), filter);
                        }
                    }

                    @Override
                    protected void onPostExecute(List<HItem> result) {
                        super.onPostExecute(result);
                        // Runs on the UI thread; passing the popup lets updateListAdapter dismiss
                        // it after the new adapter is set.
                        updateListAdapter(value, result, p);
                    }
                }.execute();
            }
        }
        
        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String value) {
            // Null is stored as an empty string, so getPrefix never returns null and the isEmpty
            // checks elsewhere are safe to call.
            prefix = value == null ? "" : value;
        }
        
        /**
         * Shows the empty message, installs an adapter over a new empty list and hides the filter
         * bar, search bar and no-result message.
         */
        private void emptyList() {
            textViewEmpty.setVisibility(View.VISIBLE);
            listView.setAdapter(new ListViewHItem(CONTEXT, new ArrayList<HItem>(), getHItemType(), this, ""));
            listView.invalidate();
            linearLayoutFilter.setVisibility(View.GONE);
            linearLayoutSearch.setVisibility(View.GONE);
            textViewNoItemFound.setVisibility(View.GONE);
            textViewFilter.setText("");
            invalidateAll();
        }

        /**
         * The filter label is updated to the applied search; the filter bar shows only for a
         * non-empty search, and the no-result message only for an empty result.
         */
        private synchronized void updateListAdapter(String search, List<HItem> result, final PopUpWaiting p) {
            String s = textViewFilter.getText().toString().trim();
            textViewFilter.setText(search);
            textViewEmpty.setVisibility(View.GONE);
            linearLayoutFilter.setVisibility(search.isEmpty() ? View.GONE : View.VISIBLE);
            linearLayoutSearch.setVisibility(View.VISIBLE);
            textViewNoItemFound.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);

            // s holds the filter that was shown before this call; when it matches what is still
            // typed in the box, the box is cleared, so a filter that has been applied does not
            // linger as typed text when it is shown again.
            if (!s.isEmpty() && s.equals(editTextSearch.getText().toString().trim())) {
                editTextSearch.setText("");
            }

            listView.setAdapter(new ListViewHItem(CONTEXT, result, getHItemType(), this, search));
            invalidateAll();

            if (p != null) {
                p.dismiss();
            }

            //to refresh view
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Utils.sleep(100);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // About 100 ms after the update, the filter label's layout params are reset,
                    // first to wrap content and then to a centered weight of 1, which forces a new
                    // layout pass of the label after the adapter change.
                    textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textViewFilter.invalidate();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.gravity = Gravity.CENTER;
                    textViewFilter.setLayoutParams(params);
                    invalidateAll();
                }
            }.execute();
        }

        /**
         * Invalidates each view whose contents or visibility the search path changes.
         */
        public void invalidateAll() {
            listView.invalidate();
            textViewFilter.invalidate();
            linearLayoutFilter.invalidate();
            linearLayoutSearch.invalidate();
            swipeRefresh.invalidate();            
        }

        /**
         * Back first clears an active filter, seen through the filter bar being visible, and is
         * consumed; otherwise it is left to the caller.
         */
        public boolean onBackPressed() {
            boolean handled = false;
            try {
                if (linearLayoutFilter.getVisibility() == View.VISIBLE) {
                    search("");
                    handled = true;
                }
            } catch (Exception ex) {
                // Continue
            }
            return handled;
        }
    
        /**
         * Runs the currently applied filter again over the list, for example after the list has
         * changed.
         */
        public void updateFragment() {
            try {
                search(textViewFilter.getText().toString());
            } catch (Exception ex) {
                // Continue
            }
        }

        /**
         * AUDIO and VIDEO items are both sent to the media player action with the navigation view,
         * IMAGE items to the image action, and other types do nothing; any exception, such as no
         * attached activity, is swallowed.
         */
        @Override
        public void action(HItem item) {
            try {
                switch (getType()) {
                    case "AUDIO":
                        HItemUtils.actionMediaPlayer(
                            CONTEXT,
                            true,
                            item.path,
                            (NavigationView) getActivity().findViewById(R.id.nav_view)
                        );
                        break;
                        
                    case "VIDEO":
                        HItemUtils.actionMediaPlayer(
                            CONTEXT,
                            true,
                            item.path,
                            (NavigationView) getActivity().findViewById(R.id.nav_view)
                        );
                        break;
                        
                    case "IMAGE":
                        HItemUtils.actionImage(CONTEXT, item.path);
                        break;
                }
            } catch (Exception ex) {
                // continue
            }
        }

        @Override
        public void expand(HItem item) {
            // the prefix stores path separators as ';'
            try {
                // A prefix item moves up one level: path "Music;Live" becomes prefix "Music", and
                // a path with no ';' returns to the root.
                if (item.isPrefixItem()) {
                    int index = item.path.lastIndexOf(';');
                    if (index >= 0) {
                        setPrefix(item.path.substring(0, index));
                    } else {
                        setPrefix("");
                    }
                } else {
                    // Other items open a folder named by the item's name, with both slash kinds
                    // turned into ';', so "Music/Live" becomes "Music;Live".
                    setPrefix(item.name.replace('\\', ';').replace('/', ';'));
                }
            } catch (Exception ex) {
                setPrefix("");
            } finally {
                // Until the reply arrives the list holds only the prefix item, and search("")
                // shows it at once.
                synchronized (listLock) {
                    try {
                        getList().clear();
                        getList().add(getPrefixHItem());
                        search("");
                    } catch (Exception ex) {
                        // continue
                    }
                }

                // Requests the new folder's contents without the "updated" toast.
                refresh(false);
            }
        }
        
        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            // Loads the tab's list the first time it becomes visible; later visits reuse the list
            // until a manual refresh or folder change.
            if (visible) {
                // load the list the first time the tab becomes visible
                if (!isRequested()) {
                    setRequested(true);
                    refresh();
                }
            }
        }
        
        /**
         * Reloads and shows the "updated" toast.
         */
        private void refresh() { refresh(true); }

        /**
         * Builds the request callbacks and sends them with WebServiceUtils.sendPackMedia; the
         * response rebuilds the list and reapplies the current filter.
         */
        private void refresh(final boolean notification) {
            SendParam send = new SendParam() {
                @Override
                public Context getContext() {
                    return CONTEXT;
                }

                @Override
                public WebServiceUtils.EnumPasswordType getPasswordType() {
                    return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
                }

                @Override
                public void repeat() {
                    // Repeats the same request with the same notification flag.
                    refresh(notification);
                }

                @Override
                public void response(Pack pack) {
                    // The list is cleared and refilled under the lock so a background search never
                    // sees a half-built list; at a non-root prefix the prefix item always comes
                    // first.
                    synchronized (listLock) {
                        List<HItem> list = getList();
                        list.clear();
                        try {
                            String prefix = getPrefix();
                            if (!prefix.isEmpty()) {
                                list.add(getPrefixHItem());
                            }
                            // Each field arrives as one newline-separated string under a key built
                            // from the type, such as "AUDIO-paths"; items are built only if the
                            // paths string is not blank.
                            String values = pack.getString(getType() + "-paths", "");
                            if (!values.trim().isEmpty()) {
                                String[] paths = values.split("\n");
                                String[] names = pack.getString(getType() + "-names", "").split("\n");
                                String[] names_normalized = pack.getString(getType() + "-names_normalized", "").split("\n");
                                String[] isDir = pack.getString(getType() + "-isdir", "").split("\n");
                                String[] images = pack.getString(getType() + "-images", "").split("\n");
                                // The five field arrays can differ in length, so after sorting the
                                // shortest length is used as the loop limit; with 3 paths but 2
                                // names, only 2 items are built and no index goes past an array
                                // end.
                                int[] length = new int[5];
                                length[0] = names.length;
                                length[1] = names_normalized.length;
                                length[2] = paths.length;
                                length[3] = isDir.length;
                                length[4] = images.length;
                                Arrays.sort(length);
                                for (int i = 0, limit = length[0]; i < limit; i++) {
                                    if (!prefix.isEmpty()) {
                                        // Inside a folder the normalized name is passed through
                                        // FileUtils.extractName before the item is built.
                                        names_normalized[i] = FileUtils.extractName(names_normalized[i]);
                                    }
                                    list.add(new HItem(getHItemType(), names[i], names_normalized[i], paths[i], Boolean.parseBoolean(isDir[i]), images[i]));
                                }
                            }
                        } catch (Exception ex) {
                            // continue
                        }
                    }
                    // The toast is posted to the UI thread, since the response may arrive on
                    // another thread.
                    if (notification) {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CONTEXT, R.string.word_updated, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Reapplies the filter shown in the label, so the filter stays in place after
                    // a reload.
                    search(textViewFilter.getText().toString());
                }

                @Override
                public void error(String value) {
                    // Empty
                }

                @Override
                public Pack getPack() {
                    // Sends the tab's request name plus the current prefix under a key such as
                    // "VIDEO-prefix".
                    return Pack.create()
                            .put("request", getRequestName())
                            .put(getType() + "-prefix", getPrefix());
                }

                @Override
                public int getTimeOut() {
                    // Value returned to the request code as its timeout.
                    return 4000;
                }
            };
            WebServiceUtils.sendPackMedia(send);
        }

        /**
         * Builds the "go up" entry for the current prefix, marked as a directory so expand()
         * handles it.
         */
        private HItem getPrefixHItem() {
            String path = getPrefix();
            // The display name shows the prefix with '\' separators, e.g. "Music;Live" becomes
            // "...\Music\Live", while the path keeps the ';' form that expand() splits on.
            return new HItem(
                    getHItemType(),
                    ("...\\" + path.replace(';', '\\')),
                    ("...\\" + path.replace(';', '\\')),
                    path, // separators stored as ';'
                    true,
                    "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAABe0lEQVR42u3Xu0oDQRTG8cR4qSVLsqLRSm20thB9DdHKQkElVQTB24soREG84AsIPoZFSBVLDWiCVmri5T/wCWG1yCYys8Ie+EFImo+ZM2cmiURcccX1o1JIw9Nnp9WLEaxgDTl952xlTJh11PCEZa2W9UrCRx51fOINh5hwESiDAu7xoTCXCmO9j8zKbKOCdzzjHJPotx1mEFsooYlHXGDaRTP7CnOjLariBLPqKasNnNE2lRTmDseYt90zKa1MQT3TVCMfKUyPi6GXVwjTwK+4woJ+G+6QmVUDnQ69uo62mTUPOMMedrqwiNEwgdK6DmoK8teuteX/N1A7W7bbhaWwW9ZOU+e6aGovbFMHj/1m4NgXMWf72LcOxqxORxkNDcaiprSTUN9Xx76mdUMrZab1jO2ro7WGFKrccrmeYsrlS9HX9t0Gnh/mLdTnKlRWjV4NPNDGXT30k9q+4BP2wNUT9rfh+aLp7kXhb9AqNjDmsrkj+UcxrrgiV18nUJfgXZdbYgAAAABJRU5ErkJggg=="
            );
        }
    }

    /**
     * Audio tab: supplies the "AUDIO" type, the "audioList" request and its own list and flag.
     */
    public static class AudioFragment extends HItemFragment {

        private final List<HItem> list = new ArrayList<>();

        @Override
        public String getType() {
            return "AUDIO";
        }
        
        @Override
        public String getRequestName() {
            return "audioList";
        }
        
        @Override
        public List<HItem> getList() {
            return list;
        }

        /**
         * Volatile so a value set on the UI thread is seen by other threads that read it.
         */
        private volatile boolean requested;

        @Override
        public boolean isRequested() {
            return requested;
        }

        @Override
        public void setRequested(boolean value) {
            requested = value;
        }
        
        private static AudioFragment INSTANCE;

        /**
         * Lazily creates one shared instance, so the pager and this class always refer to the same
         * fragment and list.
         */
        public static synchronized AudioFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new AudioFragment();
            }
            return INSTANCE;
        }
    }

    /**
     * Video tab: same pattern as the audio tab, with the "VIDEO" type and the "videoList" request.
     */
    public static class VideoFragment extends HItemFragment {

        private final List<HItem> list = new ArrayList<>();

        @Override
        public String getType() {
            return "VIDEO";
        }
        
        @Override
        public String getRequestName() {
            return "videoList";
        }
        
        @Override
        public List<HItem> getList() {
            return list;
        }

        private volatile boolean requested;

        @Override
        public boolean isRequested() {
            return requested;
        }

        @Override
        public void setRequested(boolean value) {
            requested = value;
        }
        
        private static VideoFragment INSTANCE;

        public static synchronized VideoFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new VideoFragment();
            }
            return INSTANCE;
        }
    }

    /**
     * Image tab: same pattern, with the "IMAGE" type and the "imageList" request; its items open
     * through the image action.
     */
    public static class ImageFragment extends HItemFragment {

        private final List<HItem> list = new ArrayList<>();

        @Override
        public String getType() {
            return "IMAGE";
        }
        
        @Override
        public String getRequestName() {
            return "imageList";
        }
                
        @Override
        public List<HItem> getList() {
            return list;
        }

        private volatile boolean requested;

        @Override
        public boolean isRequested() {
            return requested;
        }

        @Override
        public void setRequested(boolean value) {
            requested = value;
        }
        
        private static ImageFragment INSTANCE;

        public static synchronized ImageFragment getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new ImageFragment();
            }
            return INSTANCE;
        }
    }
}
