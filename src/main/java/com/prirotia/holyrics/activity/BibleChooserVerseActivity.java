/*
 * Lets the user pick a Bible book, then a chapter, then a verse across three pager tabs, and hands
 * the choice back to the calling activity. The pager, context, current selection and chapter/verse
 * counts are static, so the static nested fragments share them through the activity. Picking a
 * book resets chapter and verse to 1 and opens the chapter tab. Picking a chapter resets the verse
 * and opens the verse tab. Picking a verse, unless onlyID is set, sends it to RemoteControlBibleWS
 * and then finishes with RESULT_OK. When the chapter or verse tab becomes visible, it loads the
 * counts in the background and sizes its grid from them.
 */
package com.prirotia.holyrics.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.model.GridColumnsLength;
import com.prirotia.holyrics.modelinterface.GridViewBook;
import com.prirotia.holyrics.modelinterface.GridViewChapter;
import com.prirotia.holyrics.modelinterface.GridViewVerse;
import com.prirotia.holyrics.modelinterface.ListViewBook;
import com.prirotia.holyrics.util.BibleSettingsUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.InvalidKeyException;
import com.prirotia.holyrics.webservice.RemoteControlBibleWS;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for choose the verse
 */
public class BibleChooserVerseActivity extends DefaultActivity {

    public static final int REQUEST_CODE = 7702;

    /**
     * Set in onCreate; the static fragments reach the pager and a context only through these
     * fields, so they rely on onCreate having run first.
     */
    private static ViewPager mViewPager;
    private static Context context;

    /**
     * When true, choosing a verse skips the web service call and only returns book, chapter and
     * verse to the caller.
     */
    public static boolean onlyID;

    /**
     * Current selection, 1-based, shared by all three tabs. Being static and never reset in
     * onCreate, it carries over into the next launch of the chooser.
     */
    public static int
            book = 1,
            chapter = 1,
            verse = 1;

    /**
     * Visit history of tab indices stored as strings. Each tab moves its own index to the end when
     * shown, so every index appears at most once, in order of last visit; onBackPressed pops from
     * the end.
     */
    private static final List<String> sections = new ArrayList<>();
    /**
     * Book id mapped to (chapter number mapped to verse count); the inner map's size is the
     * chapter count. loadMap fills it, and onDestroy and the failure dialog clear it.
     */
    private static final Map<Integer, Map<Integer, Integer>> MAP_CHAPTERS_AND_VERSES = new HashMap<>();
    /**
     * Kept across activity instances (onDestroy doesn't clear it) so a later load can fill the map
     * at once while a fresh copy is fetched.
     */
    private static Map<Integer, Map<Integer, Integer>> mapChaptersAndVersesCache = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means no fragments are restored; the pager
        // always builds new ones.
        super.onCreate(null);
        context = this;
        setContentView(R.layout.activity_bible_chooser_verse);
        // The screen stays on for as long as the chooser is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(sectionsPagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);
        // The optional "section" extra picks the starting tab; without it the book tab (0) opens.
        mViewPager.setCurrentItem(getIntent().getIntExtra("section", 0), true);
    }

    /**
     * Fixed three pages; positions 0, 1, 2 match the indices used by setCurrentItem and stored in
     * sections.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new BookFragment();
                case 1:
                    return new ChapterFragment();
                case 2:
                    return new VerseFragment();
            }
            // Not reached for the three positions getCount reports.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.word_book);
                case 1:
                    return getString(R.string.word_chapter);
                case 2:
                    return getString(R.string.word_verse);
            }
            return null;
        }
    }

    /**
     * Shows the books either as a list or as a grid, according to the chooser view setting,
     * filtered to all, Old or New Testament.
     */
    public static class BookFragment extends Fragment {

        private GridView gv;

        /**
         * Unfiltered books; updateListView filters a copy, so this list stays complete between
         * filter changes.
         */
        private final List<Book> BOOKS = new ArrayList<>();

        /**
         * After rotation, the column count is recomputed for the new orientation and the grid is
         * redrawn.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (gv != null) {
                setupGridCols();
                ((GridViewBook) gv.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Reads the column counts from BibleUtils and keeps the built-in GridColumnsLength if that
         * fails. Any other failure, such as gv being null, leaves the column count unchanged.
         */
        private void setupGridCols() {
            try {
                GridColumnsLength gridColumnsLengths = new GridColumnsLength(6, 9); // Default
                try {
                    //noinspection ConstantConditions
                    gridColumnsLengths = BibleUtils.getGridColumnsLengthBooks(getContext());
                } catch (Exception e) {}
                // Landscape uses h; any other orientation uses v.
                gv.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? gridColumnsLengths.h : gridColumnsLengths.v);
            } catch (Exception ex) {}
        }

        private void reloadBooks(Context context) {
            BOOKS.clear();
            // Replaces the contents in place so later updateListView calls see the reloaded books.
            BOOKS.addAll(Book.get(context, true));
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Books must be loaded before updateListView builds the adapters below.
            reloadBooks(inflater.getContext());
            View rootView = inflater.inflate(R.layout.fragment_bible_chooser_book, container, false);
            final ListView lv = rootView.findViewById(R.id.listViewBookChooser);
            gv = rootView.findViewById(R.id.gridViewBookChooser);
            RadioButton rbAll = rootView.findViewById(R.id.radioButtonAll);
            final RadioButton rbOT = rootView.findViewById(R.id.radioButtonOT);
            final RadioButton rbNT = rootView.findViewById(R.id.radioButtonNT);
            ImageButton ibSettings = rootView.findViewById(R.id.imageButtonSettings);
            // The callback handed to the settings popup reloads the books and rebuilds both
            // adapters, so any change to the view, order or filter takes effect.
            ibSettings.setOnClickListener((View v) -> {
                PopUpFactory.bibleBookChooserSettings(container.getContext(), () -> {
                    reloadBooks(context);
                    updateListView(context, lv, gv);
                });
            });
            setupGridCols();
            // Filter stored under CHOOSER_BOOK_LIST, default "all". Radio tags are compared with
            // it, so they must be the same strings the switch in updateListView expects ("ot",
            // "nt").
            String filterType = Utils.EnumKeyList.CHOOSER_BOOK_LIST.getKey(context, "all");
            final List<RadioButton> radios = Arrays.asList(rbAll, rbOT, rbNT);
            for (final RadioButton rb : radios) {
                // Exactly the radio whose tag equals the saved filter starts checked.
                rb.setChecked(filterType.equals(rb.getTag()));
                rb.setOnClickListener((v) -> {
                    // The tag is stored first because updateListView reads the filter back from
                    // the stored key.
                    Utils.EnumKeyList.CHOOSER_BOOK_LIST.setKey(context, rb.getTag().toString());
                    updateListView(context, lv, gv);
                });
            }
            updateListView(container.getContext(), lv, gv);

            // One listener serves both views, since only one of them is visible at a time.
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    view.setSelected(true);
                    // Takes the book id from the item instead of the position, because filtering
                    // and ordering change positions.
                    book = ((Book) parent.getItemAtPosition(position)).id;
                    setupGridCols();
                    ((ListViewBook) lv.getAdapter()).notifyDataSetChanged();
                    ((GridViewBook) gv.getAdapter()).notifyDataSetChanged();
                    // A new book always starts at 1:1, so the chapter and verse tabs never keep a
                    // number from another book.
                    chapter = 1;
                    verse = 1;
                    // Showing the chapter tab triggers its setMenuVisibility, which loads the
                    // counts for this book.
                    mViewPager.setCurrentItem(1, true);
                }
            };
            lv.setOnItemClickListener(listener);
            gv.setOnItemClickListener(listener);
            // Posted so the scroll runs after layout; indexOf finds the current book in the
            // filtered adapter.
            lv.post(() -> lv.smoothScrollToPositionFromTop(((ListViewBook) lv.getAdapter()).indexOf(book), 0));
            gv.post(() -> gv.smoothScrollToPosition(((GridViewBook) gv.getAdapter()).indexOf(book)));
            return rootView;
        }

        /**
         * Used as a signal that this tab was shown: "0" moves to the end of the history.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            if (menuVisible) {
                sections.remove("0");
                sections.add("0");
            }
            super.setMenuVisibility(menuVisible);
        }

        /**
         * Builds new adapters on every call. "list" shows the ListView; any other view value shows
         * the grid, and "colored_grid" also turns on mixedOrder. The grid's order flag is the
         * inverse of the alphabetical-order setting.
         */
        private void updateListView(Context context, ListView listView, GridView gridView) {
            List<Book> books = new ArrayList<>(BOOKS);
            String filterType = Utils.EnumKeyList.CHOOSER_BOOK_LIST.getKey(context, "all");
            switch (filterType) {
                // Filters the copy in place; any other value, "all" included, keeps every book.
                case "nt":
                    Book.onlyNT(books);
                    break;
                case "ot":
                    Book.onlyOT(books);
            }
            boolean isAlphabeticOrder = BibleSettingsUtils.isBookOrderAlphabetic();
            String chooserBookView = BibleChooserVerseActivity.getChooserBookView(context);
            boolean listVisible = chooserBookView.equalsIgnoreCase("list");
            boolean mixedOrder = chooserBookView.equalsIgnoreCase("colored_grid");
            listView.setVisibility(listVisible ? View.VISIBLE : View.GONE);
            gridView.setVisibility(listVisible ? View.GONE : View.VISIBLE);
            setupGridCols();
            listView.setAdapter(new ListViewBook(context, books));
            gridView.setAdapter(new GridViewBook(context, books, !isAlphabeticOrder, mixedOrder));
        }
    }

    /**
     * Defaults to "list" when no view has been saved.
     */
    public static String getChooserBookView(Context context){
        return Utils.EnumKeyList.CHOOSER_BOOK_VIEW.getKey(context, "list");
    }

    /**
     * Grid of chapter numbers for the current book; the cell count comes from the loaded map.
     */
    public static class ChapterFragment extends Fragment {

        private GridView gv;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_bible_chooser_chapter, container, false);
            gv = rootView.findViewById(R.id.gridViewChapterChooser);
            // The adapter is created unsized; setMenuVisibility sets its size after the map is
            // loaded.
            gv.setAdapter(new GridViewChapter(context));
            gv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                view.setSelected(true);
                // Positions are 0-based; the third cell, position 2, is chapter 3.
                chapter = position + 1;
                ((GridViewChapter) gv.getAdapter()).notifyDataSetChanged();
                verse = 1;
                mViewPager.setCurrentItem(2, true);
            }
            );
            return rootView;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (gv != null) {
                setupGridCols(gv);
                ((GridViewChapter) gv.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Same column logic as the book grid, using the shared number-grid setting.
         */
        private void setupGridCols(GridView gv) {
            try {
                GridColumnsLength gridColumnsLengths = new GridColumnsLength(5, 10); // Default
                try {
                    //noinspection ConstantConditions
                    gridColumnsLengths = BibleUtils.getGridColumnsLengthNumbers(getContext());
                } catch (Exception e) {}
                gv.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? gridColumnsLengths.h : gridColumnsLengths.v);
            } catch (Exception ex) {}
        }

        /**
         * Each time the tab is shown, a waiting popup appears while the map loads in the
         * background, then the grid is sized to the current book's chapters.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);
            if (menuVisible) {
                PopUpWaitingDelay p = new PopUpWaitingDelay(context);
                p.show();
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Only the first visit after the map was cleared calls the web
                            // service; later visits reuse the filled map.
                            if (MAP_CHAPTERS_AND_VERSES.isEmpty()) {
                                BibleChooserVerseActivity.loadMap(context);
                            }
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        p.dismiss();
                        // The fragment may have been detached while the task ran; there is then no
                        // view to update.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            if (result) {
                                final GridView gv = getActivity().findViewById(R.id.gridViewChapterChooser);
                                // Size equals the number of chapters stored for the book, e.g. 50
                                // entries give 50 cells. A book missing from the map makes get
                                // return null, the call throws, and the catch shows the failure
                                // dialog.
                                setupGridCols(gv);
                                ((GridViewChapter) gv.getAdapter()).setSize(MAP_CHAPTERS_AND_VERSES.get(book).size());
                                ((GridViewChapter) gv.getAdapter()).notifyDataSetChanged();
                                // Scrolls to the selected chapter's 0-based cell after layout.
                                gv.post(() -> gv.smoothScrollToPosition(chapter - 1));
                            } else {
                                ((BibleChooserVerseActivity) getActivity()).connectionFailed();
                            }
                        } catch (Exception ex) {
                            ((BibleChooserVerseActivity) getActivity()).connectionFailed();
                        }
                    }
                }.execute();
            }
            // Records this tab as last visited in the history.
            if (menuVisible) {
                sections.remove("1");
                sections.add("1");
            }
        }
    }

    /**
     * Grid of verse numbers; picking one delivers the final result.
     */
    public static class VerseFragment extends Fragment {

        private GridView gv;
        /**
         * Set in onAttach so the result can still be delivered when getActivity() returns null
         * while the background call finishes.
         */
        private Activity activity;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_bible_chooser_verse, container, false);
            gv = rootView.findViewById(R.id.gridViewVerseChooser);
            gv.setAdapter(new GridViewVerse(context));
            gv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                view.setSelected(true);
                // 0-based position to 1-based verse, as with chapters.
                verse = position + 1;
                ((GridViewVerse) gv.getAdapter()).notifyDataSetChanged();
                PopUpWaitingDelay p = new PopUpWaitingDelay(context);
                p.show();
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            if (!onlyID) {
                                // Sends the selection to the web service and stores the returned
                                // string through Utils.setIDAndCurrentVerse. An exception makes
                                // the task return false and the failure dialog appear.
                                String s = RemoteControlBibleWS.getInstance(context).goTo(book, chapter, verse, 0);
                                Utils.setIDAndCurrentVerse(inflater.getContext(), s);
                            }
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        p.dismiss();
                        try {
                            // Falls back to the activity kept from onAttach.
                            Activity a = getActivity();
                            if (a == null) {
                                a = activity;
                            }
                            if (result) {
                                // The caller reads the selection from the extras "book", "chapter"
                                // and "verse".
                                a.setResult(Activity.RESULT_OK, new Intent().
                                        putExtra("book", book).
                                        putExtra("chapter", chapter).
                                        putExtra("verse", verse));
                                a.finish();
                            } else {
                                ((BibleChooserVerseActivity) a).connectionFailed();
                            }
                        } catch (Exception e) {
                        }
                    }
                }.execute();
            });
            return rootView;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (gv != null) {
                setupGridCols(gv);
                ((GridViewVerse) gv.getAdapter()).notifyDataSetChanged();
            }
        }

        private void setupGridCols(GridView gv) {
            try {
                GridColumnsLength gridColumnsLengths = new GridColumnsLength(5, 10); // Default
                try {
                    //noinspection ConstantConditions
                    gridColumnsLengths = BibleUtils.getGridColumnsLengthNumbers(getContext());
                } catch (Exception e) {}
                gv.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? gridColumnsLengths.h : gridColumnsLengths.v);
            } catch (Exception ex) {}
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        /**
         * Same load as the chapter tab, but the grid is sized to the current chapter's verse
         * count, e.g. an inner value of 31 gives 31 cells.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);
            if (menuVisible) {
                PopUpWaitingDelay p = new PopUpWaitingDelay(context);
                p.show();
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            if (MAP_CHAPTERS_AND_VERSES.isEmpty()) {
                                BibleChooserVerseActivity.loadMap(context);
                            }
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        p.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            if (result) {
                                final GridView gv = getActivity().findViewById(R.id.gridViewVerseChooser);
                                setupGridCols(gv);
                                ((GridViewVerse) gv.getAdapter()).setSize(MAP_CHAPTERS_AND_VERSES.get(book).get(chapter));
                                ((GridViewVerse) gv.getAdapter()).notifyDataSetChanged();
                                // Scrolls to the selected verse's 0-based cell after layout.
                                gv.post(() -> gv.smoothScrollToPosition(verse - 1));
                            } else {
                                ((BibleChooserVerseActivity) getActivity()).connectionFailed();
                            }
                        } catch (Exception ex) {
                            ((BibleChooserVerseActivity) getActivity()).connectionFailed();
                        }
                    }
                }.execute();
            }
            // Records this tab as last visited in the history.
            if (menuVisible) {
                sections.remove("2");
                sections.add("2");
            }
        }
    }

    /**
     * load the chapters and verses map
     *
     * @param context
     * @throws ConnectionFailedException Se houver erro de conexão
     * @throws InvalidKeyException       Se a chave expirou
     */
    private static void loadMap(Context context) throws ConnectionFailedException, InvalidKeyException {
        // Gson type for the nested map, so the keys are parsed as Integer, not String.
        final Type MAP_TYPE = new TypeToken<HashMap<Integer, HashMap<Integer, Integer>>>(){}.getType();
        final RemoteControlBibleWS ws = RemoteControlBibleWS.getInstance(context);
        // On the first load the call blocks, and its exceptions reach the caller's doInBackground.
        // Later loads use the cached copy at once and refresh it on a new thread after 500 ms; the
        // refreshed data only takes effect at the next load.
        if (mapChaptersAndVersesCache == null) {
            mapChaptersAndVersesCache = Values.fromJson(ws.getMapChaptersAndVerses(), MAP_TYPE);
        } else { // Refresh cache in background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utils.sleep(500);
                        // A failed refresh is ignored and the old cache is kept.
                        mapChaptersAndVersesCache = Values.fromJson(ws.getMapChaptersAndVerses(), MAP_TYPE);
                    } catch (Exception ign) {}
                }
            }).start();
        }
        // Runs on the AsyncTask's background thread, copying the cached entries into the shared
        // map.
        MAP_CHAPTERS_AND_VERSES.putAll(mapChaptersAndVersesCache);
    }

    @Override
    protected void onDestroy() {
        // Clears the map and history for the next instance; the cache and the static selection are
        // left as they are.
        MAP_CHAPTERS_AND_VERSES.clear();
        sections.clear();
        super.onDestroy();
    }

    /**
     * Show an error if the connection fails
     */
    private void connectionFailed() {
        // Non-cancelable, with OK as its only button: it clears the map so the next open fetches
        // again, returns RESULT_CANCELED and closes the chooser.
        AlertDialog.Builder dialBuilder = new AlertDialog.Builder(BibleChooserVerseActivity.this);
        dialBuilder.setTitle(R.string.msg_failed_connection);
        dialBuilder.setCancelable(false);
        dialBuilder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MAP_CHAPTERS_AND_VERSES.clear();
                setResult(Activity.RESULT_CANCELED);
                BibleChooserVerseActivity.this.finish();
            }
        });
        dialBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // Pops the current tab and shows the previous one. For ["0","1","2"], back removes "2" and
        // shows tab 1; from ["0","1"] it shows tab 0. With one entry left, the history is cleared
        // and the default back closes the activity.
        if (sections.size() > 1) {
            sections.remove(sections.size() - 1);
            mViewPager.setCurrentItem(Integer.parseInt(sections.get(sections.size() - 1)), true);
        } else {
            sections.clear();
            super.onBackPressed();
        }
    }

}
