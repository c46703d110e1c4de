package com.prirotia.holyrics.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Paragraph;
import com.prirotia.holyrics.model.pojo.ChangeEventDelay;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.share.ShareException;
import com.prirotia.holyrics.share.SharePHP;
import com.prirotia.holyrics.share.ShareUIUtils;
import com.prirotia.holyrics.share.ShareUtils;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LyricsEditActivity extends DefaultActivity {

    /**
     * Request code for the extra-info activity; onActivityResult handles only this code combined
     * with RESULT_OK.
     */
    private static final int EDIT_EXTRA_RESPONSE = 795;

    private EditText editTextTitle;
    private EditText editTextArtist;
    private EditText editTextAuthor;
    private EditText editTextCopyright;
    private EditText editTextLyrics;

    private TextView textViewLyricsExtraInfo;

    /**
     * The copy passed in the intent; for existing songs it serves as the baseline that isChanged
     * compares against.
     */
    private Music music;
    /**
     * Stored record looked up by the same id; it can be null, and then saving an existing song
     * writes nothing and the delete item is hidden.
     */
    private Music musicInDB;
    /**
     * Scratch holder for the extra string parameters, so the sub-activity's edits reach a song
     * only when applyChanges copies them.
     */
    private Music musicExtraInfo;
    private boolean newMusic;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_lyrics_edit);
        editTextTitle = (EditText) findViewById(R.id.editTextTitle);
        editTextArtist = (EditText) findViewById(R.id.editTextArtist);
        editTextAuthor = (EditText) findViewById(R.id.editTextAuthor);
        editTextCopyright = (EditText) findViewById(R.id.editTextCopyright);
        editTextLyrics = (EditText) findViewById(R.id.editTextLyrics);
        textViewLyricsExtraInfo = (TextView) findViewById(R.id.textViewLyricsExtraInfo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        init(toolbar);
    }

    private void init(Toolbar toolbar) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askExit();
            }
        });
        // The "music" extra is required, because init dereferences it on the next line.
        music = (Music) getIntent().getSerializableExtra("music");
        musicExtraInfo = Music.create();
        musicExtraInfo.setStrParams(music.getStrParamsCopy());
        musicInDB = MusicController.get(music.getId());
        newMusic = getIntent().getBooleanExtra("new-music", false);
        editTextTitle.setText(music.getTitle());
        editTextArtist.setText(music.getArtist());
        editTextAuthor.setText(music.getAuthor());
        editTextCopyright.setText(music.getCopyright());
        editTextLyrics.setText(music.getLyricsFullTextToEdit());
        // Styles the initial text once, before the watcher exists, so loading the text does not
        // trigger a delayed restyle.
        MusicUtils.setupStyleDocumentLyrics(this, editTextLyrics);
        editTextLyrics.addTextChangedListener(new TextWatcher() {

            // Helper built with 500 ms; its trigger restyles through Utils.runOnUIThread so the
            // view is touched on the UI thread.
            private final ChangeEventDelay<Object> eventDelay = new ChangeEventDelay<>(500L, new ChangeEventDelay.Listener<Object>() {
                @Override
                public void trigger(Object v) {
                    Utils.runOnUIThread(() -> {
                        MusicUtils.setupStyleDocumentLyrics(LyricsEditActivity.this, editTextLyrics);
                    });
                }
            });

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hands every edit to the delay helper instead of restyling the whole document on
                // each keystroke.
                eventDelay.fire();
            }
        });
        // Applies the saved font size and monospace choice; openSettings runs the same method
        // again after its popup.
        setupEditTextLyricsSettings();
        editTextLyrics.setHorizontalScrollBarEnabled(true);
        // Horizontal scrolling keeps each lyric line unwrapped, so wrapping never makes one line
        // look like two.
        editTextLyrics.setHorizontallyScrolling(true);
        textViewLyricsExtraInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicExtraInfo.setTitle(getTitle2());
                musicExtraInfo.setArtist(getArtist());
                musicExtraInfo.setAuthor(getAuthor());
                musicExtraInfo.setLyrics(getLyrics());
                Intent intent = new Intent(LyricsEditActivity.this, LyricsEditExtraActivity.class);
                intent.putExtra("music", musicExtraInfo);
                intent.putExtra("forceSaveWithoutConfirmation", true);
                startActivityForResult(intent, EDIT_EXTRA_RESPONSE);
            }
        });
        mAdView = (AdView) findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
    }

    /**
     * Named getTitle2 because a no-argument getTitle returning String would clash with
     * Activity.getTitle, which returns CharSequence.
     */
    private String getTitle2() {
        // Both isChanged and applyChanges use these getters, so the truncated text (title and
        // artist 128 chars, author 256) is what gets compared and saved.
        return StringUtils.maxLength(editTextTitle.getText().toString(), 128);
    }

    private String getArtist() {
        return StringUtils.maxLength(editTextArtist.getText().toString(), 128);
    }

    private String getAuthor() {
        return StringUtils.maxLength(editTextAuthor.getText().toString(), 256);
    }

    private String getCopyright() {
        return editTextCopyright.getText().toString();
    }

    private String getLyrics() {
        // Lyrics pass through MusicUtils.extractLyrics, so comparison and paragraph splitting work
        // on the extracted text rather than the raw field.
        return MusicUtils.extractLyrics(editTextLyrics.getText().toString());
    }

    private void askExit() {
        EditText[] ets = new EditText[] {
            editTextTitle,
            editTextArtist,
            editTextLyrics
        };
        // Hides the keyboard for the title, artist and lyrics fields before leaving or showing the
        // dialog.
        for (EditText et : ets) {
            Utils.hideKeyboard(this, et);
        }
        if (!isChanged()) {
            finish();
            setResult(RESULT_CANCELED);
            return;
        }
        // Yes saves and leaves through saveAndExit; No cancels and finishes; any other button
        // leaves the screen open.
        PopUpFactory.confirmYesNo(this, R.string.msg_ask_save_changes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    private boolean isChanged() {
        // A new song counts as changed if any field holds more than whitespace or the extra
        // parameters differ; five blank fields and equal extras exit without asking.
        if (newMusic) {
            return !getTitle2().trim().isEmpty()
                    || !getArtist().trim().isEmpty()
                    || !getAuthor().trim().isEmpty()
                    || !getCopyright().trim().isEmpty()
                    || !getLyrics().trim().isEmpty()
                    || !MusicUtils.isEqualsExtra(music, musicExtraInfo);
        } else {
            // Objects.equals tolerates null stored values, but a null stored title against an
            // empty field still counts as a change, because null and "" are not equal.
            return !Objects.equals(music.getTitle(), getTitle2())
                    || !Objects.equals(music.getArtist(), getArtist())
                    || !Objects.equals(music.getAuthor(), getAuthor())
                    || !Objects.equals(music.getCopyright(), getCopyright())
                    || !Objects.equals(music.getLyrics(), getLyrics())
                    || !MusicUtils.isEqualsExtra(music, musicExtraInfo);
        }
    }

    private void saveAndExit() {

        final Context context = this;
        // Decides whether the song is also uploaded; the popup title reflects that choice.
        final boolean saveOnline = ShareUtils.checkEditDataOnline(this);
        final String title = getString(saveOnline ? R.string.msg_saving_online : R.string.word_waiting___);

        new MyAsyncTask<Void, Object>() {

            @Override
            public Object doInBackground(Void v) throws Exception {
                // Always applied to the passed object first, even for existing songs, so the
                // callback can read its id.
                applyChanges(music);
                if (newMusic) {
                    music.updateModifiedTime();
                    if (saveOnline) {
                        // The upload runs before the local save, and a failed upload throws
                        // result.err, so the local add is skipped and the callback receives the
                        // error.
                        Result result = SharePHP.setOnline(context, music);
                        if (result.isError()) {
                            throw (Exception) result.err;
                        }
                    }
                    MusicController.add(context, music);
                } else if (musicInDB != null) {
                    // For existing songs the stored record gets the new modified time and the
                    // edits, then goes to MusicController.reorder rather than add.
                    musicInDB.updateModifiedTime();
                    applyChanges(musicInDB);
                    if (saveOnline) {
                        Result result = SharePHP.setOnline(context, musicInDB);
                        if (result.isError()) {
                            throw (Exception) result.err;
                        }
                    }
                    MusicController.reorder(context, musicInDB);
                }
                // Also reached when the song is not new and musicInDB is null, in which case
                // neither branch saved anything.
                return Result.ok("");
            }

            @Override
            public void callback(Result<Object> result) {
                // On any error the screen stays open: share errors offer an offline-only save, and
                // other errors are simply shown.
                if (result.isError()) {
                    if (result.err instanceof ShareException) {
                        ShareUIUtils.errorAskSaveOnlyOffline(context, result);
                    } else {
                        result.showError(context);
                    }
                    return;
                }
                Intent intent = new Intent();
                // The caller receives the song id under "music-id" together with RESULT_OK.
                intent.putExtra("music-id", music.getId());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            protected String getPopupTitle() {
                return title;
            }

        }.runPopup(this);
    }

    private void applyChanges(Music music) {
        // Paragraph counts before and after the lyrics change decide whether the custom order is
        // kept. Going from 4 to 5 paragraphs gives c0=4 and c1=5, so the order is cleared. Edits
        // that keep 4 paragraphs keep the order.
        int c0 = music.getParagraphsSize();
        music.setTitle(getTitle2());
        music.setArtist(getArtist());
        music.setAuthor(getAuthor());
        List<Paragraph> paragraphs = getParagraphs();
        // The parsed paragraphs are stored as plain lyrics plus a separate formatting string.
        String lyrics = MusicUtils.toLyrics(paragraphs);
        String formatting = MusicUtils.toFormatting(paragraphs);
        music.setLyrics(lyrics);
        music.setFormatting(formatting);
        int c1 = music.getParagraphsSize();
        if (c1 != c0) {
            music.setOrder("");
        }
        // Extra parameters come from the scratch song, so changes from the extra-info screen are
        // saved only here.
        music.setStrParams(musicExtraInfo.getStrParamsCopy());
        music.setCopyright(getCopyright());
        music.setCreatedOrEditedByApp(true);
    }

    @Override
    public void onBackPressed() {
        askExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UtilsUI.inflateMenu(this, menu, getMenuInflater(), R.menu.menu_edit_lyrics);
        // remove trash icon (new / don't exists)
        try {
            // Delete is hidden for new songs and for songs with no stored record; the catch
            // ignores a failed item lookup.
            if (newMusic || musicInDB == null) {
                menu.findItem(R.id.menu_edit_lyrics_action_delete).setVisible(false);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_edit_lyrics_action_save) {
            saveAndExit();
            return true;
        } else if (id == R.id.menu_edit_lyrics_action_settings) {
            openSettings();
            return true;
        } else if (id == R.id.menu_edit_lyrics_action_delete) {
            String msg = getString(R.string.msg_ask_remove);
            // With both auto-update settings on, the confirmation adds a notice and a tip about
            // deleting while auto-update is enabled.
            if (Sets.UPDATE_ON_START.is() && Sets.UPDATED_FROM_WEB.is()) {
                msg += "\n \n" + getString(R.string.msg_auto_update_enabled) + ".\n";
                msg += getString(R.string.msg_tip_delete_item_when_auto_update_enabled) + ".\n";
            }
            // After confirmation the song is removed by id, the result is set to cancelled and the
            // screen closes before the toast.
            PopUpFactory.confirm(this, msg, () -> {
                MusicController.remove(this, music.getId());
                setResult(RESULT_CANCELED);
                finish();
                PopUpFactory.toast(this, getString(R.string.word_done));
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSettings() {
        ArrayList items = new ArrayList<>();
        Sets.VIEW_EDIT_LYRICS_FONT_SIZE.toEditItemFontSize(this).add(items);
        Sets.VIEW_EDIT_LYRICS_FONT_MONOSPACED.toEditItemBool("Monospaced (font)").add(items);
        PopupSettings.openOK(this, items, (dialog, id) -> {
            setupEditTextLyricsSettings();
        });
    }

    private void setupEditTextLyricsSettings() {
        // font size
        editTextLyrics.setTextSize(Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
        // font
        editTextLyrics.setTypeface(Sets.VIEW_EDIT_LYRICS_FONT_MONOSPACED.is() ? Typeface.MONOSPACE : Typeface.DEFAULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than OK, goes to the superclass.
        if (requestCode != EDIT_EXTRA_RESPONSE || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Music musicExtra = (Music) data.getSerializableExtra("music");
        // Only the extra parameters and possibly the author are taken back; the other fields
        // returned by the sub-activity are ignored.
        musicExtraInfo.setStrParams(musicExtra.getStrParamsCopy());
        String author = musicExtra.getAuthor();
        String text = getAuthor();
        // The author field is filled only when the returned author passes StrUtils.accept and the
        // current field does not, so typed text is never overwritten.
        if (StrUtils.accept(author) && !StrUtils.accept(text) && !author.equals(text)) {
            Utils.runOnUIThread(() -> {
                editTextAuthor.setText(author);
            });
        }
    }

    private List<Paragraph> getParagraphs() {
        final List<Paragraph> paragraphs = new ArrayList<>();
        final String lyrics = getLyrics();
        // The regex splits on runs of exactly two newlines. "a\n\n\nb" gives "a" and "\nb",
        // "a\n\n\n\nb" gives "a", "" and "b", and trailing empty pieces are dropped.
        final String[] split = lyrics.split("\n{2}");
        Paragraph p;
        String label = "";
        for (int i = 0; i < split.length; i++) {
            p = MusicUtils.createParagraph(split[i]);
            p.setForceFormatting(true);
            // Slide indexes are 1-based, following the split order.
            p.setSlideIndex(i + 1);
            String toFormatting = p.getFormattingLabel();
            // A paragraph with its own formatting label sets the label for the ones that follow.
            // If paragraph 1 has label L and paragraphs 2 and 3 have none, both get L as
            // "slide_label_to_renderer". Paragraphs before any label get "", and labelled
            // paragraphs get no extra.
            if (StrUtils.accept(toFormatting)) {
                label = toFormatting;
            } else {
                p.setExtra("slide_label_to_renderer", label);
            }
            paragraphs.add(p);
        }
        return paragraphs;
    }
}
