/*
 * Shows the song list held by MusicController in an expandable list, narrowed first by the profile
 * picked in the group filter layout and then by a text query checked against the title, artist,
 * note or lyrics fields chosen by check boxes. onCreateView binds the views, builds the group
 * filter layout, resets the list with clearFilter and wires the listeners in init. A search
 * filters the group's songs on an AsyncTask behind a waiting popup and swaps in a new adapter. The
 * applied query is kept in textViewFilter, which updateFragment, the check boxes and
 * onActivityResult read or set to rerun it. Menu actions start the web search or the song editor,
 * and both return through onActivityResult.
 */
package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.prirotia.holyrics.activity.LyricsEditActivity;
import com.prirotia.holyrics.activity.LyricsWebSearchActivity;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.model.pojo.IWebSearchHolyrics;
import com.prirotia.holyrics.model.pojo.MusicFilter;
import com.prirotia.holyrics.model.pojo.SetupGroupFilterLayout;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMusic;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.ReflectionUtils;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicFragment extends Fragment implements IFragment {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int WEB_SEARCH_RESPONSE = 785;
    private static final int NEW_MUSIC_RESPONSE = 786;
    private LinearLayout linearLayoutChecks;
    private TextView textViewEmpty;
    private LinearLayout linearLayoutSearch;

    private ExpandableListView listView;
    private EditText editTextSearch;
    private CheckBox chkbxTitle;
    private CheckBox chkbxArtist;
    private CheckBox chkbxNote;
    private CheckBox chkbxLyrics;
    private ImageButton imageButtonSearch;
    private ImageButton buttonClearFilter;
    private LinearLayout linearLayoutFilter;
    private TextView textViewFilter;
    private TextView textViewNoLyricsFound;

    /**
     * Supplies the selected profile to getGroupMusicList, so it must be assigned before
     * clearFilter or search first run.
     */
    private transient SetupGroupFilterLayout setupGroupFilterLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musics, container, false);

        listView = view.findViewById(R.id.expandableListViewMusic);
        imageButtonSearch = view.findViewById(R.id.fragmentMusicImageButtonSearch);
        buttonClearFilter = view.findViewById(R.id.buttonClearFilter);
        textViewFilter = view.findViewById(R.id.textViewFilter);
        textViewNoLyricsFound = view.findViewById(R.id.textViewNoLyricsFound);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        linearLayoutSearch = view.findViewById(R.id.linearLayoutSearch);
        linearLayoutChecks = view.findViewById(R.id.linearLayoutChecks);
        linearLayoutFilter = view.findViewById(R.id.linearLayoutFilter);
        editTextSearch = view.findViewById(R.id.fragmentMusicEditTextSearch);
        chkbxTitle = view.findViewById(R.id.fragmentMusicCheckBoxTitle);
        chkbxArtist = view.findViewById(R.id.fragmentMusicCheckBoxArtist);
        chkbxNote = view.findViewById(R.id.fragmentMusicCheckBoxNote);
        chkbxLyrics = view.findViewById(R.id.fragmentMusicCheckBoxLyrics);

        // Whenever the profile changes, the current edit text is searched again; an empty box
        // falls back to clearFilter, which shows the whole new group.
        setupGroupFilterLayout = new SetupGroupFilterLayout(view) {

            @Override
            public void profileChanged() {
                MusicFragment.this.search();
            }
        };
        setupGroupFilterLayout.setup(getContext());

        // Runs after setupGroupFilterLayout is set up, because building the first adapter reads
        // its profile.
        clearFilter();
        UtilsUI.setupCloseKeyboard(view.findViewById(R.id.fragmentMusicLayoutMain), getActivity());
        init();
        return view;
    }

    private void init() {
        // With no songs at all, only the empty message shows and the search row and check boxes
        // are hidden; updateFragment repeats these three lines on each refresh.
        textViewEmpty.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.VISIBLE : View.GONE);
        linearLayoutSearch.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.GONE : View.VISIBLE);
        linearLayoutChecks.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.GONE : View.VISIBLE);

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
                // These four IME actions all count as submit and are consumed; any other action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    Utils.closeKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        buttonClearFilter.setOnClickListener(v -> clearFilter());

        for (CheckBox chkbx : Arrays.asList(chkbxTitle, chkbxArtist, chkbxNote, chkbxLyrics)) {
            chkbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling a field reruns only a query already applied, read from the label
                    // rather than the edit box; with no active filter nothing happens.
                    if (!(textViewFilter.getText().toString().isEmpty())) {
                        search(textViewFilter.getText().toString());
                    }
                }
            });
        }
    }

    private void clearFilter() {
        // The empty string passed to the adapter marks the unfiltered state.
        listView.setAdapter(new ExpandableListViewMusic(getContext(), getGroupMusicList(), ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(View.GONE);
        String filter = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewNoLyricsFound.setVisibility(View.GONE);
        // The edit box is cleared only when it still holds the query being removed: applied
        // "grace" with box "grace " is cleared, but box "gracious" is kept.
        if (!(filter.isEmpty()) && filter.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
        }
    }

    private List<Music> getGroupMusicList() {
        Profile profile = setupGroupFilterLayout.getProfile();
        // A null profile means no group is selected, so every song is listed.
        return profile == null ? MusicController.INSTANCE.list : profile.filterMusics(MusicController.INSTANCE.list);
    }

    private void search() {
        search(editTextSearch.getText().toString().trim());
    }

    private void search(String search) {
        // A query made only of spaces counts as empty: "   " becomes "" and resets the list
        // instead of searching.
        if (search.replace(" ", "").isEmpty()) {
            clearFilter();
            return;
        }
        // The filter is built here on the UI thread, so the background task never reads the check
        // boxes.
        final MusicFilter filter = createMusicFilter(search);
        final String s = search;
        // The back-key hook is overridden with an empty body while the search runs.
        PopUpWaiting popUpWaiting = new PopUpWaiting(getContext(), getContext().getString(R.string.word_searching)) {
            @Override
            public void onKeyCodeBackPressed() {

            }
        };
        popUpWaiting.show();
        new AsyncTask<Void, Void, List<Music>>() {
            @Override
            protected List<Music> doInBackground(Void... voids) {
                return MusicUtils.filter(getGroupMusicList(), filter);
            }

            @Override
            protected void onPostExecute(List<Music> music) {
                super.onPostExecute(music);
                // onPostExecute runs on the UI thread, so the adapter and label can be changed
                // here.
                updateListAdapter(s, music);
                popUpWaiting.dismiss();
                // after a short delay, reapply the layout params so the filter label gets remeasured
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The 100 ms wait happens off the UI thread; the following onPostExecute
                        // is back on it.
                        Utils.sleep(100);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The label is first set to wrap_content and then to zero width with
                        // weight 1.0 and centered, so it takes the remaining width of its
                        // LinearLayout parent.
                        textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textViewFilter.invalidate();
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                        layoutParams.gravity = Gravity.CENTER;
                        textViewFilter.setLayoutParams(layoutParams);
                        textViewFilter.invalidate();
                        linearLayoutFilter.invalidate();
                    }
                }.execute();
            }
        }.execute();
    }

    private void updateListAdapter(String s, List<Music> music) {
        // This label text becomes the applied query that updateFragment and the check boxes later
        // rerun.
        textViewFilter.setText(s);
        // Setting GONE before VISIBLE makes the bar go through a visibility change even when it
        // was already shown.
        linearLayoutFilter.setVisibility(View.GONE);
        linearLayoutFilter.setVisibility(View.VISIBLE);
        // An empty result still installs an empty adapter and keeps the filter bar, adding the
        // no-lyrics message.
        textViewNoLyricsFound.setVisibility(music.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ExpandableListViewMusic(getContext(), music, s));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    @Override
    public boolean onBackPressed() {
        boolean closed = false;
        // Collapses every expanded group and returns true only if at least one was open, so a back
        // press with all groups closed is left to the caller.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                listView.collapseGroup(i);
                closed = true;
            }
        }
        return closed;
    }

    @Override
    public void updateFragment() {
        // Any exception is swallowed, including the NullPointerException from a call before
        // onCreateView has bound the views.
        try {
            textViewEmpty.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.VISIBLE : View.GONE);
            linearLayoutSearch.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.GONE : View.VISIBLE);
            linearLayoutChecks.setVisibility(MusicController.INSTANCE.list.isEmpty() ? View.GONE : View.VISIBLE);
            setupGroupFilterLayout.setup(getContext());

            // A query still applied is rerun against the refreshed list; with no query or no songs
            // left the list is reset instead.
            String search = textViewFilter.getText().toString();
            if (!search.isEmpty() && !MusicController.INSTANCE.list.isEmpty()) {
                search(search);
            } else {
                clearFilter();
            }
        } catch (Exception ignore) {
        }
    }

    private MusicFilter createMusicFilter(String query) {
        // Combines the four check box states with the query into one MusicFilter.
        return (MusicFilter) new MusicFilter()
                .setTitle(chkbxTitle.isChecked())
                .setArtist(chkbxArtist.isChecked())
                .setNote(chkbxNote.isChecked())
                .setLyrics(chkbxLyrics.isChecked())
                .setSearch(query);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_lyrics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_lyrics_action_web_search) {
            Intent intent = new Intent(getContext(), LyricsWebSearchActivity.class);
            // The web search activity gets a search model and the trimmed box text as its starting
            // input.
            intent.putExtra("search_action_model", new IWebSearchHolyrics());
            intent.putExtra("default_input", editTextSearch.getText().toString().trim());
            startActivityForResult(intent, WEB_SEARCH_RESPONSE);
        }
        if (id == R.id.menu_lyrics_action_create) {
            // The new song starts with a millisecond-based id, which newMusic still checks for
            // clashes.
            newMusic(com.prirotia.holyrics.model.Music.create(Utils.generateMillisecondId()));
        }
        // Both actions fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void popupSettings() {
        // Builds a one-item settings list for the show-archived-items option and opens it in a
        // popup.
        ArrayList list = new ArrayList<>();
        Sets.MUSIC_SHOW_ARCHIVED_ITEMS.toEditItemBool(getString(R.string.msg_show_archived_items)).add(list);
        PopupSettings.open(getContext(), list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failed web search falls into the NEW_MUSIC case, whose own result check skips it, and
        // then into default; the NEW_MUSIC case also always continues into default, so
        // super.onActivityResult runs in both.
        switch (requestCode) {
            case WEB_SEARCH_RESPONSE:
                if (resultCode == Activity.RESULT_OK) {
                    newMusic((Music) data.getSerializableExtra("music"));
                    break;
                }
            case NEW_MUSIC_RESPONSE:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.safeException(new Runnable() {
                        @Override
                        public void run() {
                            // A missing extra reads as -1; when no song matches, the label is left
                            // unchanged.
                            com.prirotia.holyrics.model.Music music = MusicController.get(data.getLongExtra("music-id", -1));
                            if (music != null) {
                                // The label becomes e.g. "id:42"; onResume, which runs after this
                                // callback, calls updateFragment, which searches for that text.
                                textViewFilter.setText("id:" + music.getId());
                            }
                        }
                    });
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void newMusic(Music music) {
        // Keeps drawing new ids until the id is positive and unused by any stored song, so a web
        // result with id 0 or an existing id gets replaced.
        while (music.getId() <= 0 || MusicController.get(music.getId()) != null) {
            ReflectionUtils.setField(music, "id", Utils.generateMillisecondId());
        }
        Intent intent = new Intent(getContext(), LyricsEditActivity.class);
        intent.putExtra("music", music);
        // The editor receives the song and the new-song flag, and its result comes back under
        // NEW_MUSIC_RESPONSE.
        intent.putExtra("new-music", true);
        startActivityForResult(intent, NEW_MUSIC_RESPONSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list on each resume, so changes made in other screens or results set in
        // onActivityResult show up.
        Utils.safeException(new Runnable() {
            @Override
            public void run() {
                updateFragment();
            }
        });
    }
}
