/*
 * Remote-control screen for a media player reached through a web service. The user's taps,
 * seek-bar drags, volume keys and playlist picks become MediaPlayerWSUtils commands. Status packs
 * come in through `response`, from the status-controller callback and from the volume-key
 * consumer. `response` first rebuilds the playlist and current title in `updatePlaylist`, then
 * syncs the play, seek, volume, time, mute and repeat widgets. The playlist list is shared between
 * those updates and the list adapter, and writes to it are guarded by `playlist_lock`.
 * `onCreateView` must bind every view before `init` wires the listeners, the status callback and
 * the adapter.
 */
package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MediaPlayerStatusController;
import com.prirotia.holyrics.model.EnumStatusWS;
import com.prirotia.holyrics.model.pojo.MediaPlayerItem;
import com.prirotia.holyrics.modelinterface.IDispatchKey;
import com.prirotia.holyrics.modelinterface.ListViewMediaPlayer;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.MediaPlayerUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.MediaPlayerWSUtils;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPlayerFragment extends MyFragment implements IFragment, MediaPlayerWSUtils.IMediaPlayerWS, View.OnClickListener, IDispatchKey {

    /**
     * Request code for the file chooser; `onActivityResult` only acts on results carrying this
     * code with RESULT_OK.
     */
    public static final int FILE_CHOOSER_AUDIO_VIDEO = 11;

    /**
     * Static, so it is shared by every instance; `response` rewrites it only when the pack's
     * "playing" flag differs, and at the same time swaps the play/pause icon.
     */
    public static transient volatile boolean PLAYING = false;

    /**
     * Recomputed from every pack in `updatePlaylist`: true when the pack carries "mediaFullName".
     * It chooses between `media_v2` with a single file and `media` with the whole reordered
     * playlist, both when picking an item and after an upload.
     */
    private static boolean COMPAT_V2_8_0 = false;

    private TextView textViewStatus;

    private TextView textViewTitle;

    private TextView textViewTime;

    private ImageButton buttonPlayPause;

    private ImageButton buttonStop;

    private ImageButton buttonSkipPrevious;

    private ImageButton buttonSkipNext;

    private SeekBar seekBarProgress;

    private SeekBar seekBarVolume;

    private ImageButton buttonVolume;

    private ImageButton buttonRepeat;

    private ImageButton buttonFullscreen;

    private ListView listView;

    /**
     * Media reported by the last pack; `isSelected` compares items against it, and any change
     * forces a playlist rebuild.
     */
    private String currentMedia = "";

    private final Object playlist_lock = new Object();
    /**
     * Holds only non-empty, non-link entries, because `updatePlaylist` filters the rest out after
     * each rebuild.
     */
    private List<MediaPlayerItem> playlist = new ArrayList<>();

    /**
     * Taken from the last pack; zero or less turns off the time preview while dragging.
     */
    private transient int duration;

    private transient boolean mute;

    /**
     * An empty value shows the gray repeat icon, "1" the repeat-one icon, and any other value the
     * plain repeat icon.
     */
    private transient String repeatChar = "";

    /**
     * When true, the drag preview shows `duration - time` instead of `time`.
     */
    private transient boolean inverseProgress;

    /**
     * Starts as NOT_FOUND, so the first different status from the controller updates the label;
     * repeated statuses are skipped.
     */
    private volatile EnumStatusWS status = EnumStatusWS.NOT_FOUND;

    /**
     * True while the user drags either seek bar and for 500 ms after release; meanwhile `response`
     * leaves the progress, volume and time widgets alone so incoming packs don't move the thumb
     * under the finger.
     */
    private volatile boolean seekBarChanging;

    private ListViewMediaPlayer listModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player, container, false);
        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTime = (TextView) view.findViewById(R.id.textViewTime);
        buttonPlayPause = (ImageButton) view.findViewById(R.id.buttonPlayPause);
        buttonStop = (ImageButton) view.findViewById(R.id.buttonStop);
        buttonSkipPrevious = (ImageButton) view.findViewById(R.id.buttonSkipPrevious);
        buttonSkipNext = (ImageButton) view.findViewById(R.id.buttonSkipNext);
        buttonFullscreen = (ImageButton) view.findViewById(R.id.buttonFullscreen);
        buttonVolume = (ImageButton) view.findViewById(R.id.imageButtonVolume);
        buttonRepeat = (ImageButton) view.findViewById(R.id.imageButtonRepeat);
        seekBarProgress = (SeekBar) view.findViewById(R.id.seekBarProgress);
        seekBarVolume = (SeekBar) view.findViewById(R.id.seekBarVolume);
        listView = (ListView) view.findViewById(R.id.listViewPlaylist);
        init();
        return view;
    }

    private void init() {
        // Progress is kept in thousandths of the track; incoming positions are clamped to the same
        // 0..1000 range.
        seekBarProgress.setMax(1000);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, but only the progress bar previews a time.
                if (seekBar != seekBarProgress || duration <= 0) {
                    return;
                }
                // Example: with duration 240 and progress 250, time = round(240 × 0.25) = 60; with
                // inverseProgress set, the preview shows |240 − 60| = 180.
                int time = Math.round(duration * (progress / 1000f));
                String str_time = StrUtils.formatTimeHMS(inverseProgress ? Math.abs(duration - time) : time);
                if (seekBarChanging && !str_time.equals(textViewTime.getText().toString())) {
                    textViewTime.setText(str_time);
                }
            }

            // Kept as a single instance so `removeCallbacks` in `onStartTrackingTouch` can cancel
            // a reset still pending from the previous release, which keeps the flag true during
            // the new drag.
            private final Runnable resetChanging = () -> seekBarChanging = false;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                MyThread.HANDLER_LAZY.removeCallbacks(resetChanging);
                seekBarChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == seekBarProgress) {
                    // The raw bar progress is sent: 0..1000 for position, and the volume bar's own
                    // value for volume.
                    MediaPlayerWSUtils.position(MediaPlayerFragment.this, seekBarProgress.getProgress());
                } else if (seekBar == seekBarVolume) {
                    MediaPlayerWSUtils.volume(MediaPlayerFragment.this, seekBarVolume.getProgress());
                }
                // The delayed reset gives the server time to report the new value before packs are
                // applied to the bars again.
                MyThread.HANDLER_LAZY.postDelayed(resetChanging, 500);

            }
        };
        seekBarProgress.setOnSeekBarChangeListener(listener);
        seekBarVolume.setOnSeekBarChangeListener(listener);
        for (ImageButton button : Arrays.asList(buttonPlayPause, buttonStop, buttonSkipPrevious, buttonSkipNext, buttonVolume, buttonRepeat, buttonFullscreen)) {
            button.setOnClickListener(this);
        }
        textViewStatus.setOnClickListener(this);
        // Captures the view of this creation so `isAlive` can tell whether the view has since been
        // recreated.
        final TextView statusView = textViewStatus;
        MediaPlayerStatusController.addCallback(new MediaPlayerStatusController.ICallback() {
            @Override
            public Activity getActivity() {
                return MediaPlayerFragment.this.getActivity();
            }

            @Override
            public boolean isVisible() {
                return MediaPlayerFragment.this.isVisibleCompat();
            }

            @Override
            public void callback(Pack pack) {
                response(pack);
            }

            @Override
            public void callback(EnumStatusWS status) {
                if (MediaPlayerFragment.this.status == status) {
                    return;
                }
                MediaPlayerFragment.this.status = status;
                textViewStatus.setText(status.getText(MediaPlayerFragment.this.getContext()));
                // The label is hidden only when connected; while visible, a click on it can open
                // the password prompt.
                textViewStatus.setVisibility(status == EnumStatusWS.CONNECTED ? View.GONE : View.VISIBLE);
                textViewStatus.setTextColor(status.color);
            }

            @Override
            public boolean isAlive() {
                // Alive only while the fragment is added and still shows the view this callback was created for.
                return MediaPlayerFragment.this.isAdded() && statusView == textViewStatus;
            }
        });
        listModel = new ListViewMediaPlayer(getContext(), new ListViewMediaPlayer.IListViewMediaPlayer() {
            @Override
            public int getSize() {
                return playlist.size();
            }

            @Override
            public MediaPlayerItem getItem(int position) {
                // Out-of-range positions yield null instead of throwing.
                try {
                    return playlist.get(position);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void action(MediaPlayerItem item) {
                // With the newer pack format only the chosen file is sent. Otherwise the item is
                // moved to the front and the whole list is sent; for example, picking c from [a,
                // b, c] sends [c, a, b].
                if (COMPAT_V2_8_0) {
                    MediaPlayerWSUtils.media_v2(MediaPlayerFragment.this, true, item.file);
                } else {
                    try {
                        synchronized (playlist_lock) {
                            playlist.remove(item);
                            playlist.add(0, item);
                        }
                        // The array is built outside the lock; any failure, such as a concurrent
                        // rebuild, is swallowed and nothing is sent.
                        String[] arr = new String[playlist.size()];
                        for (int i = 0, len = arr.length; i < len; i++) {
                            arr[i] = playlist.get(i).file;
                        }
                        MediaPlayerWSUtils.media(MediaPlayerFragment.this, true, arr);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public boolean isSelected(MediaPlayerItem item) {
                // Null-safe, since `getItem` may return null.
                return item != null && item.file.equals(currentMedia);
            }
        });
        listView.setAdapter(listModel);
    }

    public void volumeUp() {
        volume(0.05);
    }

    public void volumeDown() {
        volume(-0.05);
    }

    /**
     * Steps by a fraction of the bar's max. Example: max 100, current 97, +0.05 gives 97 + 5 =
     * 102, clamped to 100. The int cast truncates toward zero, so max 30 steps by 1 in either
     * direction.
     */
    private void volume(double value) {
        try {
            int current = seekBarVolume.getProgress();
            int max = seekBarVolume.getMax();
            int v = Utils.range(current + ((int) (max * value)), 0, max);
            // The reply is routed into `response`, so the widgets follow the new volume.
            MediaPlayerWSUtils.volumeWithoutPopupWaiting(getContext(), v, new Consumer<Pack>() {
                @Override
                public void accept(Pack pack) {
                    response(pack);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the fragment so concurrent packs apply one at a time; the playlist is
     * updated first so `currentMedia` and the title reflect this pack.
     */
    @Override
    public synchronized void response(Pack pack) {

        // playlist
        updatePlaylist(pack);

        // Comparing first avoids reloading the drawable on every pack.
        if (PLAYING != pack.getBoolean("playing")) {
            PLAYING = pack.getBoolean("playing");
            int src = PLAYING ? R.drawable.ic_pause_black_36dp : R.drawable.ic_play_arrow_black_36dp;
            buttonPlayPause.setImageDrawable(getResources().getDrawable(src));
        }

        // 0 ..... 1000
        int newPosition = Utils.range(pack.getInt("position", 0), 0, 1000);
        // A jump is skipped while the user drags or when the position is unchanged.
        if (!seekBarChanging && (seekBarProgress.getProgress() != newPosition)) {
            seekBarProgress.setProgress(newPosition);
        }

        // volume
        try {
            // The default "0;0;100" means volume 0 on a 0..100 range. A malformed value or fewer
            // than three fields ends up in the catch and leaves the volume bar untouched.
            String volSeekMinMax = pack.getString("volumeAndMinAndMax", "0;0;100");
            String[] arr = volSeekMinMax.split(";");
            int newVolume = Integer.parseInt(arr[0]);
            int minVolume = Integer.parseInt(arr[1]);
            int maxVolume = Integer.parseInt(arr[2]);

            if (!seekBarChanging) {
                // SeekBar has no minimum here, so the range is shifted to start at zero. Example:
                // min 10, max 110, volume 60 gives a max of 100 and a progress of 50.
                if (seekBarVolume.getMax() != (maxVolume - minVolume)) {
                    seekBarVolume.setMax(maxVolume - minVolume);
                }
            }
            if (!seekBarChanging) {
                newVolume -= minVolume;
                if (seekBarVolume.getProgress() != newVolume) {
                    seekBarVolume.setProgress(newVolume);
                }
            }
        } catch (Exception e) {
        }

        // time
        String newTime = pack.getString("time", "00:00:00");
        // The time string is shown exactly as sent, and only when it differs from the current
        // text.
        if (!seekBarChanging && !newTime.equals(textViewTime.getText().toString())) {
            textViewTime.setText(newTime);
        }

        // mute
        if (mute != pack.getBoolean("mute")) {
            // The icon is swapped only when the mute state actually changes.
            mute = pack.getBoolean("mute");
            int src = mute ? R.drawable.ic_volume_off_red_36dp : R.drawable.ic_volume_up_36dp;
            buttonVolume.setImageDrawable(getResources().getDrawable(src));
        }

        // repeat
        if (!repeatChar.equals(pack.getString("repeat", ""))) {
            repeatChar = pack.getString("repeat", "");
            int src = repeatChar.isEmpty() ? R.drawable.ic_repeat_gray_36dp : repeatChar.equals("1") ? R.drawable.ic_repeat_one_36dp : R.drawable.ic_repeat_36dp;
            buttonRepeat.setImageDrawable(getResources().getDrawable(src));
        }

        // Stored on every pack, so the drag preview always uses the latest values; a pack without
        // "duration" sets 0 and disables the preview.
        duration = pack.getInt("duration", 0);
        inverseProgress = pack.getBoolean("inverseProgress");

    }

    /**
     * All failures are swallowed, leaving the previous title and playlist in place.
     */
    private void updatePlaylist(Pack pack) {
        try {
            final String old_media = currentMedia;
            // The ":null:" default marks a missing key, so the flag is true only when the pack has
            // "mediaFullName".
            COMPAT_V2_8_0 = !":null:".equals(pack.getString("mediaFullName", ":null:"));
            String newMedia = COMPAT_V2_8_0 ? pack.getString("mediaFullName", ":null:") : pack.getString("media", "");
            if (!newMedia.equals(currentMedia)) {
                currentMedia = newMedia;
                textViewTitle.setText(FileUtils.extractName(currentMedia));
            }
            String _playlist = pack.getString("playlist", "");
            // Splitting an empty string gives one empty entry, which the removal pass below drops,
            // leaving an empty playlist.
            String[] newPlaylist = _playlist.split("\n");
            // The rebuild happens only when the current media changed or `MediaPlayerUtils.equals`
            // reports a different list.
            if (!old_media.equals(currentMedia) || !MediaPlayerUtils.equals(newPlaylist, playlist)) {
                synchronized (playlist_lock) {
                    playlist.clear();
                    for (String newPlaylist1 : newPlaylist) {
                        String name = newPlaylist1;
                        if (!HItemUtils.isLink(name)) {
                            // Keeps only the part after the last slash or backslash, so
                            // "C:\music\song.mp3" displays as "song.mp3"; a separator at index 0
                            // leaves the name whole.
                            int indexSep = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
                            name = indexSep > 0 ? name.substring(indexSep + 1) : name;
                        }
                        playlist.add(new MediaPlayerItem(newPlaylist1, name, newPlaylist1));
                    }
                    // A second pass removes empty and link entries; `i--` re-checks the element
                    // that slides into the removed slot.
                    for (int i = 0; i < playlist.size(); i++) {
                        if (playlist.get(i).file.isEmpty() || HItemUtils.isLink(playlist.get(i).file)) {
                            playlist.remove(i--);
                        }
                    }
                }
                // Listeners are notified only after the lock is released.
                if (listModel != null) {
                    listModel.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonPlayPause) {
            MediaPlayerWSUtils.playPause(MediaPlayerFragment.this);
        } else if (v == buttonStop) {
            MediaPlayerWSUtils.stop(MediaPlayerFragment.this);
        } else if (v == buttonSkipPrevious) {
            MediaPlayerWSUtils.skipPrevious(MediaPlayerFragment.this);
        } else if (v == buttonSkipNext) {
            MediaPlayerWSUtils.skipNext(MediaPlayerFragment.this);
        } else if (v == buttonVolume) {
            MediaPlayerWSUtils.mute(MediaPlayerFragment.this);
        } else if (v == buttonRepeat) {
            MediaPlayerWSUtils.repeat(MediaPlayerFragment.this);
        } else if (v == buttonFullscreen) {
            MediaPlayerWSUtils.fullscreen(MediaPlayerFragment.this);
        } else if (v == textViewStatus) {
            // Only an invalid-password status reacts to a click, by prompting for the
            // media-control password; the completion runnable does nothing.
            if (status != null && status.isInvalidPassword()) {
                WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.askPassword(getContext(), new Runnable() {
                    @Override
                    public void run() {
                    }

                });
            }
        }
    }

    /**
     * Opens a chooser for audio or video files. The interstitial ad helper is expected to run the
     * launcher; if the helper throws, the launcher runs directly.
     */
    private void sendFile() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*|audio/*");
        // EXTRA_MIME_TYPES narrows the picker to both families, alongside the combined type
        // string.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "audio/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Runnable runnable = () -> {
            try {
                startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.msg_select_a_file)), FILE_CHOOSER_AUDIO_VIDEO);
            } catch (ActivityNotFoundException ex) {
                // Without a file manager to handle the intent, the user sees a toast instead of a
                // crash.
                Toast.makeText(getContext(), R.string.msg_error_file_manager_not_found, Toast.LENGTH_SHORT).show();
            }
        };
        try {
            AdsUtils.showInterstitialSafePremium(getActivity(), AdsUtils.InterstitialAdGroup.MEDIA_PLAYER_SEND_MEDIA, runnable);
        } catch (Exception e) {
            runnable.run();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == FILE_CHOOSER_AUDIO_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                Toast.makeText(getContext(), R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            // Slot 0 is reserved for the uploaded file's URL and the rest copy the current
            // playlist: [a, b] becomes ["", a, b], then [url, a, b]. Pre-filling with "" keeps
            // slots non-null if the copy stops early.
            final String[] arr = new String[playlist.size() + 1];
            Arrays.fill(arr, "");
            synchronized (playlist_lock) {
                try {
                    for (int i = 0; i < playlist.size(); i++) {
                        arr[i + 1] = playlist.get(i).file;
                    }
                } catch (Exception e) {
                }
            }
            // Uploads the chosen content; the consumer receives the resulting URL and then starts
            // playback with either command form.
            MediaPlayerWSUtils.sendBytes(this, uri, new Consumer<String>() {
                @Override
                public void accept(String url) {
                    if (COMPAT_V2_8_0) {
                        MediaPlayerWSUtils.media_v2(MediaPlayerFragment.this, false, url);
                    } else {
                        // adiciona a nova mídia no início da playlist
                        arr[0] = url;
                        MediaPlayerWSUtils.media(MediaPlayerFragment.this, false, arr);
                    }
                }
            }, false, false, "");
        }
        // Called for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKey(int keyCode) {
        // When volume control is off in settings, the key is not consumed and the system handles
        // it.
        if (!SettingsCache.isVolumeControl(getContext())) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // `blockVolume(150)` throttles repeats; the key is still consumed even when a step
                // is skipped.
                if (!Utils.blockVolume(150)) {
                    volumeUp();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!Utils.blockVolume(150)) {
                    volumeDown();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_media_player);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for `onCreateOptionsMenu` to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both checks run independently, and the superclass result is always returned.
        if (id == R.id.menu_media_player_send_file) {
            sendFile();
        }
        if (id == R.id.menu_media_player_full_screen) {
            fullscreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void fullscreen() {
        // Sends the same fullscreen command as the on-screen button.
        MediaPlayerWSUtils.fullscreen(this);
    }

    @Override
    public void updateFragment() {
    }

    /**
     * Back presses are never consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
