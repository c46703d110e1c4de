/*
 * Lists songs that have a play count in History, together with groups of duplicate songs, all held
 * in one static PlayedMusics model that every instance shares. load() rebuilds the model under
 * LOAD_LOCK: the first call goes through a MyAsyncTask, and later calls run on the caller's
 * thread. Each control (weekday toggles, the service spinner, the last-days spinner and the
 * merge-history setting) passes refresh() a runnable that changes PLAYED_MUSICS inside the task's
 * doInBackground. The task's callback then notifies the adapter and updates the empty text.
 */
package com.prirotia.holyrics.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.model.History;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.PlayedMusics;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.modelinterface.ExpandableListViewPlayedMusics;
import com.prirotia.holyrics.modelinterface.SpinnerLastXDays;
import com.prirotia.holyrics.modelinterface.SpinnerService;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.EnumWorship;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayedMusicsFragment extends Fragment implements IFragment {

    /**
     * Serialises load_private between the first load in the task and later direct loads, so two
     * rebuilds of PLAYED_MUSICS never interleave.
     */
    private static final Object LOAD_LOCK = new Object();
    private static final Sets SET_MERGE_HISTORY = Sets.PLAYED_MUSICS_MERGE_HISTORY_DUPLICATE_ITEMS;
    private static boolean FIRST_LOAD = true;
    /**
     * Built once with the setting's value at class load; later changes reach it through
     * setMergeHistory in init.
     */
    private static final PlayedMusics PLAYED_MUSICS = new PlayedMusics(SET_MERGE_HISTORY.is());
    private TextView textViewEmpty;
    private ExpandableListView listView;
    private LinearLayout linearLayoutChecks;
    private Spinner spinnerLastXDays, spinnerService;

    /**
     * Copies the controller's list, keeps the songs whose History.count is above zero, and groups
     * the duplicates among them. Each group is sorted by getTitleToSearch, ignoring case.
     */
    private static void load_private() {
        List<Music> musics = new ArrayList<>(MusicController.INSTANCE.list);
        List<Music> musicsPlayed = new ArrayList<>();
        for (Music music : musics) {
            if (History.count(music) > 0) {
                musicsPlayed.add(music);
            }
        }
        List<Set<Music>> musicsGrouped = MusicUtils.getDuplicatesGrouped(musicsPlayed);
        List<List<Music>> musicsGroupedOrdered = new ArrayList<>();
        for (Set<Music> group : musicsGrouped) {
            ArrayList<Music> list = new ArrayList<>(group);
            Collections.sort(list, (Music o1, Music o2) -> o1.getTitleToSearch().compareToIgnoreCase(o2.getTitleToSearch()));
            musicsGroupedOrdered.add(list);
        }
        // Every played song becomes an item; the duplicate groups are added after them.
        List<List<Music>> items = musicsToItems(musicsPlayed, musicsGroupedOrdered);
        PLAYED_MUSICS.load(items);
    }

    /**
     * Only the first call goes through MyAsyncTask and returns without waiting; every later call
     * blocks until the rebuild has finished.
     */
    public static void load() {
        if (!FIRST_LOAD) {
            synchronized (LOAD_LOCK) {
                load_private();
            }
        } else {
            FIRST_LOAD = false;
            new MyAsyncTask<Void, Void>() {
                @Override
                public Void doInBackground(Void i) throws Exception {
                    synchronized (LOAD_LOCK) {
                        load_private();
                    }
                    return null;
                }

                @Override
                public void callback(Result<Void> result) {

                }

            }.run();
        }
    }

    /**
     * Each song becomes a one-element item in input order. Each duplicate group follows, cut down
     * to songs found in allSongs, and is kept only if two or more remain. Example: songs A, B, C
     * with groups [A,B,D] and [C,E] give [A], [B], [C], [A,B], because [C,E] shrinks to [C] and is
     * dropped. Membership uses a HashSet, so it follows Music's equals and hashCode.
     */
    private static List<List<Music>> musicsToItems(List<Music> allSongs, List<List<Music>> duplicateGroups) {
        Set<Music> allSongsSet = new HashSet<>(allSongs);
        List<List<Music>> groupChildSongs = new ArrayList<>();
        for (Music m : allSongs) {
            groupChildSongs.add(ArrayUtils.list(m));
        }
        for (List<Music> g : duplicateGroups) {
            List<Music> h = new ArrayList<>(g);
            ArrayUtils.removeIf(h, m -> !allSongsSet.contains(m));
            if (h.size() >= 2) {
                groupChildSongs.add(h);
            }
        }
        return groupChildSongs;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_played_musics, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListViewPlayedMusics);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        spinnerLastXDays = (Spinner) view.findViewById(R.id.fragmentPlayedMusicsLastXDays);
        spinnerService = (Spinner) view.findViewById(R.id.fragmentPlayedMusicsService);
        linearLayoutChecks = (LinearLayout) view.findViewById(R.id.linearLayoutChecks);
        init(view);
        return view;
    }

    /**
     * The id names an included layout, and the toggle inside it is found by R.id.toggle_button;
     * the label is the first letter of the day's name.
     */
    private void setupCheckedTextViewDays(View v, int id, EnumWorship.EnumWorshipDays day) {
        ToggleButton ctv = ((LinearLayout) v.findViewById(id)).findViewById(R.id.toggle_button);
        ctv.setOnClickListener(checkedTextViewClick(day));
        ctv.setText(String.valueOf(day.name.charAt(0)));
    }

    /**
     * ToggleButton replaces its text with the on or off label when toggled, so the day letter is
     * set again after the background and text colour are updated. The day filter then changes in
     * the background through refresh.
     */
    private View.OnClickListener checkedTextViewClick(final EnumWorship.EnumWorshipDays day) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton b = (ToggleButton) v;
                b.setBackgroundResource(b.isChecked() ?
                        MainActivity.DARK_THEME ? R.drawable.bg_circle_selected_color_item_dark : R.drawable.bg_circle_selected_color_item_default :
                        R.drawable.bg_circle_unselected);
                b.setTextColor(UtilsUI.getColor(getContext(), b.isChecked() ? com.google.android.material.R.attr.colorPrimary : R.attr.colorTextIcons));
                b.setText(String.valueOf(day.name.charAt(0)));
                refresh(() -> PLAYED_MUSICS.filter(day, b.isChecked()));
            }
        };
    }

    private void init(View view) {
        UtilsUI.setupCloseKeyboard(view.findViewById(R.id.fragmentPlayedMusicsLayoutMain), getActivity());
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDaySun, EnumWorship.EnumWorshipDays.SUN);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDayMon, EnumWorship.EnumWorshipDays.MON);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDayTue, EnumWorship.EnumWorshipDays.TUE);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDayWed, EnumWorship.EnumWorshipDays.WED);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDayThu, EnumWorship.EnumWorshipDays.THU);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDayFri, EnumWorship.EnumWorshipDays.FRI);
        setupCheckedTextViewDays(view, R.id.fragmentPlayedMusicsDaySat, EnumWorship.EnumWorshipDays.SAT);

        // With no services from WorshipController.getAll(true), the service spinner is hidden and
        // no listener is attached.
        if (WorshipController.getAll(true).isEmpty()) {
            spinnerService.setVisibility(View.GONE);
        } else {
            spinnerService.getBackground().setColorFilter(UtilsUI.getColor(getContext(), R.attr.colorTextIcons), PorterDuff.Mode.SRC_ATOP);
            SpinnerService adapter = new SpinnerService(getContext());
            spinnerService.setAdapter(adapter);
            spinnerService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < 0) {
                        return;
                    }
                    Worship w = adapter.getItem(position);
                    // A null item is the default entry: it shows the weekday toggles and filters
                    // with an empty list. A real service hides the toggles and filters to that
                    // single service.
                    boolean isDefault = w == null;
                    linearLayoutChecks.setVisibility(isDefault ? View.VISIBLE : View.GONE);
                    List<Worship> list = w == null ? new ArrayList<>() : ArrayUtils.list(w);
                    refresh(() -> PLAYED_MUSICS.filter(list));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        SpinnerLastXDays adapter = new SpinnerLastXDays(getContext());
        spinnerLastXDays.getBackground().setColorFilter(UtilsUI.getColor(getContext(), R.attr.colorTextIcons), PorterDuff.Mode.SRC_ATOP);
        spinnerLastXDays.setAdapter(adapter);
        // Preselects the fifth entry, and this is set before the listener is attached.
        spinnerLastXDays.setSelection(4);
        spinnerLastXDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) {
                    return;
                }
                refresh(() -> PLAYED_MUSICS.setStart(adapter.getItem(position).getStart()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter reads the shared PLAYED_MUSICS directly, so refresh only has to notify it
        // after the model changes.
        listView.setAdapter(new ExpandableListViewPlayedMusics(getContext(), PLAYED_MUSICS));
        // A change to the merge setting reapplies its value to the model, passing 2000 to runPopup
        // instead of the usual 80.
        SET_MERGE_HISTORY.onchange(set -> refresh(2000, () -> PLAYED_MUSICS.setMergeHistory(set.is())));
        refresh(null);
    }

    /**
     * Runs the optional runnable in doInBackground, then in the callback notifies the adapter and
     * shows the empty text when the list has no rows. The delay value is passed on to runPopup.
     */
    private synchronized void refresh(int delay, Runnable runnable) {
        new MyAsyncTask<Void, Void>() {
            @Override
            public Void doInBackground(Void i) throws Exception {
                if (runnable != null) {
                    runnable.run();
                }
                return null;
            }

            @Override
            public void callback(Result<Void> result) {
                ((ExpandableListViewPlayedMusics) listView.getExpandableListAdapter()).notifyDataSetChanged();
                listView.invalidate();
                textViewEmpty.setVisibility(listView.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }.runPopup(getContext(), delay, null);
    }

    private synchronized void refresh(Runnable runnable) {
        refresh(80, runnable);
    }

    @Override
    public boolean onBackPressed() {
        // Collapses every expanded group and returns whether any group was open.
        boolean c = false;
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                listView.collapseGroup(i);
                c = true;
            }
        }
        return c;
    }

    @Override
    public void updateFragment() {
        ((ExpandableListViewPlayedMusics) listView.getExpandableListAdapter()).notifyDataSetChanged();
        textViewEmpty.setVisibility(listView.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_played_musics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_played_musics_settings) {
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a settings list with one boolean item for the merge-history setting, labelled by two
     * joined strings, and opens it in an OK popup.
     */
    private void openSettings() {
        ArrayList items = new ArrayList<>();
        String msgItem1 = getString(R.string.msg_merge_history) + " (" + getString(R.string.msg_duplicate_items) + ")";
        SET_MERGE_HISTORY.toEditItemBool(msgItem1).add(items);
        PopupSettings.openOK(getContext(), items, null);
    }

}
