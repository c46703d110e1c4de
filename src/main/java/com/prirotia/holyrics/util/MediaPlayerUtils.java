package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.MediaPlayerStatus;
import com.prirotia.holyrics.model.pojo.MediaPlayerInfo;
import com.prirotia.holyrics.model.pojo.MediaPlayerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerUtils {
    
    /**
     * 16 is only the initial capacity, not a limit.
     */
    public static final List<MediaPlayerInfo> LIST_INFO = new ArrayList<>(16);
    
    /**
     * Bound to the main looper in the static block below.
     */
    public static Handler HANDLER_UI;
    
    private static Drawable IC_LOADING_36;
    private static Drawable IC_PLAY_36;
    private static Drawable IC_PAUSE_36;
    private static Drawable IC_CANCEL_36;
    private static Animation ANIM_ROTATION;
    
    static {
        HANDLER_UI = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Obtem o drawable de loading
     * @param context Context
     * @return Drawable
     */
    public static Drawable getIcLoading36(Context context) {
        // Cached statically after the first call, so later contexts are ignored. The other icon
        // getters work the same way.
        if (IC_LOADING_36 == null) {
            IC_LOADING_36 = Img.load(context, R.drawable.ic_loading_36dp);
        }
        return IC_LOADING_36;
    }
    
    /**
     * Obtem o ícone de play
     * @param context Context
     * @return Drawable
     */
    public static Drawable getIcPlay36(Context context) {
        if (IC_PLAY_36 == null) {
            IC_PLAY_36 = Img.load(context, R.drawable.ic_play_arrow_black_36dp);
        }
        return IC_PLAY_36;
    }
    
    /**
     * Obtem o ícone de pause
     * @param context Context
     * @return Drawable
     */
    public static Drawable getIcPause36(Context context) {
        if (IC_PAUSE_36 == null) {
            IC_PAUSE_36 = Img.load(context, R.drawable.ic_pause_black_36dp);
        }
        return IC_PAUSE_36;
    }
    
    /**
     * Obtém o ícone de cancelar
     * @param context Context
     * @return Drawable
     */
    public static Drawable getIcCancel36(Context context) {
        if (IC_CANCEL_36 == null) {
            IC_CANCEL_36 = Img.load(context, R.drawable.ic_menu_close_x);
        }
        return IC_CANCEL_36;
    }

    public static Animation getAnimRotation(Context context) {
        if (ANIM_ROTATION == null) {
            // One shared Animation object; setFillAfter keeps the last rotation frame once it
            // ends.
            ANIM_ROTATION = AnimationUtils.loadAnimation(context, R.anim.button_rotation);
            ANIM_ROTATION.setFillAfter(true);
        }
        return ANIM_ROTATION;
    }
    
    /**
     * Obtém a duração da mídia
     * @param context Context
     * @param uri Uri
     * @return -1 em caso de erro
     */
    public static long getDuration(Context context, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration tag gives null, which parseLong rejects, so it also returns -1.
                return Long.parseLong(time);
            } finally {
                retriever.release();
            }
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Obtém a duração da mídia
     * @param context Context
     * @param file File
     * @return -1 em caso de erro
     */
    public static long getDuration(Context context, File file) {
        try {
            return getDuration(context, Uri.fromFile(file));
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Formata tempo
     * @param milliseconds Tempo em milissegundos
     * @return tempo formatado
     */
    public static String formatTime(int milliseconds) {
        // Sub-second parts are dropped. 3,725,000 ms gives hour 1, minute 2, second 5.
        int seconds = milliseconds / 1000;
        final int hour = seconds / 3600;
        seconds %= 3600;
        final int minute = seconds / 60;
        seconds %= 60;
        // The hour field is shown only from one hour up; 65,000 ms shows minutes and seconds only.
        if (hour > 0) {
            return StringUtils.twoDigits(hour) + ":" + StringUtils.twoDigits(minute) + ":" + StringUtils.twoDigits(seconds);
        } else {
            return StringUtils.twoDigits(minute) + ":" + StringUtils.twoDigits(seconds);
        }
    }
    
    /**
     * Pause media player
     * @param mp MediaPlayer
     */
    public static void pause(MediaPlayer mp) {
        try {
            mp.pause();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Play media player
     * @param mp MediaPlayer
     */
    public static void play(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Pause all media players, except param info
     * @param context Context
     * @param info MediaPlayerInfo
     */
    public static void pauseAll(Context context, MediaPlayerInfo info) {
        try {
            for (int i = 0; i < LIST_INFO.size(); i++) {
                final MediaPlayerInfo other = LIST_INFO.get(i);
                // A null info pauses every player in the list.
                if (info != null && info.equals(other)) {
                    continue;
                }
                MediaPlayer player = other.getPlayer();
                // Only players whose status is DONE and that are playing are paused and refreshed;
                // the rest are untouched.
                if (player != null && other.getStatus() == MediaPlayerStatus.DONE && player.isPlaying()) {
                    player.pause();
                    other.refreshOnUIThread(context);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Verifica igualdade entre lista de mídias
     * @param files Array de paths de arquivos
     * @param list MediaPlayerItem
     * @return true se são iguais
     */
    public static boolean equals(String[] files, List<MediaPlayerItem> list) {
        try {
            // Compares in order, so the same paths in another order are not equal. Null arrays,
            // lists or entries return false through the catch.
            if (files.length != list.size()) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                if (!file.equals(list.get(i).file)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
}
