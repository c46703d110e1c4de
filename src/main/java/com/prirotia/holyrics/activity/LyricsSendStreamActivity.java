/*
 * Shows a song as a selectable list of paragraphs and publishes the chosen paragraph's text
 * through the static UDPServer.sendStream field. onCreate reads the Music from the intent, and
 * init builds the list with a first title/artist entry that is published before UDPServer.open is
 * called. Each later selection arrives through itemSelected(ParagraphApp), which replaces
 * sendStream. When the volume-control setting is on, the volume keys move the selection. Leaving
 * always goes through a yes/no dialog, and onDestroy closes the UDP server that init opened.
 */
package com.prirotia.holyrics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.Line;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.modelinterface.ListViewHolyricsRemoteControl;
import com.prirotia.holyrics.udp.UDPServer;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LyricsSendStreamActivity extends DefaultActivity implements ListViewHolyricsRemoteControl.ListViewHolyricsRemoteControlListener {
    
    private ListViewHolyricsRemoteControl listViewAdapter;
    private Music music;
    private ListView listView;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holyrics_send_stream);
        // The screen stays on for the whole presentation, so the display does not sleep while
        // lyrics are being sent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Music must come in the intent under "music". getSerializableExtra returns null when
        // the extra is absent, and init dereferences music at once.
        music = (Music) getIntent().getSerializableExtra("music");
        listView = (ListView) findViewById(R.id.listView);
        // init runs after listView is found because it sets the adapter on it.
        init(toolbar);
    }
    
    private void init(Toolbar toolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        // The toolbar close button goes through the same confirmation dialog as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                askExit();
            }
        });
        List<ParagraphApp> lines = new ArrayList<>();
        ParagraphApp pa0 = new ParagraphApp();
        // The first entry holds the title and the artist on two lines, joined by the platform line
        // separator that %n produces.
        pa0.lines.add(new Line(String.format("%s%n%s", music.getTitle(), music.getArtist()), false));
        // sendStream is assigned before UDPServer.open, so the title text is already in place when
        // the server opens.
        UDPServer.sendStream = pa0.toString();
        lines.add(pa0);
        UDPServer.open();
        // One entry is added per key, in the order getParagraphsInOrder returns them, after the
        // title entry at index 0.
        for (String k : music.getParagraphsInOrder()) {
            lines.add(MusicUtils.createParagraph(k,""));
        }
        // The activity passes itself as the listener, so list selections come back through the
        // itemSelected callbacks below.
        listViewAdapter = new ListViewHolyricsRemoteControl(this,
                lines,
                listView,
                this,
                Color.TRANSPARENT);
        listView.setAdapter(listViewAdapter);
        listView.invalidate();
    }
    
    @Override
    public void itemSelected(int position) {
    }
    
    @Override
    public void itemSelected(ParagraphApp item) {
        // Each selection replaces the whole published text with that paragraph's toString.
        UDPServer.sendStream = item.toString();
    }
    
    private void askExit() {
        // Only the positive button finishes the activity. The negative button just lets the dialog
        // close.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        LyricsSendStreamActivity.this.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_ask_quit_presentation)
                .setPositiveButton(R.string.word_yes, dialogClickListener)
                .setNegativeButton(R.string.word_no, dialogClickListener)
                .show();
    }
    
    @Override
    public void onBackPressed() {
        askExit();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With volume control off, every key event keeps its default handling.
        if (!SettingsCache.isVolumeControl(this)) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            // While Utils.blockVolume() returns true, key-down events are consumed and the
            // selection does not move.
            if (Utils.blockVolume()) {
                return true;
            }
            switch (keyCode) {
                // Volume up selects the previous entry and volume down the next one. The key is
                // consumed only when the adapter exists; otherwise it falls through to the default
                // handling.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (listViewAdapter != null) {
                        listViewAdapter.selectPrevious(listView);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (listViewAdapter != null) {
                        listViewAdapter.selectNext(listView);
                        return true;
                    }
                    break;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        // Key-up events reach this line, including volume key-ups, and get default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This closes the server opened in init, after the superclass teardown.
        UDPServer.close();
    }
}
