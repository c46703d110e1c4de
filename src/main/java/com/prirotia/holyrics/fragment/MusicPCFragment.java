/*
 * Shows the song list fetched from the PC and lets the user filter it by search text and by
 * profile. refresh() runs UpdateMusicsByThePC, whose callback refills musics, musicsToSearch and
 * profiles in place and then calls updateFragment(). That method either reapplies the current
 * filter or clears it. A search copies the lists, runs MusicUtils.filter in an AsyncTask behind a
 * waiting popup, and then swaps in a new adapter. The text of textViewFilter holds the applied
 * search term, and an empty value means no filter is active; the checkboxes, updateFragment and
 * clearFilter all read it.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.model.pojo.MusicFilter;
import com.prirotia.holyrics.model.pojo.SetupGroupFilterLayout;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMusic;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.UpdateMusicsByThePC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicPCFragment extends Fragment implements IFragment {

    /**
     * musics is what the list shows with no filter, and musicsToSearch is passed with it to
     * MusicUtils.filter; the refresh callback replaces both lists together.
     */
    private final List<Music> musics = new ArrayList<>();
    private final List<Music> musicsToSearch = new ArrayList<>();
    /**
     * The anonymous SetupGroupFilterLayout returns this same list object from getProfiles, so
     * refresh refills it in place instead of assigning a new list.
     */
    private final List<Profile> profiles = new ArrayList<>();
    private TextView textViewEmpty;
    private ExpandableListView listView;
    private LinearLayout linearLayoutSearch,
            linearLayoutFilter,
            linearLayoutChecks;
    private EditText editTextSearch;
    private ImageButton imageButtonSearch,
            buttonClearFilter;
    private TextView textViewFilter,
            textViewNoLyricsFound;
    private CheckBox chkbxTitle,
            chkbxArtist,
            chkbxNote,
            chkbxLyrics;
    /**
     * The profile chosen here narrows the base list in getGroupMusicList, and changing the profile
     * runs search() again.
     */
    private SetupGroupFilterLayout setupGroupFilterLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The order of steps matters: setupGroupFilterLayout must exist before clearFilter(),
        // because clearFilter reads the chosen profile through getGroupMusicList. init() comes
        // last, and it starts the first refresh.
        final View view = inflater.inflate(R.layout.fragment_musics, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListViewMusic);
        imageButtonSearch = (ImageButton) view.findViewById(R.id.fragmentMusicImageButtonSearch);
        buttonClearFilter = (ImageButton) view.findViewById(R.id.buttonClearFilter);
        textViewFilter = (TextView) view.findViewById(R.id.textViewFilter);
        textViewNoLyricsFound = (TextView) view.findViewById(R.id.textViewNoLyricsFound);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        linearLayoutSearch = (LinearLayout) view.findViewById(R.id.linearLayoutSearch);
        linearLayoutChecks = (LinearLayout) view.findViewById(R.id.linearLayoutChecks);
        linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
        editTextSearch = (EditText) view.findViewById(R.id.fragmentMusicEditTextSearch);
        chkbxTitle = (CheckBox) view.findViewById(R.id.fragmentMusicCheckBoxTitle);
        chkbxArtist = (CheckBox) view.findViewById(R.id.fragmentMusicCheckBoxArtist);
        chkbxNote = (CheckBox) view.findViewById(R.id.fragmentMusicCheckBoxNote);
        chkbxLyrics = (CheckBox) view.findViewById(R.id.fragmentMusicCheckBoxLyrics);
        setupGroupFilterLayout = new SetupGroupFilterLayout(view) {
            @Override
            public void profileChanged() {
                search();
            }
            @Override
            public List<Profile> getProfiles() {
                return profiles;
            }
        };
        // setup runs before clearFilter() so that a profile can be resolved when the first adapter
        // is built.
        setupGroupFilterLayout.setup(getContext());
        clearFilter();
        UtilsUI.setupCloseKeyboard(view.findViewById(R.id.fragmentMusicLayoutMain), getActivity());
        init();
        return view;
    }

    /**
     * Hides the search and checkbox panes and shows the empty text while musics has no songs, then
     * wires the listeners and starts a fetch from the PC.
     */
    private void init() {
        textViewEmpty.setVisibility(musics.isEmpty() ? View.VISIBLE : View.GONE);
        linearLayoutSearch.setVisibility(musics.isEmpty() ? View.GONE : View.VISIBLE);
        linearLayoutChecks.setVisibility(musics.isEmpty() ? View.GONE : View.VISIBLE);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
                Utils.closeKeyboard(getActivity());
            }
        });
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard actions next, done, send and go start a search and return true to
                // consume the event; any other action returns false and is left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    search();
                    Utils.closeKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        buttonClearFilter.setOnClickListener(v -> clearFilter());
        // Toggling a field checkbox reruns the search only when a filter is applied, and it uses
        // the applied term from textViewFilter rather than the text in the edit box.
        for (CheckBox chkbx : Arrays.asList(chkbxTitle, chkbxArtist, chkbxNote, chkbxLyrics)) {
            chkbx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!textViewFilter.getText().toString().isEmpty()) {
                        search(textViewFilter.getText().toString());
                    }
                }
            });
        }
        refresh();
    }

    /**
     * Shows the profile's full list with an empty search value, hides the filter bar and empties
     * textViewFilter, which marks that no filter is active. The edit box is cleared only when it
     * still holds the term being cleared. For example, filter "grace" with box "grace" empties the
     * box, but box "glory" is kept.
     */
    private void clearFilter() {
        listView.setAdapter(createAdapter(getGroupMusicList(), ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(View.GONE);
        String textViewFilterText = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewNoLyricsFound.setVisibility(View.GONE);
        if (!textViewFilterText.isEmpty() && textViewFilterText.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
        }
    }

    /**
     * With no profile this returns the musics field itself, not a copy; otherwise it returns
     * profile.filterMusics(musics).
     */
    private List<Music> getGroupMusicList() {
        Profile profile = setupGroupFilterLayout.getProfile();
        return profile == null ? musics : profile.filterMusics(musics);
    }

    /**
     * Each adapter reports songs as not editable; searchValue is passed as the term to highlight,
     * and it is empty when no filter is applied.
     */
    private ExpandableListViewMusic createAdapter(List<Music> musics, String searchValue) {
        return new ExpandableListViewMusic(getContext(), musics, searchValue) {
            @Override
            public boolean isMusicEditable() {
                return false;
            }
        };
    }

    private void search() {
        search(editTextSearch.getText().toString().trim());
    }

    /**
     * Blank input, once spaces are removed, clears the filter; "   " becomes "" and takes the
     * clearFilter path.
     */
    private void search(String search) {
        if (search.replace(" ", "").isEmpty()) {
            clearFilter();
        } else {
            // The filter flags are read from the checkboxes on the UI thread. The lists are copied
            // so the background task works on snapshots while a refresh callback may clear and
            // refill the fields.
            MusicFilter filter = createMusicFilter(search);
            final List<Music> groupMusicList = new ArrayList<>(getGroupMusicList());
            final List<Music> musicsToSearchCopy = new ArrayList<>(musicsToSearch);
            // The back-key override has an empty body, so pressing back does nothing on this popup
            // while the search runs.
            final PopUpWaiting popup = new PopUpWaiting(getContext(), getContext().getString(R.string.word_searching)) {
                @Override
                public void onKeyCodeBackPressed() {}
            };
            popup.show();
            new AsyncTask<Void, Void, List<Music>>() {
                @Override
                protected List<Music> doInBackground(Void... params) {
                    return MusicUtils.filter(groupMusicList, musicsToSearchCopy, filter);
                }
                @Override
                protected void onPostExecute(final List<Music> musics) {
                    super.onPostExecute(musics);
                    // onPostExecute runs on the UI thread, so the adapter is swapped there before
                    // the popup is dismissed.
                    updateListAdapter(search, musics);
                    popup.dismiss();
                    // After a 100 ms background sleep, the label is set to wrap-content and then
                    // to zero width with weight 1 and centred gravity. This forces the filter
                    // label to be measured again now that the bar is visible.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Utils.sleep(100);
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void nothing) {
                            super.onPostExecute(nothing);
                            textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            textViewFilter.invalidate();
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            layoutParams.gravity = Gravity.CENTER;
                            textViewFilter.setLayoutParams(layoutParams);
                            textViewFilter.invalidate();
                            linearLayoutFilter.invalidate();
                        }
                    }.execute();
                }
            }.execute();
        }
    }

    /**
     * Writing search into textViewFilter records it as the applied filter. The bar is set to GONE
     * and then VISIBLE, and the no-results text is shown only for an empty result.
     */
    private void updateListAdapter(String search, List<Music> musics) {
        textViewFilter.setText(search);
        linearLayoutFilter.setVisibility(View.GONE);
        linearLayoutFilter.setVisibility(View.VISIBLE);
        textViewNoLyricsFound.setVisibility(musics.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(createAdapter(musics, search));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    @Override
    public boolean onBackPressed() {
        // Collapses every expanded group and returns true if at least one was collapsed, and false
        // if none were open.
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
        try {
            textViewEmpty.setVisibility(musics.isEmpty() ? View.VISIBLE : View.GONE);
            linearLayoutSearch.setVisibility(musics.isEmpty() ? View.GONE : View.VISIBLE);
            linearLayoutChecks.setVisibility(musics.isEmpty() ? View.GONE : View.VISIBLE);
            setupGroupFilterLayout.setup(getContext());
            String search = textViewFilter.getText().toString();
            if (search.isEmpty() || musics.isEmpty()) {
                clearFilter();
            } else {
                search(search);
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * The flags come from the four checkboxes at the moment of the call, and the result of the
     * chained setters is cast back to MusicFilter.
     */
    private MusicFilter createMusicFilter(String search) {
        return (MusicFilter) new MusicFilter()
                .setTitle(chkbxTitle.isChecked())
                .setArtist(chkbxArtist.isChecked())
                .setNote(chkbxNote.isChecked())
                .setLyrics(chkbxLyrics.isChecked())
                .setSearch(search);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_lyrics_pc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The callback returns early when getContext() is null, so it does not touch a detached
     * fragment. Otherwise it replaces all three lists by clear and addAll, keeping the same
     * objects, shows a toast and redraws through updateFragment.
     */
    protected void refresh() {
        new UpdateMusicsByThePC(new UpdateMusicsByThePC.IUpdateMusicsByThePC() {
            @Override
            public Context getContext() {
                return MusicPCFragment.this.getContext();
            }

            @Override
            public void callback(List<Music> musics, List<Music> musicsToSearch, List<Profile> profiles) {
                if (getContext() == null) {
                    return;
                }
                MusicPCFragment.this.musics.clear();
                MusicPCFragment.this.musicsToSearch.clear();
                MusicPCFragment.this.musics.addAll(musics);
                MusicPCFragment.this.musicsToSearch.addAll(musicsToSearch);
                MusicPCFragment.this.profiles.clear();
                MusicPCFragment.this.profiles.addAll(profiles);
                PopUpFactory.toast(getContext(), R.string.word_updated);
                updateFragment();
            }
        }).execute();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The refresh item starts a new fetch, and the event is still passed to super.
        if (item.getItemId() == R.id.menu_lyrics_pc_refresh) {
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The fragment refreshes its display from the current lists on every resume, wrapped in
        // Utils.safeException.
        super.onResume();
        Utils.safeException(new Runnable() {
            @Override
            public void run() {
                updateFragment();
            }
        });
    }

}
