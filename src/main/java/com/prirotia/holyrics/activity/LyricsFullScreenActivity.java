/*
 * Shows the paragraphs of a song or a slide set as a full-screen list, keeping the display awake.
 * onCreate resolves the source from the intent, derives the paragraphs and, for songs, a key; init
 * then hands those paragraphs to a ListViewFullScreen adapter. The adapter pulls the current
 * transposition through getSongKeyTransformToShow, so changeChordKey and the settings popup only
 * have to update state and call notifyDataSetChanged. When volume control is enabled, the volume
 * keys move the selection up and down the list.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.enums.Align;
import com.prirotia.holyrics.model.enums.EnumChordKey;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.inputparam.InputArray;
import com.prirotia.holyrics.model.inputparam.InputParam;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.model.pojo.Line;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.modelinterface.ListViewFullScreen;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.SettingsUI;
import com.prirotia.holyrics.util.UICreate;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupEditMusicExtra;
import com.prirotia.holyrics.util.popup.PopupSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LyricsFullScreenActivity extends DefaultActivity {

    /**
     * Holds a Music, a Slides or null; extractParagraphs and extractSongKey both branch on its
     * type, so it must be set before either runs.
     */
    private Object source;
    private List<ParagraphApp> paragraphs;
    private ListView listView;
    private ListViewFullScreen listViewAdapter;
    private AdView mAdView;
    /**
     * Stays null for slides, for a missing source, or when no key can be found from the song's
     * field or chords; a null key disables transposition.
     */
    private EnumSongKey songKey = null;
    /**
     * Offset in EnumChordKey ordinal steps from the song's own key; 0 shows chords as written.
     */
    private int songKeyTransform = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holyrics_full_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        source = extractSource(getIntent());
        paragraphs = extractParagraphs();
        listView = (ListView) findViewById(R.id.listView);
        songKey = extractSongKey();
        init(toolbar);
    }

    /**
     * "music" is checked first, so it wins if both extras exist. A missing or wrongly typed extra
     * yields null, which later gives an empty list and no key.
     */
    private Object extractSource(final Intent intent) {
        Serializable v = intent.getSerializableExtra("music");
        if (v instanceof Music) {
            return v;
        }
        v = intent.getSerializableExtra("slides");
        if (v instanceof Slides) {
            return v;
        }
        return null;
    }

    private List<ParagraphApp> extractParagraphs() {
        if (source instanceof Music) {
            return ((Music) source).getParagraphsInOrderWithComment();
        } else if (source instanceof Slides) {
            return ((Slides) source).getParagraphs(true);
        } else {
            return new ArrayList<>();
        }
    }

    private EnumSongKey extractSongKey() {
        if (source instanceof Music) {
            // se possuir campo KEY, não faz nada
            final EnumSongKey key = ((Music) source).getSongKey();
            // A key that isNone falls through to detection from chords; if detection finds
            // nothing, the method returns null.
            if (!key.isNone()) {
                return key;
            }
            // se não tiver identifica a KEY pelos acordes
            final EnumChordKey chordKey = MusicUtils.identifyChordKey((Music) source);
            if (chordKey == null) {
                return null;
            } else {
                return chordKey.toSongKey(true); // TODO definir default major
            }
        } else {
            return null;
        }
    }

    private void init(final Toolbar toolbar) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        // A method reference, not a value, is passed, so the adapter always reads the latest
        // transform when it redraws.
        listViewAdapter = new ListViewFullScreen(this, paragraphs, listView, this::getSongKeyTransformToShow);
        listView.setAdapter(listViewAdapter);
        listView.invalidate();
        mAdView = (AdView) findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // With volume control off, every key goes straight to super.
        if (!SettingsCache.isVolumeControl(this)) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            // While Utils.blockVolume() is true, a volume key press is consumed without moving the
            // selection.
            if (Utils.blockVolume()) {
                return true;
            }
            switch (keyCode) {
                // Up selects the previous item and down the next, both only on ACTION_DOWN; key-up
                // events go to super.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (listViewAdapter != null) {
                        listViewAdapter.selectPrevious(listView);
                        return true;
                    }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (listViewAdapter != null) {
                        listViewAdapter.selectNext(listView);
                        return true;
                    }
                default:
                    return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        UtilsUI.inflateMenu(this, menu, getMenuInflater(), R.menu.menu_lyrics_fullscreen);
        try {
            // Only comment lines that contain a chord count. The break leaves only the inner loop,
            // so the scan goes on but hasChord stays true.
            boolean hasChord = false;
            for (ParagraphApp p : paragraphs) {
                for (Line l : p.lines) {
                    if (l.comment && l.containsChord()) {
                        hasChord = true;
                        break;
                    }
                }
            }
            // If anything throws before this point, the catch leaves the chord item as it was
            // inflated.
            if (!hasChord) {
                menu.findItem(R.id.menu_lyrics_fullscreen_action_chord).setVisible(false);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_lyrics_fullscreen_action_settings:
                openSettings();
                return true;
            case R.id.menu_lyrics_fullscreen_action_chord:
                changeChordKey();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void changeChordKey() {
        // Without a known key there is nothing to transpose from, so the chord menu does nothing.
        if (songKey == null) {
            return;
        }
        final EnumChordKey originalChordKey = songKey.toChordKey();
        // The popup starts at the key currently shown, which is the original shifted by the
        // current transform.
        final EnumChordKey changed = originalChordKey.change(songKeyTransform);
        PopupEditMusicExtra.editChordKey(this, changed, songKey.major, (key) -> {
            if (key == null) {
                songKeyTransform = 0;
            } else {
                // The new transform is the distance from the original key, not from the previous
                // choice: original ordinal 2 and picked ordinal 5 give 3, and picking ordinal 0
                // gives -2.
                songKeyTransform = key.ordinal() - originalChordKey.ordinal();
            }
            listViewAdapter.notifyDataSetChanged();
        });
    }

    private int getSongKeyTransformToShow() {
        if (songKey == null) {
            // Returning 0 when there is no key keeps slides and keyless songs untransposed, even
            // if songKeyTransform was left non-zero.
            return 0;
        } else {
            return songKeyTransform;
        }
    }

    private void openSettings() {
        final List<InputParam<?>> items = new ArrayList<>();
        Sets.VIEW_LYRICS_FULLSCREEN_FONT_SIZE.toEditItemFontSize(this).add(items);
        Sets.VIEW_LYRICS_FULLSCREEN_FONT_MONOSPACED.toEditItemBool("Monospaced (font)").add(items); // TODO traduzir
        final EditableItem<String> txtAlign = Sets.VIEW_LYRICS_FULLSCREEN_TEXT_ALIGN.toEditStr(getString(R.string.word_align));
        // Alignment is limited to "CENTER" and "LEFT", with labels taken from Align.toString.
        new InputArray<String>(ArrayUtils.list(new String[]{"CENTER", "LEFT"}), txtAlign).toString((s) -> Align.toString(s, "")).add(items);
        SettingsUI.getShowCommentAsEditItem(this).add(items);
        SettingsUI.getCommentColorAsEditItem(this).add(items);
        Sets.VIEW_LYRICS_FULLSCREEN_SHOW_SLIDE_DESCRIPTION.toEditItemBool(getString(R.string.msg_show_slide_description)).add(items);
        final EditableItem<String> txtColor = Sets.VIEW_LYRICS_FULLSCREEN_SLIDE_DESCRIPTION_COLOR.toEditStr(getString(R.string.msg_slide_description_color));
        UICreate.getDefaultTextColorAsEditItem(this, getString(R.string.word_example), txtColor).add(items);
        // On confirmation the list is redrawn so new font, alignment, comment and description
        // settings take effect at once.
        PopupSettings.openOK(this, items, (d, w) -> listViewAdapter.notifyDataSetChanged());
    }

}
