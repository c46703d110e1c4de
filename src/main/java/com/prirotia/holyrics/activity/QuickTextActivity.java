/*
 * Drives a quick presentation of one song on a Holyrics computer found on the local network. On
 * start it finds the server over UDP. It then sends the song with the current quick-text theme to
 * open the presentation, and keeps the returned id in id_2 to send with every later request.
 * Tapping a paragraph, a blank or black toggle, or choosing a theme sends a change request through
 * remoteControlAction, and leaving the screen sends an exit request. Network calls run in
 * AsyncTasks behind a waiting popup, and failures become error packs that lead to retry, password
 * or closing dialogs.
 */
package com.prirotia.holyrics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.ThemeController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.Theme;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.modelinterface.ListViewHolyricsRemoteControl;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickTextActivity extends DefaultActivity
        implements ListViewHolyricsRemoteControl.ListViewHolyricsRemoteControlListener {

    /**
     * Song read from the "music" intent extra in onCreate; initRemoteControl copies its fields
     * into the MusicJson sent to the server.
     */
    private Music music;
    private ToggleButton toggleButtonEmpty;
    private ToggleButton toggleButtonBlack;
    private ListViewHolyricsRemoteControl listViewAdapter;
    private ListView listView;
    private ImageButton imageButtonTheme;
    /**
     * Presentation id from the initQuickPresentation reply. It stays -1 until that reply succeeds,
     * and themeChooser does nothing while it is -1.
     */
    private long id_2 = -1;

    /**
     * Request code that ties the theme chooser's result to onActivityResult.
     */
    private static final int THEME_CHOOSER = 9953;
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_text);
        // Keeps the display on while the remote control is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        music = (Music) getIntent().getSerializableExtra("music");
        listView = findViewById(R.id.listView);
        toggleButtonEmpty = findViewById(R.id.toggleButtonEmpty);
        toggleButtonBlack = findViewById(R.id.toggleButtonBlack);
        imageButtonTheme = findViewById(R.id.buttonTheme);
        // The views must be looked up before init, because init attaches listeners to them.
        init(toolbar);
    }

    private void init(Toolbar toolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        toggleButtonEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyScreen(toggleButtonEmpty.isChecked());
            }
        });
        toggleButtonBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blackScreen(toggleButtonBlack.isChecked());
            }
        });

        // Discovery runs first, and the presentation is opened only once a server is found, so the
        // list has no adapter until then.
        searchHolyrics(new Runnable() {
            @Override
            public void run() {
                initRemoteControl();
            }
        });

        imageButtonTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeChooser();
            }
        });

        // The theme preview comes from local settings and does not wait for the network.
        refreshTheme();
    }

    private void themeChooser() {
        if (id_2 == -1) {
            return;
        }
        Intent itn = new Intent(QuickTextActivity.this, ThemeChooserActivity.class);
        startActivityForResult(itn, THEME_CHOOSER);
    }

    private void refreshTheme() {
        // When no quick-text theme has been saved, the "null" default is passed to
        // ThemeController.
        imageButtonTheme.setImageDrawable(ThemeController.getPreview(this,
                Utils.EnumKeyList.CURRENT_THEME_QUICK_TEXT.getKey(this, "null")));
    }

    private void searchHolyrics(final Runnable callback) {
        final PopUpWaitingDelay dialog = new PopUpWaitingDelay(QuickTextActivity.this,
                getString(R.string.searching_holyrics_on_net));
        dialog.show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // UDP discovery blocks, so it runs on the background thread; the found address is
                // saved under WEBSERVICE_IP before success is reported.
                String ip = UDPClient.searchServer(QuickTextActivity.this);
                if (ip == null) {
                    return false;
                }
                Utils.EnumKeyList.WEBSERVICE_IP.setKey(QuickTextActivity.this, ip);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                dialog.dismiss();
                // Runs on the UI thread. Success runs the callback; failure opens the not-found
                // dialog with the same callback, so a retry can resume where it stopped.
                if (ok) {
                    callback.run();
                } else {
                    holyricsNotFound(callback);
                }
            }

        }.execute();
    }

    private void holyricsNotFound(final Runnable callback) {
        WebServiceUtils.holyricsNotFound(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neutral opens the connection help, positive repeats discovery and then runs the
                // callback, and negative closes the activity. A failed call retried from here
                // therefore goes through UDP discovery again first.
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        WebServiceUtils.openConnectionSolution(QuickTextActivity.this);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        searchHolyrics(callback);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        });
    }

    private void askPassword() {
        WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.askPassword(QuickTextActivity.this, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean ok) {
                // After an accepted password the whole open request is sent again, and
                // initRemoteControl reads the password anew through getPassword.
                if (ok) {
                    initRemoteControl();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Shared by the error dialogs, which cannot be cancelled and offer only an Ok button. Pressing
     * Ok is the only way out, and it closes the activity.
     */
    private DialogInterface.OnClickListener listenerFinish = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
        }
    };

    /**
     * Opens the presentation on the server and fills the list with the paragraphs it returns.
     */
    public void initRemoteControl() {
        final PopUpWaitingDelay dialog = new PopUpWaitingDelay(QuickTextActivity.this, getString(R.string.word_waiting___));
        dialog.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Theme theme = ThemeController.getTheme(QuickTextActivity.this,
                            Utils.EnumKeyList.CURRENT_THEME_QUICK_TEXT.getKey(QuickTextActivity.this, "null"));
                    MusicJson musicJson = new MusicJson(music.getId(),
                            music.getTitle(),
                            music.getArtist(),
                            music.getLyrics(),
                            music.getNote(),
                            music.getOrder(),
                            music.getFormatting(),
                            music.getSetId(),
                            music.getArtistHTMLMode(),
                            music.getTitleHTMLMode(),
                            music.getLyricsHTMLMode(),
                            music.getAuthor(),
                            music.getStrParamsCopy(),
                            music.isArchived());
                    // The request starts from the theme's pack and adds the request name, the
                    // remote-control password and the song as JSON; setupPwd2 then works on the
                    // finished pack.
                    Pack requestPack = ThemeController.getThemeAsPack(theme).
                            put("request", "initQuickPresentation").
                            put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(QuickTextActivity.this)).
                            put("music", musicJson.toJson());
                    AppAccess.setupPwd2(requestPack);
                    // Timeout is 6 * 1000 = 6000 ms.
                    return HolyricsWS.getInstance(QuickTextActivity.this).webService(requestPack.toJSon(), 6 * 1000);
                } catch (ConnectionFailedException e) {
                    // Errors are returned as error packs instead of being thrown, so onPostExecute
                    // handles every outcome through one parse. "failed" marks a connection failure
                    // and "exception" marks anything else.
                    return Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    return Pack.create(false, "exception").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                dialog.dismiss();
                try {
                    final Pack pack = Pack.create(response);
                    if (!pack.isOk()) {
                        switch (pack.error()) {
                            case "invalid_password":
                                // invalid_password asks for the password and, if it is accepted,
                                // repeats this request.
                                askPassword();
                                break;
                            case "invalid_music":
                                new AlertDialog.Builder(QuickTextActivity.this).
                                        setMessage(R.string.msg_error_invalid_lyrics_remote_control).
                                        setCancelable(false).
                                        setPositiveButton("Ok", listenerFinish).
                                        show();
                                break;
                            case "failed":
                                holyricsNotFound(new Runnable() {
                                    @Override
                                    public void run() {
                                        initRemoteControl();
                                    }
                                });
                                break;
                            case "exception":
                                // Thrown so the catch below shows the same try-again dialog used
                                // when the reply cannot be parsed.
                                throw new Exception();
                        }
                    } else {
                        // A false "wb" flag shows the outdated-server dialog and then leaves the
                        // screen through exit.
                        if (pack.getBoolean("wb")) {
                            // id defaults to -1 when absent, which keeps theme selection disabled.
                            id_2 = pack.getLong("id", -1L);
                            // Paragraphs are built from the reply's "list"; the adapter reports
                            // taps back to this activity through itemSelected.
                            List<ParagraphApp> pl = MusicUtils.createParagraphs(pack.getList("list"), new ArrayList<>());
                            listViewAdapter = new ListViewHolyricsRemoteControl(QuickTextActivity.this, pl, listView, QuickTextActivity.this, 0);
                            listView.setAdapter(listViewAdapter);
                            listView.invalidate();
                        } else {
                            HolyricsWS.outdatedWB(QuickTextActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    exit();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(QuickTextActivity.this).
                            setMessage(R.string.msg_error_try_again).
                            setCancelable(false).
                            setPositiveButton("Ok", listenerFinish).
                            show();
                }
            }

        }.execute();
    }

    @Override
    public void itemSelected(int position) {
        // Both toggles are unchecked locally before the paragraph index is sent with the
        // presentation id.
        toggleButtonEmpty.setChecked(false);
        toggleButtonBlack.setChecked(false);
        remoteControlAction(Pack.create().
                put("id", id_2).
                put("index", position));
    }

    private void emptyScreen(boolean empty) {
        // Blank and black are kept mutually exclusive on screen: changing either one unchecks the
        // other. The state is sent as the string "true" or "false".
        toggleButtonBlack.setChecked(false);
        remoteControlAction(Pack.create().
                put("id", id_2).
                put("blank", String.valueOf(empty)));
    }

    private void blackScreen(boolean black) {
        toggleButtonEmpty.setChecked(false);
        remoteControlAction(Pack.create().
                put("id", id_2).
                put("black", String.valueOf(black)));
    }

    @Override
    public void itemSelected(ParagraphApp p) {
    }

    /**
     * Sends a changeQuickPresentation request built from p, which callers fill with the
     * presentation id and the change. The request key is put into p itself, so a retry with the
     * same pack resends the same contents.
     */
    private void remoteControlAction(final Pack p) {
        final PopUpWaitingDelay dialog = new PopUpWaitingDelay(QuickTextActivity.this, getString(R.string.word_waiting___));
        dialog.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return HolyricsWS.getInstance(QuickTextActivity.this).
                            webService(p.put("request", "changeQuickPresentation").toJSon(), 4 * 1000);
                } catch (ConnectionFailedException e) {
                    return Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    return Pack.create(false, "exception").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                dialog.dismiss();
                try {
                    final Pack pack = Pack.create(response);
                    if (!pack.isOk()) {
                        switch (pack.error()) {
                            case "closed":
                                new AlertDialog.Builder(QuickTextActivity.this).
                                        setMessage(R.string.msg_error_holyrics_remote_control_closed).
                                        setCancelable(false).
                                        setPositiveButton("Ok", listenerFinish).
                                        show();
                                break;
                            case "failed":
                                // A connection failure is rethrown as ConnectionFailedException so
                                // the catch below can offer a retry with this same pack.
                                throw new ConnectionFailedException();
                            case "exception":
                                throw new Exception();
                        }
                    } else {
                        if (pack.getBoolean("wb")) {
                            // A reply with a non-empty theme_id saves that id as the quick-text
                            // theme and refreshes the preview. A reply without it yields "" and
                            // leaves the theme unchanged.
                            if (!pack.getString("theme_id", "").isEmpty()) {
                                Utils.EnumKeyList.CURRENT_THEME_QUICK_TEXT.setKey(QuickTextActivity.this,
                                        pack.getString("theme_id", "null"));
                                refreshTheme();
                            }
                        } else {
                            HolyricsWS.outdatedWB(QuickTextActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    exit();
                                }
                            });
                        }
                    }
                } catch (ConnectionFailedException e) {
                    // A retry goes through discovery first and then resends p.
                    holyricsNotFound(new Runnable() {
                        @Override
                        public void run() {
                            remoteControlAction(p);
                        }
                    });
                } catch (Exception e) {
                    new AlertDialog.Builder(QuickTextActivity.this).
                            setMessage(R.string.msg_error_try_again).
                            setCancelable(false).
                            setPositiveButton("Ok", listenerFinish).
                            show();
                }
            }

        }.execute();
    }

    /**
     * Tells the server in the background to end the presentation, and closes the screen at once
     * without waiting for the reply.
     */
    private void exit() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // up to 3 attempts to tell the server to close the presentation
                for (int i = 0; i < 3; i++) {
                    try {
                        // Each attempt waits up to 3 * 1000 = 3000 ms. The loop stops after the
                        // first call that connects, so the worst case is three connection failures
                        // in a row.
                        HolyricsWS.getInstance(QuickTextActivity.this).webService(Pack.create().
                                put("id", id_2).
                                put("exit", true).
                                put("setToMusicPlayed", false).
                                put("request", "changeQuickPresentation").toJSon(), 3 * 1000);
                        break;
                    } catch (ConnectionFailedException e) {
                    }
                }
                return null;
            }
        }.execute();
        // super.onBackPressed is called directly because onBackPressed is overridden to call exit,
        // which would otherwise recurse.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit so that the server is told to close the presentation.
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case THEME_CHOOSER:
                if (resultCode == RESULT_OK) {
                    // The chooser returns the chosen theme in the "theme" extra and its source in
                    // the "type" extra.
                    changeTheme(data.getStringExtra("theme"),
                            data.getStringExtra("type"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changeTheme(String theme, String type) {
        Pack pack = Pack.create();
        // For "pc" only the chosen value is sent under "theme". For "app" the whole theme is
        // copied into the pack, using a placeholder Theme("null", "null") when the value is
        // "null". Any other type sends no theme fields.
        switch (type) {
            case "pc":
                pack.put("theme", theme);
                break;
            case "app":
                ThemeController.fillThemeInPack(pack, "null".equalsIgnoreCase(theme) ? new Theme("null", "null") : ThemeController.getTheme(QuickTextActivity.this, theme));
                break;
        }
        AppAccess.setupPwd2(pack);
        pack.put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(QuickTextActivity.this));
        // The id is added last, and remoteControlAction adds the request name; a theme_id in the
        // reply then updates the preview.
        remoteControlAction(pack.put("id", id_2));
    }

}
