/*
 * Shows and controls a remote automatic-presentation player. onCreate binds the views, then init
 * wires the listeners and registers a MediaPlayerStatusController callback. Player state arrives
 * as Pack objects, either from that callback or from APPlayerWSUtils action replies. callbackInfo
 * copies the state into the shared APPlayerInfo and refreshes the title, icons, seek bars and
 * time. User input goes out through APPlayerWSUtils calls, while the seekBarChanging flag keeps
 * incoming updates from overwriting the bars during a drag.
 */
package com.prirotia.holyrics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MediaPlayerStatusController;
import com.prirotia.holyrics.model.EnumStatusWS;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.APPlayerWSUtils;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.Arrays;

public class AutomaticPresentationPlayerActivity extends DefaultActivity
        implements APPlayerWSUtils.IAPPlayerWS, View.OnClickListener {

    private TextView textViewStatus;
    private TextView textViewTitle;
    private TextView textViewTime;
    private ImageButton buttonPlayPause;
    private ImageButton buttonStop;
    private ImageButton buttonVolume;
    private SeekBar seekBarProgress;
    private SeekBar seekBarVolume;
    /**
     * True while the user drags a seek bar and for 500 ms after release. During that time incoming
     * updates leave both bars and the time text alone, so the thumb is not pulled back.
     */
    private volatile boolean seekBarChanging;
    /**
     * Starts at NOT_FOUND, so the first different status reported by the controller updates the
     * status label.
     */
    private volatile EnumStatusWS status = EnumStatusWS.NOT_FOUND;
    /**
     * Shared state: callbackInfo fills it, and the seek listener and the mute button read it.
     */
    private final APPlayerInfo info = new APPlayerInfo();
    /**
     * Set in onDestroy. Once it is true, the registered status callback ignores every call and
     * reports itself not alive.
     */
    private transient boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_presentation_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        buttonPlayPause = (ImageButton) findViewById(R.id.buttonPlayPause);
        buttonStop = (ImageButton) findViewById(R.id.buttonStop);
        buttonVolume = (ImageButton) findViewById(R.id.imageButtonVolume);
        seekBarProgress = (SeekBar) findViewById(R.id.seekBarProgress);
        seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
        init(toolbar);
    }

    private void init(Toolbar toolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener((View v) -> {
            exit();
        });
        // Progress uses 1000 steps, each a thousandth of the track. Volume uses 0 to 100, the same
        // scale as info.volume.
        seekBarProgress.setMax(1000);
        seekBarVolume.setMax(100);
        SeekBar.OnSeekBarChangeListener seekBarChangeListener
                = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the progress bar with a known duration previews a time. For example,
                // progress 500 on a 240000 ms track shows the time for 120000 ms while dragging.
                if (seekBar != seekBarProgress || info.duration_ms <= 0) {
                    return;
                }
                float percent = progress / 1000.0f;
                int time_ms = Math.round(info.duration_ms * percent);
                String formatedTime = StrUtils.formatTimeHMS(time_ms);
                String formatedTimeCurrent = textViewTime.getText().toString();
                if (seekBarChanging && !formatedTime.equals(formatedTimeCurrent)) {
                    textViewTime.setText(formatedTime);
                }
            }

            // Clears the drag flag. It is posted with a delay after release, so incoming updates
            // take over again only 500 ms after the user lets go.
            private final Runnable resetChanging = () -> seekBarChanging = false;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels a reset still pending from an earlier drag; otherwise it could clear the
                // flag in the middle of this one.
                MyThread.HANDLER_LAZY.removeCallbacks(resetChanging);
                seekBarChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == seekBarProgress && info.duration_ms > 0) {
                    float percent = seekBarProgress.getProgress() / 1000.0f;
                    int time_ms = Math.round(info.duration_ms * percent);
                    // The seek is sent once on release, in milliseconds, and not on every progress
                    // step.
                    APPlayerWSUtils.position(AutomaticPresentationPlayerActivity.this, time_ms);
                } else if (seekBar == seekBarVolume) {
                    APPlayerWSUtils.volume(AutomaticPresentationPlayerActivity.this, seekBarVolume.getProgress());
                }
                MyThread.HANDLER_LAZY.postDelayed(resetChanging, 500);
            }
        };
        seekBarProgress.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarVolume.setOnSeekBarChangeListener(seekBarChangeListener);
        for (ImageButton button : Arrays.asList(buttonPlayPause, buttonStop, buttonVolume)) {
            button.setOnClickListener(this);
        }
        textViewStatus.setOnClickListener(this);
        final long started = System.currentTimeMillis();
        MediaPlayerStatusController.addCallback(new MediaPlayerStatusController.ICallback() {
            @Override
            public boolean isAlive() {
                if (closed) {
                    return false;
                }
                // Alive until closed. Otherwise alive while not destroyed, and also for 5 seconds
                // after registration even if isDestroyed is true.
                return !isDestroyed() || Math.abs(started - System.currentTimeMillis()) < 5000;
            }

            @Override
            public Activity getActivity() {
                return AutomaticPresentationPlayerActivity.this;
            }

            @Override
            public void callback(Pack pack) {
                if (closed) {
                    return;
                }
                callbackInfo(pack);
            }

            @Override
            public void callback(EnumStatusWS status) {
                if (closed) {
                    return;
                }
                // Views are touched only when the status actually changes. The label is hidden
                // when CONNECTED and otherwise shown in the status colour.
                if (AutomaticPresentationPlayerActivity.this.status != status) {
                    AutomaticPresentationPlayerActivity.this.status = status;
                    textViewStatus.setText(status.getText(getContext()));
                    textViewStatus.setVisibility(status == EnumStatusWS.CONNECTED ? View.GONE : View.VISIBLE);
                    textViewStatus.setTextColor(status.color);
                }

            }

            @Override
            public boolean isVisible() {
                return true;
            }
        });
    }
    
    public void volumeUp() {
        volume(0.05);
    }

    public void volumeDown() {
        volume(-0.05);
    }
    
    /**
     * Steps from the bar's current value, not from info.volume. With max 100 and delta 0.05 the
     * step is 5, so 42 becomes 47, and 98 gives 103 before Utils.range with bounds 0 and max.
     */
    private void volume(double delta) {
        try {
            int max = seekBarVolume.getMax();
            int volume = Utils.range(seekBarVolume.getProgress() + (int) (max * delta), 0, max);
            APPlayerWSUtils.volumeWithoutPopupWaiting(this, volume);
        } catch (Exception e) {
        }
    }

    @Override
    public void callbackAction(Pack action, Pack pack) {
        // A successful stop action closes the screen. Other successful replies that carry player
        // state refresh the views. Both run on the UI thread.
        if (pack.isOk() && action != null && action.getString("action", "").equalsIgnoreCase("stop")) {
            runOnUiThread(this::exit);
            return;
        }
        if (pack.isOk() && pack.map.containsKey("ap_player_name")) {
            runOnUiThread(() -> callbackInfo(pack));
        }
    }

    public void callbackInfo(Pack pack) {
        // The previous flags are captured before fill, so the icons are swapped only on a change.
        // Since these fields start false, each button keeps its existing drawable until playing or
        // mute first becomes true.
        boolean old_mute = info.mute;
        boolean old_playing = info.playing;
        info.fill(pack);
        String fileName = FileUtils.getFileName(info.name);
        // Names that StrUtils.accept rejects are shown as an ellipsis.
        if (!StrUtils.accept(fileName)) {
            fileName = "...";
        }
        textViewTitle.setText(fileName);
        if (old_playing != info.playing) {
            Drawable d = getResources().getDrawable(
                    info.playing
                    ? R.drawable.ic_pause_black_36dp
                    : R.drawable.ic_play_arrow_black_36dp);
            buttonPlayPause.setImageDrawable(d);
        }
        int progress = info.getPosition(seekBarProgress.getMax());
        // The bars and the time follow the player only when no drag is in progress.
        if (!seekBarChanging && seekBarProgress.getProgress() != progress) {
            seekBarProgress.setProgress(progress);
        }
        try {
            if (!seekBarChanging && seekBarVolume.getProgress() != info.volume) {
                seekBarVolume.setProgress(info.volume);
            }
        } catch (Exception e) {
        }
        String formatedTime = StrUtils.formatTimeHMS(info.time_ms);
        String formatedTimeCurrent = textViewTime.getText().toString();
        if (!seekBarChanging && !formatedTime.equals(formatedTimeCurrent)) {
            textViewTime.setText(formatedTime);
        }
        if (old_mute != info.mute) {
            Drawable d = getResources().getDrawable(
                    info.mute
                    ? R.drawable.ic_volume_off_red_36dp
                    : R.drawable.ic_volume_up_36dp);
            buttonVolume.setImageDrawable(d);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == buttonPlayPause) {
            APPlayerWSUtils.playPause(this);
        } else if (v == buttonStop) {
            APPlayerWSUtils.stop(this);
        } else if (v == buttonVolume) {
            // Sends the opposite of the last mute state received from the player.
            APPlayerWSUtils.mute(this, !info.mute);
        } else if (v == textViewStatus) {
            // Tapping the status label asks for the media-control password only when the status
            // reports an invalid one.
            if (status.isInvalidPassword()) {
                WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.askPassword(getContext(), () -> {
                });
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events other than key-down go to the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            // Volume keys are consumed even when Utils.blockVolume(150) skips the adjustment, so
            // the device volume is not changed here.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!Utils.blockVolume(150)) {
                    volumeUp();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!Utils.blockVolume(150)) {
                    volumeDown();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Closing goes through the normal back handling.
     */
    private void exit() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super, so callbacks arriving during teardown are dropped.
        closed = true;
        super.onDestroy();
    }
    
    /**
     * Starts this screen from the given Context.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, AutomaticPresentationPlayerActivity.class));
    }
}
