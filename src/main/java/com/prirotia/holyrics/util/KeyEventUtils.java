/*
 * Maps D-pad and volume keys onto next and previous calls of a caller-supplied
 * IDefaultArrowAction. The Boolean result is true when the key was handled and null when it was
 * not. D-pad presses are throttled through one static timestamp, while volume keys follow the
 * volume-control setting.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.view.KeyEvent;

import com.prirotia.holyrics.model.enums.VolumeControlType;
import com.prirotia.holyrics.webservice.MediaPlayerWSUtils;

public class KeyEventUtils {

    /**
     * Shared by every caller, so a key handled on one screen also throttles the next one for the
     * interval.
     */
    private static long LAST_KEY_EVENT = 0;

    private static boolean blockKeyEvent(long interval) {
        // abs also blocks when the clock has moved backwards within the interval. The timestamp is
        // updated only when a key passes, so a key repeating every 100 ms is accepted at 0,
        // blocked at 100 and 200, and accepted at 300.
        if (Math.abs(System.currentTimeMillis() - LAST_KEY_EVENT) <= interval) {
            return true;
        }
        LAST_KEY_EVENT = System.currentTimeMillis();
        return false;
    }

    private static boolean blockKeyEvent() {
        return blockKeyEvent(250);
    }

    public static Boolean arrowsDefaultAction(Context context, KeyEvent event, IDefaultArrowAction action) {
        final int evtAction = event.getAction();
        final int keyCode = event.getKeyCode();
        if (evtAction == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (!blockKeyEvent()) {
                        action.previous();
                    }
                    // true is returned even when the press was throttled, so the event still
                    // counts as handled.
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (!blockKeyEvent()) {
                        action.next();
                    }
                    return true;
                }
            }
        }
        // D-pad keys are handled above this check, so OFF only turns off the volume-key handling.
        VolumeControlType type = SettingsCache.getVolumeControl(context);
        if (type == VolumeControlType.OFF) {
            return null;
        }
        if (evtAction == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // When Utils.blockVolume() returns true, the key is consumed without any action.
                if (Utils.blockVolume()) {
                    return true;
                }
                if (type == VolumeControlType.VLC_PLAYER) {
                    // The VLC_PLAYER mode gives the whole decision to MediaPlayerWSUtils and
                    // returns its result.
                    return MediaPlayerWSUtils.volumeButtonAction(context, event);
                }
            }
            // Volume presses in the other modes page through the content without the 250 ms
            // throttle. Volume up moves to the previous item and volume down to the next.
            // ACTION_UP events end with null.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                action.previous();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                action.next();
                return true;
            }
        }
        return null;
    }

    public interface IDefaultArrowAction {

        void next();

        void previous();
    }
}
