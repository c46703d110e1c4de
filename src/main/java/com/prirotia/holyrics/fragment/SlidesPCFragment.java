/*
 * Lists the slides received from the PC, with folder navigation and a text search over titles
 * and/or text. refresh fetches the slides through UpdateSlidesByThePC, replaces the shared list,
 * and calls updateFragment, which reruns the active search or clears the filter. clearFilter
 * filters on the UI thread with an empty search. search(value) sets up the SlidesFilter from the
 * checkboxes, then filters and sorts a copy of the list in an AsyncTask before installing the
 * adapter. createAdapter adds folder and back entries, and expanding or collapsing them moves the
 * folder filter up or down.
 */
package com.prirotia.holyrics.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.pojo.SlidesFilter;
import com.prirotia.holyrics.modelinterface.ExpandableListViewSlides;
import com.prirotia.holyrics.util.FolderItemUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.UpdateSlidesByThePC;
import com.prirotia.pojo.IFolderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlidesPCFragment extends Fragment implements IFragment {

    private ExpandableListView listView;
    private ImageButton imageButtonSearch;
    private ImageButton buttonClearFilter;
    private TextView textViewFilter;
    private TextView textViewEmptyList;
    private TextView textViewEmpty;
    private LinearLayout linearLayoutSearch;
    private LinearLayout linearLayoutChecks;
    private LinearLayout linearLayoutFilter;
    private EditText editTextSearch;
    private CheckBox chkbxTitle;
    private CheckBox chkbxText;
    private SlidesFilter filter;
    /**
     * Final and replaced in place by the refresh callback; init, clearFilter, updateFragment and
     * the search snapshot all read it.
     */
    private final List<Slides> slides = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slides, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListViewSlides);
        imageButtonSearch = (ImageButton) view.findViewById(R.id.fragmentSlidesImageButtonSearch);
        buttonClearFilter = (ImageButton) view.findViewById(R.id.buttonClearFilter);
        textViewFilter = (TextView) view.findViewById(R.id.textViewFilter);
        textViewEmptyList = (TextView) view.findViewById(R.id.textViewEmptyList);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        linearLayoutSearch = (LinearLayout) view.findViewById(R.id.linearLayoutSearch);
        linearLayoutChecks = (LinearLayout) view.findViewById(R.id.linearLayoutChecks);
        linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
        editTextSearch = (EditText) view.findViewById(R.id.fragmentSlidesEditTextSearch);
        chkbxTitle = (CheckBox) view.findViewById(R.id.fragmentSlidesCheckBoxTitle);
        chkbxText = (CheckBox) view.findViewById(R.id.fragmentSlidesCheckBoxText);
        filter = new SlidesFilter();
        // The filter and every view must already be assigned here, because clearFilter reads the
        // checkboxes and replaces the list adapter.
        clearFilter();
        UtilsUI.setupCloseKeyboard(view.findViewById(R.id.fragmentSlidesLayoutMain), getActivity());
        init();
        return view;
    }

    private void init() {
        // The list is a field, so when the view is rebuilt it may already hold slides from an
        // earlier refresh; init also starts a new refresh at its end.
        textViewEmpty.setVisibility(slides.isEmpty() ? View.VISIBLE : View.GONE);
        linearLayoutSearch.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
        linearLayoutChecks.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
        imageButtonSearch.setOnClickListener((View v) -> {
            search();
            Utils.closeKeyboard(getActivity());
        });
        // Go, Send, Next and Done all run the search and return true to consume the action; other
        // actions pass through.
        editTextSearch.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    search();
                    Utils.closeKeyboard(getActivity());
                    return true;
                default:
                    return false;
            }
        });
        buttonClearFilter.setOnClickListener((View v) -> {
            clearFilter();
        });
        // Changing a checkbox reruns the search only while a filter label is showing, so the new
        // title/text choice applies to the current search.
        for (CheckBox chkbx : Arrays.asList(chkbxTitle, chkbxText)) {
            chkbx.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!textViewFilter.getText().toString().isEmpty()) {
                    search(textViewFilter.getText().toString());
                }
            });
        }
        // One handler serves both expanding and collapsing a group. A back entry moves the folder
        // filter up one level and reruns the search with the text box contents, which clears the
        // filter if the box is blank. A folder entry adds its title to the folder filter and
        // clears the search. Ordinary slides do nothing here.
        Consumer<Integer> expandCollapseListener = (position) -> {
            try {
                ExpandableListViewSlides expendableListView = (ExpandableListViewSlides) listView.getExpandableListAdapter();
                Slides item = expendableListView.getItem(position);
                if (FolderItemUtils.isBackItem(item)) {
                    filter.getFolderFilter().folderAbove();
                    search();
                    return;
                }
                if (FolderItemUtils.isFolderItem(item)) {
                    filter.getFolderFilter().addFolder(item.getTitle());
                    clearFilter();
                }
            } catch (Exception ex) {

            }
        };
        listView.setOnGroupExpandListener(groupPosition -> expandCollapseListener.accept(groupPosition));
        listView.setOnGroupCollapseListener(groupPosition -> expandCollapseListener.accept(groupPosition));
        refresh();
    }

    /**
     * Rebuilds the list with an empty search on the UI thread and hides the filter row. The search
     * box is cleared only when it still holds the same text as the filter being removed, so text
     * typed but not yet searched stays.
     */
    private void clearFilter() {
        setupFilter("");
        List<Slides> slidesTemp = filter.filterSlides(slides);
        Collections.sort(slidesTemp, createSort());
        listView.setAdapter(createAdapter(slidesTemp, ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(View.GONE);
        String currentFilter = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewEmptyList.setVisibility(View.GONE);
        if (!currentFilter.isEmpty() && currentFilter.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
        }
    }

    /**
     * Built from the filter's state when called. If filter.isEmpty() is true, slides are ordered
     * by getTitleToSearch ignoring case. Otherwise they are ordered by folder first, ignoring
     * case, and then by title, so a slide in folder "a" comes before one in folder "B".
     */
    private Comparator<? super Slides> createSort() {
        Comparator<Slides> sortByTitle = (Slides s1, Slides s2) -> (s1).getTitleToSearch().compareToIgnoreCase((s2).getTitleToSearch());
        if (filter.isEmpty()) {
            return sortByTitle;
        }
        return (Slides s1, Slides s2) -> {
            int result = s1.getFolder().compareToIgnoreCase(s2.getFolder());
            if (result != 0) {
                return result;
            }
            return sortByTitle.compare(s1, s2);
        };
    }

    private ExpandableListViewSlides createAdapter(List<Slides> slides, String filterText) {
        // Works on a copy, so the list passed in is not changed by the entries inserted below.
        List<Slides> list = new ArrayList<>(slides);
        if (filter.isEmpty()) {
            String currentFolder = filter.getFolderFilter().getFolder();
            List<String> allFolders = FolderItemUtils.getAllFoldersSlides();
            List<Slides> lstMenuFolder = new ArrayList<>();
            // Only when filter.isEmpty() is true are entries for the subfolders of the current
            // folder placed at the top, in the order filterOnlySubfolder returns them.
            for (String folder : IFolderItem.filterOnlySubfolder(allFolders, currentFolder)) {
                lstMenuFolder.add(FolderItemUtils.createFolderItemSlides(folder));
            }
            if (!lstMenuFolder.isEmpty()) {
                list.addAll(0, lstMenuFolder);
            }
        }
        if (!filter.getFolderFilter().isEmpty()) {
            // Inserted at index 0 after the folder entries, so the final order is back entry,
            // folders, then slides.
            list.add(0, FolderItemUtils.createFolderItemBackSlides());
        }
        return new ExpandableListViewSlides(getContext(), list, filterText, filter);
    }

    private void search() {
        search(editTextSearch.getText().toString().trim());
    }

    private void search(String value) {
        // Only spaces are removed for this test; a blank value goes to clearFilter instead of a
        // background search.
        if (value.replace(" ", "").isEmpty()) {
            clearFilter();
            return;
        }
        setupFilter(value);
        // Back presses are ignored so the popup stays up until the results are installed.
        PopUpWaiting popUpWaiting = new PopUpWaiting(getContext(), getContext().getString(R.string.word_searching)) {
            @Override
            public void onKeyCodeBackPressed() {

            }
        };
        popUpWaiting.show();
        // The copy and the comparator are made on the UI thread before the task starts, so a
        // refresh that refills the list during the search does not affect this run.
        List<Slides> slidesSnapshot = new ArrayList<>(slides);
        Comparator<? super Slides> sort = createSort();
        new AsyncTask<Void, Void, List<Slides>>() {
            @Override
            protected List<Slides> doInBackground(Void... voids) {
                // Filtering and sorting read a copy of the slides list on a background thread. The
                // adapter is built later, on the UI thread.
                List<Slides> slidesTemp = filter.filterSlides(slidesSnapshot);
                Collections.sort(slidesTemp, sort);
                return slidesTemp;
            }

            @Override
            protected void onPostExecute(List<Slides> list) {
                super.onPostExecute(list);
                updateListAdapter(value, list);
                popUpWaiting.dismiss();
                // After a wait of Utils.sleep(100), the label's layout params are set to wrap
                // content and then to zero width with weight 1, centred, which makes it measure
                // again once the filter row is shown.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Utils.sleep(100);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textViewFilter.invalidate();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        params.gravity = Gravity.CENTER;
                        textViewFilter.setLayoutParams(params);
                        textViewFilter.invalidate();
                        linearLayoutFilter.invalidate();
                    }

                }.execute();
            }

        }.execute();
    }

    private void updateListAdapter(String value, List<Slides> slidesTemp) {
        textViewFilter.setText(value);
        linearLayoutFilter.setVisibility(View.GONE);
        // Ends with the filter row visible whatever its state was before.
        linearLayoutFilter.setVisibility(View.VISIBLE);
        textViewEmptyList.setVisibility(slidesTemp.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter gets the search text as well as the results.
        listView.setAdapter(createAdapter(slidesTemp, value));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    /**
     * Collapses every expanded group and returns true if any was collapsed, so the caller treats
     * back as handled. Each collapse also fires the group-collapse listener set in init.
     */
    @Override
    public boolean onBackPressed() {
        boolean back = false;
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                listView.collapseGroup(i);
                back = true;
            }
        }
        return back;
    }

    /**
     * Updates the empty state, then reruns the search shown in the filter label when there is one
     * and the list has slides; otherwise it clears the filter. Exceptions thrown here are dropped.
     */
    @Override
    public void updateFragment() {
        try {
            textViewEmpty.setVisibility(slides.isEmpty() ? View.VISIBLE : View.GONE);
            linearLayoutSearch.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
            linearLayoutChecks.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
            String filterText = textViewFilter.getText().toString();
            if (!filterText.isEmpty() && !slides.isEmpty()) {
                search(filterText);
            } else {
                clearFilter();
            }
        } catch (Exception ex) {

        }
    }

    private void setupFilter(String value) {
        // Holds the filter's monitor while the builder chain sets it to match the title and text
        // checkboxes, always includes folders, and applies the search value.
        synchronized (filter) {
            filter.setTitle(chkbxTitle.isChecked()).setText(chkbxText.isChecked()).setFolder(true).setSearch(value);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_slides_pc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected void refresh() {
        new UpdateSlidesByThePC(new UpdateSlidesByThePC.IUpdateSlidesByThePC() {
            @Override
            public Context getContext() {
                return SlidesPCFragment.this.getContext();
            }

            @Override
            public void callback(List<Slides> list) {
                // The result can arrive after the fragment has lost its context; in that case the
                // list is left as it was.
                if (getContext() == null) {
                    return;
                }
                slides.clear();
                slides.addAll(list);
                PopUpFactory.toast(getContext(), R.string.word_updated);
                updateFragment();
            }
        }).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_slides_pc_refresh) {
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the list and filter each time the fragment resumes.
        Utils.safeException(this::updateFragment);
    }

}
