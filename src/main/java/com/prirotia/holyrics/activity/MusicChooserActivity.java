/*
 * Lets the user pick one song from the shared music list and hands its id back to the calling
 * activity. The search text, four field checkboxes and an optional profile from
 * SetupGroupFilterLayout are combined into a MusicFilter. Filtering runs in a background AsyncTask
 * behind a waiting popup, and the matches replace the ExpandableListView adapter. Static fields
 * keep the last filter, the last profile and the first visible list position, so a new instance of
 * this screen starts with the previous search and scroll point. A selection reported through the
 * chooser listener ends the activity with RESULT_OK and an "id" extra.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.model.pojo.MusicFilter;
import com.prirotia.holyrics.model.pojo.SetupGroupFilterLayout;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMusicChooser;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.Arrays;
import java.util.List;

public class MusicChooserActivity extends DefaultActivity implements ExpandableListViewMusicChooser.MusicChooserListener {

    /**
     * Integer.MIN_VALUE means no position has been saved yet, and init only scrolls when the value
     * differs from it.
     */
    private static int LIST_VIEW_POSITION = Integer.MIN_VALUE;
    /**
     * search sets this and clearFilter resets it to null; onCreate passes it to setupDefaultFilter
     * to refill the search box and checkboxes.
     */
    private static MusicFilter FILTER_CACHE;
    /**
     * Handed to the SetupGroupFilterLayout constructor, so the profile chosen last time is passed
     * to the new layout.
     */
    private static Profile PROFILE_FILTER_CACHE;

    private ExpandableListView listView;
    private EditText editTextSearch;
    private ImageButton imageButtonSearch;
    private ImageButton buttonClearFilter;
    private TextView textViewFilter;
    private TextView textViewNoLyricsFound;
    private TextView textViewEmpty;
    private LinearLayout linearLayoutSearch;
    private LinearLayout linearLayoutChecks;
    private LinearLayout linearLayoutFilter;
    private CheckBox chkbxTitle;
    private CheckBox chkbxArtist;
    private CheckBox chkbxNote;
    private CheckBox chkbxLyrics;
    private AdView mAdView;
    private SetupGroupFilterLayout setupGroupFilterLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not passed to the superclass; the search state comes from the static
        // caches instead.
        super.onCreate(null);
        setContentView(R.layout.activity_music_chooser);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listView = findViewById(R.id.expandableListViewMusicChooser);
        imageButtonSearch = findViewById(R.id.fragmentMusicImageButtonSearch);
        buttonClearFilter = findViewById(R.id.buttonClearFilter);
        textViewFilter = findViewById(R.id.textViewFilter);
        textViewNoLyricsFound = findViewById(R.id.textViewNoLyricsFound);
        textViewEmpty = findViewById(R.id.textViewEmpty);
        linearLayoutSearch = findViewById(R.id.linearLayoutSearch);
        linearLayoutChecks = findViewById(R.id.linearLayoutChecks);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        editTextSearch = findViewById(R.id.fragmentMusicEditTextSearch);
        chkbxTitle = findViewById(R.id.fragmentMusicCheckBoxTitle);
        chkbxArtist = findViewById(R.id.fragmentMusicCheckBoxArtist);
        chkbxNote = findViewById(R.id.fragmentMusicCheckBoxNote);
        chkbxLyrics = findViewById(R.id.fragmentMusicCheckBoxLyrics);
        // Changing the profile reruns the search with whatever is in the search box.
        setupGroupFilterLayout = new SetupGroupFilterLayout(findViewById(R.id.fragmentMusicLayoutMain), PROFILE_FILTER_CACHE) {

            @Override
            public void profileChanged() {
                search();
            }
        };
        setupGroupFilterLayout.setup(this);
        // Runs before init attaches the checkbox listeners, so restoring the checked states here
        // starts no extra searches.
        setupDefaultFilter(FILTER_CACHE);
        search();
        UtilsUI.setupCloseKeyboard(findViewById(R.id.fragmentMusicLayoutMain), this);
        init();
    }

    private void setupDefaultFilter(MusicFilter musicFilter) {
        // Null means there was no earlier search, so the views keep their layout defaults.
        if (musicFilter == null) {
            return;
        }
        editTextSearch.setText(musicFilter.getSearchOriginal());
        chkbxTitle.setChecked(musicFilter.isTitle());
        chkbxArtist.setChecked(musicFilter.isArtist());
        chkbxNote.setChecked(musicFilter.isNote());
        chkbxLyrics.setChecked(musicFilter.isLyrics());
    }

    private void init() {
        // These three visibilities depend on the full song list, not on the current filter, so
        // they are set only once per creation.
        textViewEmpty.setVisibility(MusicController.INSTANCE.list.isEmpty() ? TextView.VISIBLE : TextView.GONE);
        linearLayoutSearch.setVisibility(MusicController.INSTANCE.list.isEmpty() ? LinearLayout.GONE : LinearLayout.VISIBLE);
        linearLayoutChecks.setVisibility(MusicController.INSTANCE.list.isEmpty() ? LinearLayout.GONE : LinearLayout.VISIBLE);

        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
                Utils.closeKeyboard(MusicChooserActivity.this);
            }
        });

        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these four keyboard actions submits the search; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    search();
                    Utils.closeKeyboard(MusicChooserActivity.this);
                    return true;
                }
                return false;
            }
        });

        buttonClearFilter.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View view) {
                clearFilter();
            }
        });

        List<CheckBox> checks = Arrays.asList(chkbxTitle, chkbxArtist, chkbxNote, chkbxLyrics);
        for (CheckBox checkBox : checks) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A toggle reruns only a search that is already applied, and it uses the label
                    // text, not the edit box. For example, if the label shows "grace" and the box
                    // holds "gr", ticking Artist searches "grace" again.
                    if (!textViewFilter.getText().toString().isEmpty()) {
                        search(textViewFilter.getText().toString());
                    }
                }
            });
        }

        // Copied before the scroll listener is added, because that listener overwrites the static
        // field as soon as the list scrolls.
        final int pos = LIST_VIEW_POSITION;
        listView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                LIST_VIEW_POSITION = listView.getFirstVisiblePosition();
            }
        });

        if (pos != Integer.MIN_VALUE) {
            // Posting queues the scroll for a later pass of the UI thread, after the adapter set
            // by search is in place.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(pos, 0, 0);
                }
            });
        }

        listView.requestFocus();
        mAdView = findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
    }

    private List<Music> getGroupMusicList() {
        // With no profile the whole list is used; otherwise the profile narrows it.
        Profile profile = setupGroupFilterLayout.getProfile();
        return profile == null ? MusicController.INSTANCE.list : profile.filterMusics(MusicController.INSTANCE.list);
    }

    private void clearFilter() {
        // The text filter is dropped, but the current profile stays cached, so the group filter
        // survives a clear.
        FILTER_CACHE = null;
        PROFILE_FILTER_CACHE = setupGroupFilterLayout.getProfile();
        listView.setAdapter(new ExpandableListViewMusicChooser(this, getGroupMusicList(), this, ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(LinearLayout.GONE);
        String search = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewNoLyricsFound.setVisibility(TextView.GONE);
        // The box is emptied only when it still holds the search that was applied. For example,
        // label "hope" and box "hope " trim to equal strings, so the box is cleared; a box holding
        // "hop" is kept.
        if (!search.isEmpty() && search.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
        }
    }

    private void search() {
        search(editTextSearch.getText().toString());
    }

    private void search(final String value) {
        // Only space characters are removed, so "   " counts as empty and clears the filter.
        if (value.replace(" ", "").isEmpty()) {
            clearFilter();
            return;
        }
        // The filter reads the checkboxes here on the UI thread before the background work starts,
        // and it is cached at once for the next instance.
        final MusicFilter filter = FILTER_CACHE = createMusicFilter(value);
        PROFILE_FILTER_CACHE = setupGroupFilterLayout.getProfile();
        final PopUpWaiting popup = new PopUpWaiting(this, getString(R.string.word_searching)) {

            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popup.show();

        new AsyncTask<Void, Void, List<Music>>() {

            @Override
            protected List<Music> doInBackground(Void... params) {
                // Runs off the UI thread; the profile is read again at this point, not taken from
                // the earlier cache.
                return MusicUtils.filter(getGroupMusicList(), filter);
            }

            @Override
            protected void onPostExecute(List<Music> result) {
                super.onPostExecute(result);
                // onPostExecute runs on the UI thread, so the adapter is replaced before the popup
                // goes away.
                updateListAdapter(value, result);
                popup.dismiss();
                // A second task waits 100 ms off the UI thread, then resets the label's layout
                // params on the UI thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Utils.sleep(100);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // Swap the filter label's layout params to force it to re-measure after the list update
                        textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textViewFilter.invalidate();
                        // A zero width with weight 1 lets the label take the free space in the
                        // filter bar, centred.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        params.gravity = Gravity.CENTER;
                        textViewFilter.setLayoutParams(params);
                        textViewFilter.invalidate();
                        linearLayoutFilter.invalidate();
                    }
                }.execute();
            }
        }.execute();
    }

    private void updateListAdapter(String value, List<Music> result) {
        // The label holds the applied search, which the checkbox listeners and clearFilter read
        // back later.
        textViewFilter.setText(value);
        // Hiding and showing the bar forces it to lay out again for the new label text.
        linearLayoutFilter.setVisibility(View.GONE);
        linearLayoutFilter.setVisibility(View.VISIBLE);
        // An empty match list shows the no-lyrics message above an empty adapter.
        textViewNoLyricsFound.setVisibility(result.isEmpty() ? TextView.VISIBLE : TextView.GONE);
        // The search value goes to the adapter along with the matches; clearFilter passes an empty
        // string in its place.
        listView.setAdapter(new ExpandableListViewMusicChooser(MusicChooserActivity.this, result, MusicChooserActivity.this, value));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    private MusicFilter createMusicFilter(String value) {
        // The cast is needed because setSearch, at the end of the chain, does not return a
        // MusicFilter reference.
        return (MusicFilter) new MusicFilter()
                .setTitle(chkbxTitle.isChecked())
                .setArtist(chkbxArtist.isChecked())
                .setNote(chkbxNote.isChecked())
                .setLyrics(chkbxLyrics.isChecked())
                .setSearch(value);
    }

    @Override
    public void onSelect(Music music) {
        Intent result = new Intent();
        result.putExtra("id", music.getId());
        setResult(RESULT_OK, result);
        finish();
    }
}
