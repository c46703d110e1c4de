/*
 * Tracks one audio attachment in a chat by id. The constructor downloads the file over TCP, builds
 * a MediaPlayer from the saved copy, and keeps a one-second loop on the UI handler that redraws
 * the bound message row. Status moves from DOWNLOADING to PREPARING and then DONE, or to CANCELED
 * on a final error; background callbacks write it and refresh reads it on the UI handler. setup
 * binds a recycled ViewHolderAppMessage by claiming it with this id, and refresh only draws while
 * the holder still names this id as owner, so a row reused for another message is left alone.
 */
package com.prirotia.holyrics.model.pojo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import com.prirotia.holyrics.model.enums.MediaPlayerStatus;
import com.prirotia.holyrics.modelinterface.ViewHolderAppMessage;
import com.prirotia.holyrics.util.MediaPlayerUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetChatFile;

import java.io.File;
import java.io.FileInputStream;

public class MediaPlayerInfo {

    public final String id;
    private ViewHolderAppMessage holder;
    private MediaPlayerStatus status = MediaPlayerStatus.DOWNLOADING;
    /**
     * Status last drawn; null after setup forces the next refresh to draw.
     */
    private transient MediaPlayerStatus lastStatusUpdate;
    private MediaPlayer player;
    /**
     * Set on an invalid-password reply and never cleared, so the row keeps a cancel icon while
     * retries go on.
     */
    private boolean invalidPasswordFlag;

    /**
     * Construction has side effects: the download and the refresh loop start at once.
     */
    public MediaPlayerInfo(final Context context, final String id) {
        this.id = id;
        download(context);
        thread(context);
    }

    public MediaPlayerStatus getStatus() {
        return status;
    }

    /**
     * Reposts itself every 1000 ms. The finally keeps the loop alive even when refresh throws,
     * until the activity that shows the message is destroyed.
     */
    private void thread(final Context context) {
        MediaPlayerUtils.HANDLER_UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    refresh(context);
                } finally {
                    if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                        MediaPlayerUtils.HANDLER_UI.postDelayed(this, 1000L);
                    }
                }
            }
        }, 1000L);
    }
    
    private void refresh(final Context context) {
        try {
            // A draw happens when the status differs from the last one recorded (null after setup)
            // or is DONE. DONE is redrawn every tick so the progress moves.
            if (lastStatusUpdate == status && lastStatusUpdate != MediaPlayerStatus.DONE) {
                return;
            }
            // When the holder isn't owned, drawing is skipped but finally still records the
            // status, so that status is drawn only after setup resets lastStatusUpdate or the
            // status changes again.
            if (!checkView()) {
                return;
            }
            switch (status) {
                case DOWNLOADING:
                    // While retrying after a bad password the row shows a cancel icon with no
                    // spinner.
                    if (invalidPasswordFlag) {
                        holder.play.setImageDrawable(MediaPlayerUtils.getIcCancel36(context));
                        UtilsUI.stopAnimation(holder.play);
                    } else {
                        holder.play.setImageDrawable(MediaPlayerUtils.getIcLoading36(context));
                        holder.play.startAnimation(MediaPlayerUtils.getAnimRotation(context));
                    }
                    holder.progress.setEnabled(false);
                    holder.progress.setProgress(0);
                    holder.textViewProgress.setText(MediaPlayerUtils.formatTime(0));
                    holder.textViewTotal.setText(MediaPlayerUtils.formatTime(0));
                    break;
                case PREPARING:
                    holder.play.setImageDrawable(MediaPlayerUtils.getIcLoading36(context));
                    holder.play.startAnimation(MediaPlayerUtils.getAnimRotation(context));
                    holder.progress.setEnabled(false);
                    holder.progress.setProgress(0);
                    holder.textViewProgress.setText(MediaPlayerUtils.formatTime(0));
                    holder.textViewTotal.setText(MediaPlayerUtils.formatTime(0));
                    break;
                case DONE:
                    // The seek bar is enabled only in this DONE branch; every other state disables
                    // it.
                    if (!holder.progress.isEnabled()) {
                        holder.progress.setEnabled(true);
                    }
                    UtilsUI.stopAnimation(holder.play);
                    {
                        int current = player.getCurrentPosition();
                        final int total = player.getDuration();
                        // Within 200 ms of the end counts as finished and shows 0, e.g. total 5000
                        // and current 4850 gives 0.
                        if ((current + 200) > total) {
                            current = 0;
                        }
                        // Progress is a percentage of total, the 0 to 100 scale that
                        // onStopTrackingTouch converts back.
                        final int prog = Utils.getPercentageInt(current, total);
                        final Drawable drawable = holder.play.getDrawable();
                        final Drawable dr_pause = MediaPlayerUtils.getIcPause36(context);
                        final Drawable dr_play = MediaPlayerUtils.getIcPlay36(context);
                        // Drawables are compared by reference; the icon is replaced only when the
                        // current one is not that instance.
                        if (player.isPlaying() && (drawable != dr_pause)) {
                            holder.play.setImageDrawable(dr_pause);
                        } else if (!player.isPlaying() && (drawable != dr_play)) {
                            holder.play.setImageDrawable(dr_play);
                        }
                        holder.progress.setProgress(prog);
                        final String newTotal = MediaPlayerUtils.formatTime(total);
                        final String newProgress = MediaPlayerUtils.formatTime(current);
                        // Text is set only when it changed, since DONE redraws every second.
                        if (!holder.textViewTotal.getText().equals(newTotal)) {
                            holder.textViewTotal.setText(newTotal);
                        }
                        if (!holder.textViewProgress.getText().equals(newProgress)) {
                            holder.textViewProgress.setText(newProgress);
                        }
                    }
                    break;
                case CANCELED:
                    UtilsUI.stopAnimation(holder.play);
                    holder.play.setImageDrawable(MediaPlayerUtils.getIcCancel36(context));
                    holder.progress.setProgress(0);
                    holder.progress.setEnabled(false);
                    holder.textViewProgress.setText(MediaPlayerUtils.formatTime(0));
                    holder.textViewTotal.setText(MediaPlayerUtils.formatTime(0));
                    break;
            }
        } catch (Exception ignore) {
        } finally {
            lastStatusUpdate = status;
        }
    }
    
    /**
     * Player and download callbacks go through here, so views are touched on the UI handler.
     */
    public void refreshOnUIThread(final Context context) {
        MediaPlayerUtils.HANDLER_UI.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayerInfo.this.refresh(context);
            }
        });
    }
    
    public void setup(final Context context, final ViewHolderAppMessage holder) {
        // Checked before the holder is claimed: whether it already showed this id.
        final boolean sameID = holder.isCurrentOwnerID(id);
        this.holder = holder;
        this.holder.setCurrentOwnerID(id);
        lastStatusUpdate = null;
        this.holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Null until the download finishes and the player is built, and again after a
                // failed build.
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    MediaPlayerUtils.pause(player);
                } else {
                    // MediaPlayerUtils.pauseAll runs before this player starts.
                    MediaPlayerUtils.pauseAll(context, null);
                    MediaPlayerUtils.play(player);
                }
                refreshOnUIThread(context);
            }
        });
        this.holder.progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar s, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar s) {
                // Seek target in ms is duration times progress/100, e.g. 60000 ms at 25 gives
                // 15000.
                player.seekTo((int) (player.getDuration() * (s.getProgress() / 100.0)));
            }
        });
        // A holder that already showed this id isn't redrawn now; the null lastStatusUpdate makes
        // the next tick draw it.
        if (!sameID) {
            refresh(context);
        }
    }
    
    private boolean checkView() {
        return !(holder == null || !holder.isCurrentOwnerID(id));
    }

    private void download(final Context context) {
        status = MediaPlayerStatus.DOWNLOADING;
        // Cache dir is read on the calling thread; the file request itself runs on the lazy
        // handler.
        final File path = context.getExternalCacheDir();
        MyThread.HANDLER_LAZY.post(new Runnable() {
            @Override
            public void run() {
                final TCPRequestGetChatFile tcpRequest = new TCPRequestGetChatFile() {

                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    public String getID() {
                        return id;
                    }
                    
                    @Override
                    public File getPathToSave() {
                        return path;
                    }

                    @Override
                    public void error() {
                        // Generic errors retry after 1000 ms; repeat posts this whole Runnable
                        // again, so a fresh request object is built and run.
                        repeat(1000L);
                    }

                    @Override
                    public void errorFileNotFound(final String id) {
                        // Missing file, disabled transfer, save errors and player build failures
                        // are final: the status becomes CANCELED and no retry follows.
                        cancel();
                    }

                    @Override
                    public void errorFileTransferDisabled() {
                        cancel();
                    }

                    @Override
                    public void done(final File out) {
                        // PREPARING is shown before the synchronous prepare blocks this thread.
                        status = MediaPlayerStatus.PREPARING;
                        refreshOnUIThread(context);
                        try {
                            player = MediaPlayerInfo.create(out);
                            // Registered before prepare, so the listener that switches to DONE is
                            // in place when preparation completes.
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(final MediaPlayer mp) {
                                    status = MediaPlayerStatus.DONE;
                                    refreshOnUIThread(context);
                                }
                            });
                            player.prepare();
                            // Added to the shared list only after prepare succeeds.
                            MediaPlayerUtils.LIST_INFO.add(MediaPlayerInfo.this);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(final MediaPlayer mp) {
                                    // Completion triggers a redraw that shows the play icon, and
                                    // the 200 ms rule resets the shown position to 0.
                                    refreshOnUIThread(context);
                                }
                            });
                        } catch (Exception ex) {
                            // A half-built player is released and cleared, so the play button
                            // ignores clicks.
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                            cancel();
                        }
                    }

                    @Override
                    public void errorSave() {
                        cancel();
                    }

                    private void cancel() {
                        status = MediaPlayerStatus.CANCELED;
                        refreshOnUIThread(context);
                    }

                    @Override
                    public void invalidPassword() {
                        invalidPasswordFlag = true;
                        // An invalid password retries after 2000 ms and raises the flag that
                        // switches the icon.
                        repeat(2000L);
                    }

                    @Override
                    public boolean isCancelled() {
                        // Always false, so the request is never cancelled from here.
                        return false;
                    }
                };

                // Server address comes from stored settings, "" when unset.
                final String ip = Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, "");
                try {
                    tcpRequest.run(ip);
                } catch (Exception ex) {
                    // An exception thrown by run retries after 500 ms.
                    repeat(500L);
                }
            }

            // this is the outer Runnable, so the whole download is posted again.
            private void repeat(final long delay) {
                MyThread.HANDLER_LAZY.postDelayed(this, delay);
            }
        });
    }

    /**
     * Opens the file and passes its descriptor to setDataSource; the stream is closed in finally,
     * as the descriptor is only needed during that call. On failure the player is released before
     * the exception is rethrown, so callers never receive a half set-up player.
     */
    private static MediaPlayer create(File file) throws Exception {
        final MediaPlayer mMediaPlayer = new MediaPlayer();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            mMediaPlayer.setDataSource(fis.getFD());
        } catch (Exception e) {
            mMediaPlayer.release();
            throw e;
        } finally {
            Utils.close(fis);
        }
        return mMediaPlayer;
    }

    public MediaPlayer getPlayer() {
        return player;
    }
    
}
