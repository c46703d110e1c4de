/*
 * Takes a list of songs from the intent and builds a streaming playlist of the given link type
 * from them. First it looks up a track link for each song, using the link the song already stores
 * or, failing that, an online search that yields exactly one result. If every song resolves to a
 * track ID, the playlist is created and opened right away. Otherwise one editable field per song
 * lets the user paste or correct links before pressing the create button. IDs the user changes are
 * written back to the songs, so the same lookup finds them next time.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.model.pojo.ResultItemWrapper;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SongInfoUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class StreamingCreatePlaylistActivity extends DefaultActivity {

    private static final int MINIMUM_QUANTITY = 2;
    private static final int MAXIMUM_QUANTITY = 50;
    private transient URIType type;
    private transient boolean backing_track;
    private final transient List<Music> musics = new ArrayList<>();
    private final transient List<Pair<Music, EditText>> texts = new ArrayList<>();
    private final transient LinkedHashMap<Music, String> mapSongTrack = new LinkedHashMap<>();
    private LinearLayout linearLayoutTracks;
    private Button buttonCreate;
    private AdView mAdView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_create_playlist);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Intent intent = getIntent();
        final Object list = intent.getSerializableExtra("musics");
        if (list instanceof List<?>) {
            for (Object o : (List<?>) list) {
                if (o instanceof Music) {
                    musics.add((Music) o);
                }
            }
        }
        // Only lists of 2 to 50 songs are accepted. A list that is too short or too long shows a
        // message whose dismissal closes the activity, and init never runs.
        if (musics.size() > 1) {
            if (musics.size() <= 50) {
                // The link type and the backing-track flag select which of a song's stored links
                // are read and written throughout.
                type = (URIType) intent.getSerializableExtra("type");
                backing_track = intent.getBooleanExtra("backing_track", false);
                buttonCreate = (Button) findViewById(R.id.buttonCreate);
                linearLayoutTracks = (LinearLayout) findViewById(R.id.linearLayoutTracks);
                init(toolbar);
            } else {
                PopUpFactory.msg(this, createMsgErrorMaximumQtd(), this::finish);
            }
        } else {
            PopUpFactory.msg(this, R.string.msg_empty_list, this::finish);
        }
    }

    private String createMsgErrorMaximumQtd() {
        return getString(R.string.word_error) + "\n" + getString(R.string.msg_maximum_quantity) + ": " + StreamingCreatePlaylistActivity.MAXIMUM_QUANTITY;
    }

    private void init(final Toolbar toolbar) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(type.model.getName() + " " + "(Playlist)");
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        buttonCreate.setOnClickListener(view -> create());
        // The button stays disabled until setupViews has built the editable fields, so create
        // never runs against an empty texts list.
        buttonCreate.setEnabled(false);
        load();
    }

    private void load() {
        new MyAsyncTask<Void, String>() {
            @Override
            public String doInBackground(Void params) throws Exception {
                for (final Music music : musics) {
                    // An empty entry is put first so every song has a slot even if all lookups
                    // fail. The map keeps songs in list order, and later puts for the same key do
                    // not move it.
                    mapSongTrack.put(music, "");
                    String uri = music.getURI(type, backing_track);
                    if (StrUtils.accept(uri)) {
                        mapSongTrack.put(music, uri);
                        continue;
                    }
                    // up to two attempts; only an exact single match is used
                    for (int i = 0; i < 2; i++) {
                        try {
                            List<ResultItemWrapper> list = SongInfoUtils.searchSongInfo(music);
                            if (list.size() == 1) {
                                ResultItemWrapper wrapper = list.get(0);
                                // When setIfEmpty reports a change, the song is saved through
                                // MusicController so the filled-in details persist.
                                if (wrapper.setIfEmpty(music, true)) {
                                    MusicController.set(StreamingCreatePlaylistActivity.this, music);
                                }
                                String streaming = wrapper.getStreaming(type, backing_track);
                                mapSongTrack.put(music, streaming);
                            }
                            // Any search that does not throw ends the retries, even one with zero
                            // or several results. Only an exception leads to the second attempt.
                            break;
                        } catch (Exception ex) {
                        }
                    }
                }
                // The IDs list follows the song order, because the map iterates in insertion
                // order.
                final List<String> ids = new ArrayList<>(mapSongTrack.values());
                for (int i = 0; i < ids.size(); i++) {
                    String url = ids.get(i);
                    String id = type.model.extractIDFromURL(url);
                    if (StrUtils.accept(id)) {
                        ids.set(i, id);
                    } else {
                        // A single song without a usable ID stops direct creation. For example,
                        // with 3 songs where the second is still "", the empty result sends the
                        // callback to setupViews instead.
                        return "";
                    }
                }
                // Creation is tried up to 3 times with a one-second pause between tries. The third
                // failure is rethrown, so the callback receives an error.
                for (int i = 1; i <= 3; i++) {
                    try {
                        final String data = SongInfoUtils.createPlaylist(type, ids);
                        type.model.action(StreamingCreatePlaylistActivity.this, type.model.createUriPlaylist(data));
                        break;
                    } catch (Exception ex) {
                        if (i == 3) {
                            throw ex;
                        }
                        Utils.sleep(1000);
                    }
                }
                // "finish" is the marker the callback checks to close the activity after the
                // playlist has been opened.
                return "finish";
            }

            @Override
            public void callback(Result<String> result) {
                if (result.isError()) {
                    result.showError(StreamingCreatePlaylistActivity.this, () -> {
                        finish();
                    });
                } else {
                    // Any other non-error result is the empty string from an unresolved song,
                    // which switches the screen to manual editing.
                    if ("finish".equals(result.t)) {
                        finish();
                    } else {
                        setupViews();
                        mAdView = findViewById(R.id.adView);
                        AdsUtils.showBannerSafePremium(StreamingCreatePlaylistActivity.this, mAdView);
                    }
                }
            }
        }.runPopup(this);
    }

    private void setupViews() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        for (Music music : musics) {
            // Each field's hint is the song's text, and its pair is stored in texts so create and
            // searchItem can read it back by song.
            final TextInputLayout layoutText = (TextInputLayout) inflater.inflate(R.layout.edit_text_hint_default, null, false);
            layoutText.setHint(music.toString());
            final EditText editText = layoutText.findViewById(R.id.editTextDefault);
            texts.add(Pair.create(music, editText));
            // The field is prefilled with the resolved link, or left blank when none was found.
            editText.setText(StrUtils.notNull(mapSongTrack.get(music)));
            linearLayoutTracks.addView(layoutText);
        }
        buttonCreate.setEnabled(true);
    }

    /**
     * Counts only fields whose text yields a valid ID. Blank or unrecognised fields are skipped,
     * so 3 songs with one bad link give 2 IDs and still pass the minimum check.
     */
    public void create() {
        final List<String> ids = getEditedTracks(true);
        if (ids.size() < MINIMUM_QUANTITY) {
            PopUpFactory.msg(this, createMsgErrorMinimumQtd());
        } else if (ids.size() > MAXIMUM_QUANTITY) {
            PopUpFactory.msg(this, createMsgErrorMaximumQtd());
        } else {
            SongInfoUtils.createPlaylistPopup(this, type, ids, result -> {
                if (result.isError()) {
                    result.showError(this);
                } else {
                    final String data = result.t;
                    // On success, the returned data is turned into a playlist URI and opened
                    // before the activity closes.
                    type.model.action(this, type.model.createUriPlaylist(data));
                    finish();
                }
            });
        }
    }

    private String createMsgErrorMinimumQtd() {
        return getString(R.string.word_error) + "\n" + getString(R.string.msg_minimum_quantity) + ": " + StreamingCreatePlaylistActivity.MINIMUM_QUANTITY;
    }

    /**
     * Trims each field and extracts an ID with the link type's own parser; fields with no accepted
     * ID are left out. With save set, a song is updated and persisted only when the new ID differs
     * from the one extracted from its stored link.
     */
    private List<String> getEditedTracks(final boolean save) {
        List<String> list = new ArrayList<>();
        for (Pair<Music, EditText> pair : texts) {
            final EditText editText = pair.getVal();
            String url = editText.getText().toString().trim();
            String id = type.model.extractIDFromURL(url);
            if (StrUtils.accept(id)) {
                list.add(id);
                if (save) {
                    final Music music = pair.getKey();
                    String currtentUrl = music.getURI(type, backing_track);
                    String currtentId = type.model.extractIDFromURL(currtentUrl);
                    if (!StrUtils.notNull(currtentId).equals(id)) {
                        music.setURI(type, backing_track, id);
                        MusicController.set(this, music);
                    }
                }
            }
        }
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UtilsUI.inflateMenu(this, menu, getMenuInflater(), R.menu.menu_streaming_create_playlist);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_streaming_create_playlist_search) {
            searchItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void searchItem() {
        final List<Music> list = new ArrayList<>();
        for (Pair<Music, EditText> pair : texts) {
            // A field counts as empty only when its untrimmed text is "", so a field holding just
            // spaces is not offered here.
            if (pair.getVal().getText().toString().isEmpty()) {
                list.add(pair.getKey());
            }
        }
        if (list.isEmpty()) {
            PopUpFactory.msg(this, R.string.msg_all_items_filled);
        } else {
            final ListItemChooser<Music> itemChooser = new ListItemChooser<>(this, list);
            // Picking a song starts SongInfoUtils.search for it with the same link type and
            // backing-track flag.
            itemChooser.setConsumer((Integer position, Music music) -> {
                SongInfoUtils.search(this, type, backing_track, music);
            });
            itemChooser.setRenderer((TextView textView, Music item) -> {
                textView.setText(item.toString());
            });
            itemChooser.show();
        }
    }
}
