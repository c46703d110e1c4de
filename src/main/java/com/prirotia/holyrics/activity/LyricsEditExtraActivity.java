/*
 * Lets the user edit a song's extra data (key, BPM, time signature, streaming links for voice and
 * backing track, and free-form custom parameters) and returns the edited song to the caller. The
 * song from the intent is cloned, and every control writes into that clone: text fields through
 * onEdit watchers, and key, BPM and time signature through popups that also redraw their label via
 * set. A search popup may change several values of the clone at once, after which updateValues
 * reruns the refresh runnables collected in updateExtraAfterSeach. On exit, askExit compares the
 * clone with the untouched original and either asks, saves or cancels, while saveAndExit puts the
 * clone back under the same "music" extra with RESULT_OK.
 */
package com.prirotia.holyrics.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.BPMUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.popup.PopupEditMusicExtra;
import com.prirotia.holyrics.util.popup.PopupSearchSongInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LyricsEditExtraActivity extends DefaultActivity {

    /**
     * Working copy that every edit writes into and that saveAndExit hands back; it is never the
     * same object as musicOriginal, because init builds it with RWObj.clone.
     */
    private Music music;
    /**
     * Song as received in the intent; it stays unedited and serves as the baseline for isChanged.
     */
    private Music musicOriginal;
    /**
     * Read from the intent extra of the same name, defaulting to false; when true, every exit
     * through askExit saves without asking.
     */
    private transient boolean forceSaveWithoutConfirmation;
    private transient String[] backup;
    private TextView textViewLyricsExtraSongKeyLabel;
    private TextView textViewLyricsExtraSongKey;
    private TextView textViewLyricsExtraBPMLabel;
    private TextView textViewLyricsExtraBPM;
    private TextView textViewLyricsExtraTimeSigLabel;
    private TextView textViewLyricsExtraTimeSig;
    private TextView textViewLyricsExtraSearchLabel;
    private TextView textViewLyricsExtraSearch;
    private AdView mAdView;
    /**
     * Refresh actions keyed by field: "key", "bpm" and "time_sig", plus one per streaming type and
     * role, such as "SPOTIFY#voice" or "SPOTIFY#bt". Each one rereads music when run, so it shows
     * whatever a search wrote into it.
     */
    private final Map<String, Runnable> updateExtraAfterSeach = new HashMap<>();
    /**
     * Parameter names added through the add dialog in this screen; they are merged into the custom
     * list on every rebuild, so they get a field even before the song holds a value for them.
     */
    private final transient List<String> createdExtra = new ArrayList<>();
    private TextView textViewExtraOthersAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null rather than savedInstanceState, so the superclass restores nothing; all
        // state is rebuilt from the intent in init.
        super.onCreate(null);
        setContentView(R.layout.activity_lyrics_extra_edit);
        textViewLyricsExtraSongKeyLabel = (TextView) findViewById(R.id.textViewLyricsExtraSongKeyLabel);
        textViewLyricsExtraSongKey = (TextView) findViewById(R.id.textViewLyricsExtraSongKey);
        textViewLyricsExtraBPMLabel = (TextView) findViewById(R.id.textViewLyricsExtraBPMLabel);
        textViewLyricsExtraBPM = (TextView) findViewById(R.id.textViewLyricsExtraBPM);
        textViewLyricsExtraTimeSigLabel = (TextView) findViewById(R.id.textViewLyricsExtraTimeSigLabel);
        textViewLyricsExtraTimeSig = (TextView) findViewById(R.id.textViewLyricsExtraTimeSig);
        textViewLyricsExtraSearchLabel = (TextView) findViewById(R.id.textViewLyricsExtraSearchLabel);
        textViewLyricsExtraSearch = (TextView) findViewById(R.id.textViewLyricsExtraSearch);
        textViewExtraOthersAdd = (TextView) findViewById(R.id.textViewExtraOthersAdd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run after the findViewById calls above, since init attaches listeners to those
        // views and fills them.
        init(toolbar);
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
                askExit();
            }
        });
        forceSaveWithoutConfirmation = this.getIntent().getBooleanExtra("forceSaveWithoutConfirmation", false);
        // init expects a Music under "music"; it is dereferenced immediately after cloning, with
        // no null check.
        musicOriginal = (Music) this.getIntent().getSerializableExtra("music");
        music = RWObj.clone(musicOriginal);
        backup = music.getStrParamsCopy();
        set(textViewLyricsExtraSongKey, music.getSongKey());
        set(textViewLyricsExtraBPM, BPMUtils.toString(music.getBpm()));
        set(textViewLyricsExtraTimeSig, music.getTimeSig());
        // Registered here so that a search result also refreshes the three popup-edited labels,
        // not only the text fields.
        updateExtraAfterSeach.put("key", () -> set(textViewLyricsExtraSongKey, music.getSongKey()));
        updateExtraAfterSeach.put("bpm", () -> set(textViewLyricsExtraBPM, BPMUtils.toString(music.getBpm())));
        updateExtraAfterSeach.put("time_sig", () -> set(textViewLyricsExtraTimeSig, music.getTimeSig()));
        // One listener serves every clickable view, and a label opens the same editor as its
        // value.
        final View.OnClickListener listener = (v) -> {
            if ((v == textViewLyricsExtraSongKey) || (v == textViewLyricsExtraSongKeyLabel)) {
                onclickSongKey();
            } else if ((v == textViewLyricsExtraBPM) || (v == textViewLyricsExtraBPMLabel)) {
                onclickBPM();
            } else if ((v == textViewLyricsExtraTimeSig) || (v == textViewLyricsExtraTimeSigLabel)) {
                onclickTimeSig();
            } else if ((v == textViewLyricsExtraSearch) || (v == textViewLyricsExtraSearchLabel)) {
                onclickSearch();
            } else if (v == textViewExtraOthersAdd) {
                onclickAddExtra();
            }
        };
        textViewLyricsExtraSongKeyLabel.setOnClickListener(listener);
        textViewLyricsExtraSongKey.setOnClickListener(listener);
        textViewLyricsExtraBPMLabel.setOnClickListener(listener);
        textViewLyricsExtraBPM.setOnClickListener(listener);
        textViewLyricsExtraTimeSigLabel.setOnClickListener(listener);
        textViewLyricsExtraTimeSig.setOnClickListener(listener);
        textViewLyricsExtraSearchLabel.setOnClickListener(listener);
        textViewLyricsExtraSearch.setOnClickListener(listener);
        textViewExtraOthersAdd.setOnClickListener(listener);
        // Runs after music is set because the streaming and custom fields are filled from it.
        setupViewsExtra();
        mAdView = (AdView) findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
    }

    /**
     * The dialog's text becomes a new parameter name, and the list is rebuilt with that name as
     * focus so its field gets focus and is scrolled to. Adding a name that already exists still
     * yields only one field, because the merge skips names already listed.
     */
    private void onclickAddExtra() {
        final String loc = getString(R.string.word_extra) + " - " + getString(R.string.msg_new_item);
        PopUpFactory.inputDialog(LyricsEditExtraActivity.this, loc, (t) -> {
            createdExtra.add(t);
            Utils.runOnUIThread(() -> setupViewsUserExtra(t));
        });
    }

    private void setupViewsExtra() {
        TextView textViewStreamVoice = (TextView) findViewById(R.id.textViewStreamVoice);
        textViewStreamVoice.setText("Streaming" + " - " + getString(R.string.word_voice));
        TextView textViewStreamBackingTrack = (TextView) findViewById(R.id.textViewStreamBackingTrack);
        textViewStreamBackingTrack.setText("Streaming" + " - " + getString(R.string.word_backing_track));
        ((TextView) findViewById(R.id.textViewExtraOthers)).setText(getString(R.string.word_extra));
        LinearLayout linearLayoutStreamVoice = (LinearLayout) findViewById(R.id.linearLayoutStreamVoice);
        LinearLayout linearLayoutStreamBackingTrack = (LinearLayout) findViewById(R.id.linearLayoutStreamBackingTrack);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Each type gets two fields: the voice field reads and writes the URI with false, and the
        // backing-track field uses true.
        URIType[] uris = new URIType[]{URIType.SPOTIFY, URIType.YOUTUBE, URIType.DEEZER};
        for (final URIType type : uris) {
            TextInputLayout textInputLayout = (TextInputLayout) layoutInflater.inflate(R.layout.edit_text_hint_default, null, false);
            textInputLayout.setHint(type.toString());
            TextView textView = (TextView) textInputLayout.findViewById(R.id.editTextDefault);
            textView.setText(music.getURI(type, false));
            // The text is set before the watcher is attached, so filling the field does not write
            // back into music.
            textView.addTextChangedListener(onEdit(t -> music.setURI(type, false, t)));
            updateExtraAfterSeach.put(type.name() + "#" + "voice", () -> textView.setText(music.getURI(type, false)));
            linearLayoutStreamVoice.addView(textInputLayout);
            textInputLayout = (TextInputLayout) layoutInflater.inflate(R.layout.edit_text_hint_default, null, false);
            textInputLayout.setHint(type.toString());
            TextView textViewBackingTrack = (TextView) textInputLayout.findViewById(R.id.editTextDefault);
            textViewBackingTrack.setText(music.getURI(type, true));
            textViewBackingTrack.addTextChangedListener(onEdit(t -> music.setURI(type, true, t)));
            updateExtraAfterSeach.put(type.name() + "#" + "bt", () -> textViewBackingTrack.setText(music.getURI(type, true)));
            linearLayoutStreamBackingTrack.addView(textInputLayout);
        }
        // Null focus means the rebuild moves focus to no field.
        setupViewsUserExtra(null);
        final SpannableString content = new SpannableString("(" + getString(R.string.word_add) + ")");
        // The span runs from 1 to length - 1, so the brackets stay plain: for "(Add)" (length 5)
        // only indices 1 to 4, "Add", are underlined.
        content.setSpan(new UnderlineSpan(), 1, content.length() - 1, 0);
        textViewExtraOthersAdd.setText(content);
    }

    /**
     * Rebuilds the custom-parameter section from scratch; removeAllViews comes first so repeated
     * calls, one per added name, do not stack duplicate fields. The list is re-sorted with
     * StringUtils.compare only when names were added here; otherwise it keeps the order returned
     * by MusicUtils.getAllCustomParamKey.
     */
    private void setupViewsUserExtra(final String focus) {
        LinearLayout linearLayoutExtraOthers = (LinearLayout) findViewById(R.id.linearLayoutExtraOthers);
        linearLayoutExtraOthers.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        List<String> extra = MusicUtils.getAllCustomParamKey();
        if (!createdExtra.isEmpty()) {
            for (String t : createdExtra) {
                if (!extra.contains(t)) {
                    extra.add(t);
                }
            }
            Collections.sort(extra, (a, b) -> {
                return StringUtils.compare(a, b);
            });
        }
        for (final String param : extra) {
            TextInputLayout textInputLayout = (TextInputLayout) layoutInflater.inflate(R.layout.edit_text_hint_default, null, false);
            textInputLayout.setHint(param);
            TextView textView = (TextView) textInputLayout.findViewById(R.id.editTextDefault);
            textView.setText(music.getCustomParamS(param));
            // An edit to a field writes its trimmed text under that parameter name.
            textView.addTextChangedListener(onEdit(t -> music.setCustomParam(param, t)));
            linearLayoutExtraOthers.addView(textInputLayout);
            if (param.equals(focus)) {
                // Focus and scroll are posted with a 300 ms delay instead of running inline, so
                // they happen after the freshly added field is attached.
                Utils.runOnUIThread(300L, () -> {
                    textView.requestFocus();
                    UtilsUI.scrollTo(textView);
                });
            }
        }
    }

    /**
     * Writes a field's text into the song as it is typed; nothing else reads these fields.
     */
    private static TextWatcher onEdit(Consumer<String> set) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means "  120 " is stored as "120", and a field holding only spaces
                // stores an empty string.
                set.accept(s.toString().trim());
            }
        };
    }

    private void onclickSongKey() {
        // Each popup callback first stores the choice, then redraws from the getter, so the label
        // shows what the model holds rather than the raw popup value.
        PopupEditMusicExtra.editSongKey(this, music.getSongKey(), (ski) -> {
            music.setSongKey(ski);
            set(textViewLyricsExtraSongKey, music.getSongKey());
        });
    }

    private void onclickBPM() {
        PopupEditMusicExtra.editBPM(this, music.getBpm(), (bm) -> {
            music.setBpm(bm);
            set(textViewLyricsExtraBPM, BPMUtils.toString(music.getBpm()));
        });
    }

    private void onclickTimeSig() {
        PopupEditMusicExtra.editTimeSig(this, music.getTimeSig(), (ts) -> {
            music.setTimeSig(ts);
            set(textViewLyricsExtraTimeSig, music.getTimeSig());
        });
    }

    private void onclickSearch() {
        // The search gets the live working copy and may change it directly; updateValues is the
        // callback that redraws every field afterwards.
        PopupSearchSongInfo.search(this, music, this::updateValues);
    }

    private void updateValues() {
        // Runs all refresh actions on the UI thread, because they set view text.
        Utils.runOnUIThread(() -> {
            for (Map.Entry<String, Runnable> e : updateExtraAfterSeach.entrySet()) {
                e.getValue().run();
            }
        });
    }

    private void set(final TextView textView, final Object value) {
        final String sValue = String.valueOf(value);
        // String.valueOf turns a null into "null", so a missing value, an empty string and "0" all
        // show as blank with a leading edit icon; any other value is shown as is and the icon is
        // removed.
        if (sValue.isEmpty() || sValue.equalsIgnoreCase("null") || sValue.equals("0")) {
            textView.setText("");
            int color = UtilsUI.getColor(this, R.attr.colorPrimaryText);
            textView.setCompoundDrawablesWithIntrinsicBounds(Img.load(this, R.drawable.ic_edit_24, color), null, null, null);
        } else {
            textView.setText(sValue);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void askExit() {
        // There are three outcomes: with the force flag set it saves directly; with changes
        // present it asks (yes saves, no cancels); with no changes it just closes with
        // RESULT_CANCELED.
        if (forceSaveWithoutConfirmation || isChanged()) {
            if (forceSaveWithoutConfirmation) {
                saveAndExit();
            } else {
                PopUpFactory.confirmYesNo(this, R.string.msg_ask_save_changes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                saveAndExit();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                setResult(RESULT_CANCELED);
                                finish();
                                break;
                        }
                    }
                });
            }
        } else {
            finish();
            setResult(RESULT_CANCELED);
        }
    }

    private boolean isChanged() {
        // Only what MusicUtils.isEqualsExtra compares counts as a change here.
        return !MusicUtils.isEqualsExtra(musicOriginal, music);
    }

    private void saveAndExit() {
        final Intent intent = new Intent();
        // Uses the same "music" key the caller used for input.
        intent.putExtra("music", music);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-cancel decision as the toolbar close icon.
        askExit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        UtilsUI.inflateMenu(this, menu, getMenuInflater(), R.menu.menu_edit_lyrics_extra);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_lyrics_extra_action_save:
                // The menu save skips the change check and the confirmation, and always returns
                // the clone.
                saveAndExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
