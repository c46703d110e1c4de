/*
 * Drives a remote control for Bible projection: the screen shows the previous, current and next
 * verse, and its buttons ask a remote service to move, show or hide the verse. Every move runs
 * RemoteControlBibleWS off the main thread and stores the reply string through
 * Utils.setIDAndCurrentVerse. update() then redraws the screen from the stored position and the
 * three "\n\n"-separated text parts. The static firstOpen flag decides whether creating the view
 * clears the stored verse, searches for the host and connects. The show field follows the toggle
 * button and is sent with moves. Failures clear show and offer a retry or a password prompt.
 */
package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.activity.SearchVerseActivity;
import com.prirotia.holyrics.activity.ThemeChooserActivity;
import com.prirotia.holyrics.model.BibleSettings;
import com.prirotia.holyrics.model.pojo.BibleVersion;
import com.prirotia.holyrics.modelinterface.ButtonRemoteControlCustom;
import com.prirotia.holyrics.modelinterface.IDispatchKey;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.PopUpBibleHistory;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupSelectVerseFromChapterList;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.InvalidKeyException;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.RemoteControlBibleWS;
import com.prirotia.holyrics.webservice.SendParamBible;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hosted as an IFragment that can take back presses and key dispatch. The views are bound in
 * onCreateView before init() attaches listeners, so init() must not run earlier.
 */
public class RemoteControlBibleFragment extends Fragment implements IFragment, IDispatchKey {

    /**
     * Static, so it is shared by every instance in the process. It stays true until the first
     * successful connect or a call to consumeFirstOpen. Until then, creating the view resets the
     * stored verse and starts the host search.
     */
    private static boolean firstOpen = true;

    private TextView textViewVerse;
    private ScrollView scrollView;
    private Button buttonBookName, buttonChapter, buttonVerse;
    private ButtonRemoteControlCustom buttonPrevious, buttonNext;
    private ToggleButton toggleButtonShow;
    private ImageButton imageButtonHistory, imageButtonSettings;
    private LinearLayout linearLayoutButtons, linearLayoutFooter, linearLayoutToggleButton, linearLayoutVerses;

    /**
     * Result codes returned by doInBackground in connect, webService and historySelected, which
     * onPostExecute maps to a refresh, a retry dialog or a password prompt.
     */
    public static final int WB_STATUS_OK = 0;
    public static final int WB_STATUS_CONNECTION_FAILED = 1;
    public static final int WB_STATUS_INVALID_KEY = 2;

    /**
     * Mirrors whether the verse is on display. It is passed to previous and next calls, it makes a
     * new position be re-sent with "show", and it is set back to false whenever a request fails.
     */
    private boolean show;
    /**
     * These request codes must stay distinct from each other and from
     * BibleChooserVerseActivity.REQUEST_CODE, which the chooser uses.
     */
    private static final int SEARCH_VERSE = 7311;
    private static final int THEME_CHOOSER = 8912;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are read by init(), update() and updateOrientation(), so all of them are
        // bound before init() runs.
        View v = inflater.inflate(R.layout.fragment_remote_control_bible, container, false);
        textViewVerse = (TextView) v.findViewById(R.id.textViewVerseOnDisplay);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        buttonBookName = (Button) v.findViewById(R.id.buttonBook);
        buttonChapter = (Button) v.findViewById(R.id.buttonChapter);
        buttonVerse = (Button) v.findViewById(R.id.buttonVerse);
        imageButtonSettings = (ImageButton) v.findViewById(R.id.imageButtonSettings);
        linearLayoutVerses = (LinearLayout) v.findViewById(R.id.linearLayoutRemoteControlVerses);
        linearLayoutButtons = (LinearLayout) v.findViewById(R.id.linearLayoutButtons);
        linearLayoutToggleButton = (LinearLayout) v.findViewById(R.id.linearLayoutToggleButton);
        linearLayoutFooter = (LinearLayout) v.findViewById(R.id.linearLayoutFooter);
        buttonPrevious = (ButtonRemoteControlCustom) v.findViewById(R.id.buttonPreviousVerse);
        buttonNext = (ButtonRemoteControlCustom) v.findViewById(R.id.buttonNextVerse);
        toggleButtonShow = (ToggleButton) v.findViewById(R.id.toggleButtonShow);
        imageButtonHistory = (ImageButton) v.findViewById(R.id.buttonHistory);
        init();
        return v;
    }

    private void init() {
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        buttonBookName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooser(0);
            }
        });

        buttonChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooser(1);
            }
        });

        buttonVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooser(2);
            }
        });

        imageButtonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHistory();
            }
        });

        imageButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host for its display settings with a 4000 ms timeout. The reply goes
                // through webServiceResponse, which opens the settings popup.
                Pack pack = Pack.create(true).put("request", "getDisplayedVersesAndVersion");
                webService2(pack, 4000);
            }
        });

        toggleButtonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener runs after the toggle has flipped, so isChecked already holds
                // the new state. Checked sends "show"; unchecked sends "exit", which webService
                // routes to actionExit.
                show = toggleButtonShow.isChecked();
                webService(show ? "show" : "exit");
            }
        });

        // Fires on every change, including the setChecked(false) calls made after failed requests.
        // The frame and text colours therefore always match the toggle, in either the dark or the
        // default theme.
        toggleButtonShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                int color = checked ? MainActivity.DARK_THEME ? R.drawable.line_border_show_on_dark : R.drawable.line_border_show_on_default : MainActivity.DARK_THEME ? R.drawable.line_border_primary_dark_dark : R.drawable.line_border_primary_dark_default;
                scrollView.setBackgroundResource(color);
                textViewVerse.setTextColor(checked ? UtilsUI.getColor(getContext(), R.attr.colorForegroundDisplayed) : UtilsUI.getColor(getContext(), com.google.android.material.R.attr.colorPrimaryDark));
            }
        });
        // Loads the saved history, a list split on ";", into the shared PopUpBibleHistory list.
        // The list is replaced only when the saved value is non-blank, and any failure is ignored
        // so the screen still opens.
        try {
            String key = Utils.EnumKeyList.BIBLE_HISTORY.getKey(getContext(), "");
            if (!key.trim().isEmpty()) {
                PopUpBibleHistory.getHistory().clear();
                Collections.addAll(PopUpBibleHistory.getHistory(), key.split(";"));
            }
        } catch (Exception ignored) {
        }
        // Lays out the views for the current orientation before the first update() fills them.
        updateOrientation(getContext().getResources().getConfiguration().orientation);
        // On first open the stored verse is cleared so no stale position is shown before connect()
        // fetches the current one.
        if (firstOpen) {
            Utils.setIDAndCurrentVerse(getContext(), (String) null);
        }
        update();
        if (firstOpen) {
            // The host search runs only on first open, and connect() runs as its completion
            // callback. Later view creations reuse the stored verse without contacting the host.
            WebServiceUtils.searchHolyrics(getContext(), new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Fetches the host's current position together with the previous and next verse, and stores
     * it. A waiting popup stays up until onPostExecute. A failed connection retries connect()
     * through the not-found dialog, and a rejected key asks for the password, which also retries
     * connect().
     */
    private void connect() {
        PopUpWaitingDelay p = new PopUpWaitingDelay(getContext());
        p.show();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    String currentID_VersePreviousAndNextVerse = RemoteControlBibleWS.getInstance(getContext()).getCurrentID_VersePreviousAndNextVerse();
                    setIDAndCurrentVerse(currentID_VersePreviousAndNextVerse);
                    return WB_STATUS_OK;
                } catch (ConnectionFailedException e) {
                    return WB_STATUS_CONNECTION_FAILED;
                } catch (InvalidKeyException e) {
                    return WB_STATUS_INVALID_KEY;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                p.dismiss();
                switch (integer) {
                    case WB_STATUS_OK:
                        Toast.makeText(getContext(), R.string.word_connected, Toast.LENGTH_SHORT).show();
                        // Only the first successful connect opens the chooser on the book section,
                        // and it clears firstOpen so reconnects later do not reopen it.
                        if (firstOpen) {
                            firstOpen = false;
                            chooser(0);
                        }
                        update();
                        break;
                    case WB_STATUS_CONNECTION_FAILED:
                        WebServiceUtils.holyricsNotFound(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        });
                        break;
                    case WB_STATUS_INVALID_KEY:
                        askPassword();
                        break;
                }
            }
        }.execute();
    }

    /**
     * Stores the reply string that getContent later splits into previous, current and next text.
     */
    private void setIDAndCurrentVerse(String currentID_VersePreviousAndNextVerse) {
        Utils.setIDAndCurrentVerse(getContext(), currentID_VersePreviousAndNextVerse);
    }

    /**
     * After the password is entered, connect() runs again, so the whole position fetch is
     * repeated, not the request that failed.
     */
    public void askPassword() {
        WebServiceUtils.EnumPasswordType.BIBLE_REMOTE_CONTROL.askPassword(getContext(), new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Sends the previous move through webService, which passes the current position and the show
     * flag.
     */
    private void previous() {
        webService("previous");
    }

    /**
     * The next move uses the "skipNext" method name in webService.
     */
    private void next() {
        webService("skipNext");
    }

    /**
     * Runs one move ("previous", "skipNext" or "show") in the background from the stored position,
     * then stores the new reply and refreshes. "exit" returns early to actionExit with no waiting
     * popup. Any other name reports success without storing anything. On a failure the toggle is
     * unchecked, which also restyles the screen. The retry runs the same method again.
     */
    private void webService(final String method) {
        if (method.equals("exit")) {
            actionExit();
            return;
        }
        final PopUpWaitingDelay p = new PopUpWaitingDelay(getContext());
        p.show();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    String verseData = null;
                    switch (method) {
                        case "previous":
                            verseData = RemoteControlBibleWS.getInstance(getContext())
                                    .previous(getBook(), getChapter(), getVerse(), getVerseIndex(), show);
                            break;
                        case "skipNext":
                            verseData = RemoteControlBibleWS.getInstance(getContext())
                                    .next(getBook(), getChapter(), getVerse(), getVerseIndex(), show);
                            break;
                        case "show":
                            verseData = RemoteControlBibleWS.getInstance(getContext())
                                    .show(getBook(), getChapter(), getVerse(), getVerseIndex());
                            break;
                        default:
                            // Leaves the stored verse unchanged, and onPostExecute still calls
                            // update().
                            return WB_STATUS_OK;
                    }
                    setIDAndCurrentVerse(verseData);
                    return WB_STATUS_OK;
                } catch (ConnectionFailedException e) {
                    return WB_STATUS_CONNECTION_FAILED;
                } catch (InvalidKeyException e) {
                    return WB_STATUS_INVALID_KEY;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                p.dismiss();
                switch (integer) {
                    case WB_STATUS_OK:
                        update();
                        break;
                    case WB_STATUS_CONNECTION_FAILED:
                        // Unchecking here fires only the checked-change listener and not the click
                        // listener, so no "exit" is sent; show is cleared by hand.
                        toggleButtonShow.setChecked(false);
                        show = false;
                        WebServiceUtils.holyricsNotFound(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                webService(method);
                            }
                        });
                        break;
                    case WB_STATUS_INVALID_KEY:
                        toggleButtonShow.setChecked(false);
                        show = false;
                        askPassword();
                        break;
                }
            }
        }.execute();
    }

    /**
     * Sends a raw JSON Pack with the given timeout and routes the reply string to
     * webServiceResponse by the pack's "request" value. The two caught exceptions become failed
     * Packs that carry a status word, so onPostExecute handles them through pack.error() in the
     * same path as errors sent back by the host.
     */
    private void webService2(final Pack packSend, final int timeout) {
        final PopUpWaitingDelay p = new PopUpWaitingDelay(getContext());
        p.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return RemoteControlBibleWS.getInstance(getContext()).webService(packSend.toJSon(), timeout);
                } catch (ConnectionFailedException e) {
                    return Pack.create(false, "WB_STATUS_CONNECTION_FAILED").toJSon();
                } catch (InvalidKeyException e) {
                    return Pack.create(false, "WB_STATUS_INVALID_KEY").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                p.dismiss();
                try {
                    Pack pack = Pack.create(s);
                    if (pack.isOk()) {
                        // A successful reply whose "wb" flag is false counts as an outdated host,
                        // and the request is not handled.
                        if (!pack.getBoolean("wb")) {
                            HolyricsWS.outdatedWB(getContext(), null);
                        } else {
                            webServiceResponse(packSend.getString("request", ""), pack);
                        }
                    } else {
                        switch (pack.error()) {
                            case "WB_STATUS_CONNECTION_FAILED":
                                toggleButtonShow.setChecked(false);
                                show = false;
                                WebServiceUtils.holyricsNotFound(getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        webService2(packSend, timeout);
                                    }
                                });
                                break;
                            case "WB_STATUS_INVALID_KEY":
                                toggleButtonShow.setChecked(false);
                                show = false;
                                askPassword();
                                break;
                            // Throws so the shared catch below shows the try-again message. Error
                            // words not listed in this switch are dropped silently.
                            case "exception":
                                throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    UtilsUI.errorTryAgain(getContext());
                }

            }
        }.execute();
    }

    /**
     * Handles successful replies from webService2. "getDisplayedVersesAndVersion" builds a
     * BibleSettings and opens the settings popup. Its confirm runnable sends
     * "setDisplayedVersesAndVersion", whose reply carries the new verse string to store and show.
     * "sendHistory" only shows a confirmation. Any exception shows the try-again message.
     */
    private void webServiceResponse(String request, Pack pack) {
        try {
            switch (request) {
                case "getDisplayedVersesAndVersion":
                    BibleSettings bibleSettings = new BibleSettings()
                            .setDisplayed(pack.getInt("displayed", 1))
                            .setOnlyReference(pack.getBoolean("only-reference"));
                    // "versions" and "versions-abbrev" are ";"-separated lists, read in parallel.
                    // Empty entries are removed just below, before the two sizes are compared.
                    bibleSettings.getVersionsName().addAll(Arrays.asList(pack.getString("versions", "").split(";")));
                    bibleSettings.getVersionsAbbrev().addAll(Arrays.asList(pack.getString("versions-abbrev", "").split(";")));
                    // Each non-blank line becomes a BibleVersion. Lines the list already contains,
                    // as judged by contains(), are skipped, so one entry can come from both the
                    // all-versions list and the shortcut list without being added twice.
                    String[] versionsAndAbbrevAll = pack.getString("versions-and-abbrev-all", "").split("\n");
                    for (String s : versionsAndAbbrevAll) {
                        if (!s.trim().isEmpty()) {
                            BibleVersion bibleVersion = BibleVersion.createDefault(s);
                            if (!bibleSettings.getBibleVersions().contains(bibleVersion)) {
                                bibleSettings.getBibleVersions().add(bibleVersion);
                            }
                        }
                    }
                    String[] versionsShortcuts = pack.getString("versions-shortcuts", "").split("\n");
                    for (String s : versionsShortcuts) {
                        if (!s.trim().isEmpty()) {
                            BibleVersion bibleVersion = BibleVersion.createShortcut(s);
                            if (!bibleSettings.getBibleVersions().contains(bibleVersion)) {
                                bibleSettings.getBibleVersions().add(bibleVersion);
                            }
                        }
                    }
                    ArrayUtils.removeIfEmpty(bibleSettings.getVersionsName());
                    ArrayUtils.removeIfEmpty(bibleSettings.getVersionsAbbrev());
                    final boolean allVersionsAvailable = !bibleSettings.getBibleVersions().isEmpty();
                    // Runs only when the two name lists have the same length. Each abbreviation,
                    // in order, moves the first default-type version with that name to the front.
                    // For example, abbrevs [X, Y] and list [Y, Z, X] give shortcuts [X, Y] and
                    // remaining [Z]. Inserting the shortcuts at index 0 in reverse gives [X, Y,
                    // Z], and X becomes the current version.
                    if (allVersionsAvailable && bibleSettings.getVersionsName().size() == bibleSettings.getVersionsAbbrev().size()) {
                        List<BibleVersion> shortcuts = new ArrayList<>();
                        for (String version : bibleSettings.getVersionsAbbrev()) {
                            for (int i = 0; i < bibleSettings.getBibleVersions().size(); i++) {
                                BibleVersion b = bibleSettings.getBibleVersions().get(i);
                                if (b.isTypeDefault() && b.version.equals(version)) {
                                    shortcuts.add(b);
                                    bibleSettings.getBibleVersions().remove(i);
                                    break;
                                }
                            }
                        }
                        for (int i = shortcuts.size() - 1; i >= 0; i--) {
                            bibleSettings.getBibleVersions().add(0, shortcuts.get(i));
                        }
                        bibleSettings.setCurrentVersion(bibleSettings.getBibleVersions().get(0));
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            int tabVersion;
                            String newVersion = "";
                            // With a version list, the tab is the current version's position in
                            // the abbreviation list plus one, but only for positions 1 and 2.
                            // Position 0 or a version not in the list uses tab 1 and sends the
                            // version name as new_version. For example, abbrevs [A, B, C]: current
                            // B gives tab 2 with an empty new_version, and current D gives tab 1
                            // with new_version D.
                            if (allVersionsAvailable) {
                                int i = bibleSettings.getVersionsAbbrev().indexOf(bibleSettings.getCurrentVersion().version);
                                if (i == 1 || i == 2) {
                                    tabVersion = i + 1;
                                } else {
                                    tabVersion = 1;
                                    newVersion = bibleSettings.getCurrentVersion().version;
                                }
                            } else {
                                // Without a version list, the tab number stored in the settings is
                                // sent unchanged.
                                tabVersion = bibleSettings.getVersion();
                            }
                            Pack p = Pack.create()
                                    .put("request", "setDisplayedVersesAndVersion")
                                    .put("verse_id", Utils.verseIdConvert(getBook(), getChapter(), getVerse()))
                                    .put("verse_part_index", getVerseIndex())
                                    .put("displayed", bibleSettings.getDisplayed())
                                    .put("tab_version", tabVersion)
                                    .put("new_version", newVersion)
                                    .put("only-reference", bibleSettings.isOnlyReference());
                            webService2(p, 4000);
                        }
                    };
                    PopUpFactory.remoteControlBibleSettings(getContext(), bibleSettings, runnable);
                    break;
                case "sendHistory":
                    UtilsUI.msgAlert(getContext(), getContext().getString(R.string.msg_bible_history_list_sent));
                    break;
                case "setDisplayedVersesAndVersion":
                    // The fallback keeps the three "\n\n"-separated parts, so getContent can still
                    // read previous, current and next text from it.
                    setIDAndCurrentVerse(pack.getString("verses", "01001001Error\n\nError\n\nError"));
                    update();
                    break;
            }
        } catch (Exception e) {
            UtilsUI.errorTryAgain(getContext());
        }
    }

    /**
     * Sends exit in the background with up to three tries. The loop stops at the first call that
     * returns, and every failure is ignored. No popup, retry dialog or screen update follows.
     */
    private void actionExit() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (int i = 0; i < 3; i++) {
                    try {
                        RemoteControlBibleWS.getInstance(getContext()).exit();
                        break;
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * The section selects which chooser tab opens, as used here: 0 from the book button and on
     * first connect, 1 from chapter, 2 from verse.
     */
    public void chooser(int section) {
        Intent intent = new Intent(getContext(), BibleChooserVerseActivity.class);
        intent.putExtra("section", section);
        // The chooser receives the current position through its static fields, which must be set
        // before the activity starts. The request code is matched in onActivityResult.
        BibleChooserVerseActivity.book = getBook();
        BibleChooserVerseActivity.chapter = getChapter();
        BibleChooserVerseActivity.verse = getVerse();
        BibleChooserVerseActivity.onlyID = false;
        startActivityForResult(intent, BibleChooserVerseActivity.REQUEST_CODE);
    }

    /**
     * Handles the three launches. Any exception here is swallowed, so a missing extra or a failed
     * send leaves the screen as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case BibleChooserVerseActivity.REQUEST_CODE:
                    // The refresh reads the position through the BibleUtils getters, then records
                    // it in history. While on display the new position is sent with "show".
                    if (resultCode == Activity.RESULT_OK) {
                        update();
                        PopUpBibleHistory.putHistory(getContext(), Utils.verseIdConvert(new int[]{getBook(), getChapter(), getVerse()}));
                        if (show) {
                            webService("show");
                        }
                    }
                    break;
                case SEARCH_VERSE:
                    if (resultCode == Activity.RESULT_OK) {
                        String verseId = data.getStringExtra("verse_id");
                        String verseContent = data.getStringExtra("verse_content");
                        // A result without "verse_id" is ignored. Otherwise the verse is always
                        // added to history.
                        if (verseId != null) {
                            PopUpBibleHistory.putHistory(getContext(), verseId);
                            if (show) {
                                // While on display, the verse is stored locally in the same
                                // three-part shape, with the content as the middle part. A blank
                                // or missing content becomes a single space, so the suffix is "
                                // \n\n \n\n ". That position is then redrawn and sent with "show".
                                if (verseContent == null || verseContent.isEmpty()) {
                                    verseContent = " ";
                                }
                                String suffix = " \n\n" + verseContent + "\n\n ";
                                Utils.setIDAndCurrentVerse(getContext(), verseId + suffix);
                                update();
                                webService("show");
                            } else {
                                // When not on display, the verse is passed to
                                // HItemUtils.actionVerse with the activity's navigation view. This
                                // assumes getContext() is the hosting Activity.
                                NavigationView navigationView = ((Activity) getContext()).findViewById(R.id.nav_view);
                                HItemUtils.actionVerse(getContext(), verseId, navigationView);
                            }
                        }

                    }
                    break;
                case THEME_CHOOSER:
                    if (resultCode == Activity.RESULT_OK) {
                        final String themeID = data.getStringExtra("theme");
                        // Sends the chosen theme id with the check_pwd2 flag and a 1200 ms
                        // timeout. The reply body is not used. A repeat resends the same pack with
                        // the second sendPack argument false, the same value as the first send. A
                        // "not_found" error is shown as an outdated host.
                        WebServiceUtils.sendPack(new SendParamBible() {
                            @Override
                            public Context getContext() {
                                return RemoteControlBibleFragment.this.getContext();
                            }

                            @Override
                            public Pack getPack() {
                                return Pack.create()
                                        .put("request", "changeTheme")
                                        .put("theme_id", themeID)
                                        .put("check_pwd2", true);
                            }

                            @Override
                            public void repeat() {
                                WebServiceUtils.sendPack(this, false);
                            }

                            @Override
                            public int getTimeOut() {
                                return 1200;
                            }

                            @Override
                            public void response(Pack pack) {
                            }

                            @Override
                            public void error(String type) {
                                if ("not_found".equals(type)) {
                                    HolyricsWS.outdatedWB(getContext(), null);
                                }
                            }
                        }, false);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Left empty, so the IFragment refresh hook does nothing here; redraws come from update()
     * calls inside this class.
     */
    @Override
    public void updateFragment() {
    }

    /**
     * Redraws everything from stored state. Book numbers are 1-based, so book 1 reads index 0 of
     * the names array. Any exception, such as an index out of range, is ignored and leaves the
     * previous text. The verse view then scrolls back to the top.
     */
    private void update() {
        try {
            buttonBookName.setText(BibleUtils.getBooksName(getContext())[getBook() - 1]);
            buttonChapter.setText(String.valueOf(getChapter()));
            buttonVerse.setText(String.valueOf(getVerse()));
            textViewVerse.setText(getCurrentVerse());
            buttonPrevious.setText(getPreviousVerse());
            buttonNext.setText(getNextVerse());
            scrollView.smoothScrollTo(0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The position getters read the stored state through BibleUtils on every call, so they always
     * reflect the last reply that was saved.
     */
    public int getBook() {
        return BibleUtils.getBook(getContext());
    }

    public int getChapter() {
        return BibleUtils.getChapter(getContext());
    }

    public int getVerse() {
        return BibleUtils.getVerse(getContext());
    }

    public int getVerseIndex() {
        return BibleUtils.getVerseIndex(getContext());
    }

    /**
     * Part 1 of the stored verse string is the text on display.
     */
    public String getCurrentVerse() {
        return getContent(1);
    }

    public String getPreviousVerse() {
        return getContent(0);
    }

    public String getNextVerse() {
        return getContent(2);
    }

    /**
     * Splits the stored verse string on "\n\n" and returns the given part: 0 previous, 1 current,
     * 2 next. With no stored value, the default error word splits into one part. Part 0 returns
     * it, and parts 1 and 2 throw an index error that the catch turns into the same word.
     */
    private String getContent(int part) {
        String s = null;
        try {
            s = Utils.EnumKeyList.CURRENT_VERSE.getKey(getContext(), getContext().getString(R.string.word_error)).split("\n\n")[part];

        } catch (Exception e) {
            s = getContext().getString(R.string.word_error);
        }
        return s;
    }

    /**
     * The context is captured once, so the popup callbacks use the context from when the history
     * was opened. Choosing an entry jumps to it, and send() posts the whole saved history string
     * to the host.
     */
    private void selectHistory() {
        final Context selfContext = getContext();
        PopUpBibleHistory.open(new PopUpBibleHistory.IPopUpBibleHistory() {
            @Override
            public Context getContext() {
                return selfContext;
            }

            @Override
            public void onSelected(String id) {
                historySelected(id);
            }

            @Override
            public void send() {
                Pack pack = Pack.create()
                        .put("request", "sendHistory")
                        .put("list", Utils.EnumKeyList.BIBLE_HISTORY.getKey(selfContext, ""));
                webService2(pack, 4000);
            }
        });
    }

    /**
     * Jumps to a history entry at verse part 0 and stores the reply. Every exception other than a
     * rejected key counts as a connection failure, so a bad id also leads to the not-found dialog.
     * The retry repeats the same id. On success the new verse is re-sent if it is on display.
     */
    private void historySelected(final String id) {
        PopUpWaitingDelay p = new PopUpWaitingDelay(getContext());
        p.show();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    int[] i = Utils.verseIdConvert(id);
                    String currentID_VersePreviousAndNextVerse = RemoteControlBibleWS.getInstance(getContext()).goTo(i[0], i[1], i[2], 0);
                    Utils.setIDAndCurrentVerse(getContext(), currentID_VersePreviousAndNextVerse);
                    return WB_STATUS_OK;
                } catch (InvalidKeyException e) {
                    return WB_STATUS_INVALID_KEY;
                } catch (Exception e) {
                    return WB_STATUS_CONNECTION_FAILED;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                p.dismiss();
                switch (integer) {
                    case WB_STATUS_OK:
                        update();
                        if (show) {
                            webService("show");
                        }
                        break;
                    case WB_STATUS_CONNECTION_FAILED:
                        toggleButtonShow.setChecked(false);
                        show = false;
                        WebServiceUtils.holyricsNotFound(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                historySelected(id);
                            }
                        });
                        break;
                    case WB_STATUS_INVALID_KEY:
                        toggleButtonShow.setChecked(false);
                        show = false;
                        askPassword();
                        break;
                }
            }
        }.execute();
    }

    @Override
    public boolean onBackPressed() {
        if (toggleButtonShow.isChecked()) {
            toggleButtonShow.performClick();
            return true;
        }
        return false;
    }

    /**
     * Goes through performClick so the hardware key path runs the same listener as a tap.
     */
    public boolean performNext() {
        return buttonNext.performClick();
    }

    public boolean performPrevious() {
        return buttonPrevious.performClick();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again redraws it, because the stored verse may have changed while
        // it was hidden.
        if (!hidden) {
            update();
        }
    }

    /**
     * Values follow Android's Configuration constants: 2 is landscape and 1 is portrait. Landscape
     * puts the verse row side by side, with the previous and next buttons weighted 0.50 and 0.55
     * around the text and line counts that grow. Portrait stacks them full width with fixed 3 and
     * 4 line buttons. Any other value keeps the current layout and still invalidates the views.
     */
    public void updateOrientation(int orientation) {
        if (orientation == 2) {
            linearLayoutVerses.setOrientation(LinearLayout.HORIZONTAL);
            buttonPrevious.setUpdateMaxLines(true);
            buttonPrevious.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.50f));
            buttonPrevious.setMinLines(1);
            buttonPrevious.setMaxLines(99);
            buttonNext.setUpdateMaxLines(true);
            buttonNext.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f));
            buttonNext.setMinLines(1);
            buttonNext.setMaxLines(99);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            linearLayoutFooter.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            linearLayoutToggleButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (orientation == 1) {
            linearLayoutVerses.setOrientation(LinearLayout.VERTICAL);
            buttonPrevious.setUpdateMaxLines(false);
            buttonPrevious.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonPrevious.setMinLines(3);
            buttonPrevious.setMaxLines(3);
            buttonNext.setUpdateMaxLines(false);
            buttonNext.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonNext.setMinLines(4);
            buttonNext.setMaxLines(4);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            linearLayoutFooter.setOrientation(LinearLayout.VERTICAL);
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayoutToggleButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for (View v : new View[]{linearLayoutVerses, toggleButtonShow, buttonNext, buttonPrevious, linearLayoutFooter, linearLayoutButtons, linearLayoutToggleButton}) {
            v.invalidate();
        }
    }

    /**
     * Active only when volume control is turned on in settings. Volume up moves to the previous
     * verse and volume down to the next. Both keys are consumed even when Utils.blockVolume()
     * holds the move back, so the system volume does not change. All other keys are passed on.
     */
    @Override
    public boolean dispatchKey(int keyCode) {
        if (!SettingsCache.isVolumeControl(getContext())) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!Utils.blockVolume()) {
                    performPrevious();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!Utils.blockVolume()) {
                    performNext();
                }
                return true;
        }
        return false;
    }

    /**
     * Lets other code turn off the first-open reset, host search and chooser before this
     * fragment's view is created.
     */
    public static void consumeFirstOpen() {
        firstOpen = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_bible_remote_control);
    }

    /**
     * Each menu id is checked on its own, and the superclass result is always returned, even for
     * items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bible_remote_control_search_verse) {
            Intent intent = new Intent(getContext(), SearchVerseActivity.class);
            startActivityForResult(intent, SEARCH_VERSE);
        }
        if (item.getItemId() == R.id.menu_bible_remote_control_compare_versions) {
            PopUpFactory.compareVersion(getContext(), BibleUtils.getId(getBook(), getChapter(), getVerse()), new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
        if (item.getItemId() == R.id.menu_bible_remote_control_change_theme) {
            // Opening the theme picker first sends "getDisplayedVersesAndVersion" with a 2000 ms
            // timeout, so the chooser only opens after a successful reply. Its content is ignored,
            // and errors are ignored too. The chosen theme comes back in onActivityResult under
            // THEME_CHOOSER.
            WebServiceUtils.sendPack(new SendParamBible() {
                @Override
                public Context getContext() {
                    return RemoteControlBibleFragment.this.getContext();
                }

                @Override
                public Pack getPack() {
                    return Pack.create()
                            .put("request", "getDisplayedVersesAndVersion")
                            .put("value", true);
                }

                @Override
                public void repeat() {
                    WebServiceUtils.sendPack(this, true);
                }

                @Override
                public int getTimeOut() {
                    return 2000;
                }

                @Override
                public void response(Pack pack) {
                    Intent intent = new Intent(getContext(), ThemeChooserActivity.class);
                    intent.putExtra("only_pc_theme", true);
                    startActivityForResult(intent, THEME_CHOOSER);
                }

                @Override
                public void error(String type) {

                }
            }, true);

        }
        if (item.getItemId() == R.id.menu_bible_remote_control_blank) {
            blankScreenAction();
        }
        if (item.getItemId() == R.id.menu_bible_remote_control_list_chapter) {
            selectVerseFromChapter();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Book and chapter are captured when the popup opens, so a chosen verse number is sent within
     * that chapter. getCurrentVerseID still reads the live position. A successful jump stores and
     * redraws the verse, adds it to history and re-sends it if on display. Any failure shows the
     * connection message.
     */
    private void selectVerseFromChapter() {
        final Context context = getContext();
        final int b = getBook();
        final int c = getChapter();
        PopupSelectVerseFromChapterList.open(context, new PopupSelectVerseFromChapterList.IModel() {
            @Override
            public String getCurrentVerseID() {
                return BibleUtils.getId(getBook(), getChapter(), getVerse());
            }

            @Override
            public void callback(int v) {
                try {
                    String currentID_VersePreviousAndNextVerse = RemoteControlBibleWS.getInstance(context).goTo(b, c, v, 0);
                    Utils.setIDAndCurrentVerse(context, currentID_VersePreviousAndNextVerse);
                    update();
                    PopUpBibleHistory.putHistory(context, Utils.verseIdConvert(new int[]{b, c, v}));
                    if (show) {
                        webService("show");
                    }
                } catch (Exception e) {
                    PopUpFactory.msg(context, R.string.msg_failed_connection);
                }
            }
        });
    }

    /**
     * Sends "blankScreen" with value true and a 1200 ms timeout. The reply body is unused, a
     * repeat resends the same pack, and a "not_found" error is shown as an outdated host.
     */
    private void blankScreenAction() {
        WebServiceUtils.sendPack(new SendParamBible() {
            @Override
            public Context getContext() {
                return RemoteControlBibleFragment.this.getContext();
            }

            @Override
            public Pack getPack() {
                return Pack.create()
                        .put("request", "blankScreen")
                        .put("value", true);
            }

            @Override
            public void repeat() {
                WebServiceUtils.sendPack(this, false);
            }

            @Override
            public int getTimeOut() {
                return 1200;
            }

            @Override
            public void response(Pack pack) {
            }

            @Override
            public void error(String type) {
                if ("not_found".equals(type)) {
                    HolyricsWS.outdatedWB(getContext(), null);
                }
            }
        }, false);
    }

}
