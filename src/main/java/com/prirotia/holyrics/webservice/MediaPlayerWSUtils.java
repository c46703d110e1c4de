/*
 * Sends remote media-player commands as encrypted request packs and routes the replies back to the
 * caller. Each command builds a "vlcAction" pack with an action name and extra fields, then hands
 * it to WebServiceUtils.sendPackMedia using the media-control password, and the reply goes to an
 * IMediaPlayerWS. The overloads that take only a Context wrap it in an IMediaPlayerWS that ignores
 * replies. File uploads run as a chain: each upload's completion callback takes the next item off
 * a list and starts the next upload, so files go out one at a time in list order. Volume-key
 * handling first reads the current volume in the background, then sends an adjusted value.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.ListItemChooserCheckBox;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlayerWSUtils {

    /**
     * Callback pair used by every command: getContext supplies the Context for toasts, popups and
     * passwords, and response receives the reply pack.
     */
    public static interface IMediaPlayerWS {

        public Context getContext();

        public void response(Pack response);

    }

    /**
     * Base for every command pack: ok is true, request is "vlcAction" and action names the
     * command; callers add the command's own keys with put.
     */
    private static Pack defaultPackAction(String action) {
        return Pack.create(true)
                .put("request", "vlcAction")
                .put("action", action);
    }

    /**
     * Central dispatch used by every command except volumeWithoutPopupWaiting and
     * volumeButtonAction, which talk to HolyricsWS directly; the anonymous SendParam fixes the
     * password type to CONTROL_MEDIA, a popup delay of 1000 and a timeout of 4000.
     */
    public static void action(final IMediaPlayerWS context, final Pack pack) {
        WebServiceUtils.sendPackMedia(new SendParam() {

            @Override
            public Context getContext() {
                return context.getContext();
            }

            @Override
            public Pack getPack() {
                return pack;
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            // Re-issuing goes back through action with the same pack object, so a retry sends
            // exactly what was sent first.
            @Override
            public void repeat() {
                action(context, pack);
            }

            @Override
            public void response(Pack response) {
                context.response(response);
            }

            @Override
            public void error(String errorKey) {
                // Only the "action_not_found" error gives the user feedback (a short toast); every
                // other error key is dropped silently.
                if (errorKey.equals("action_not_found")) {
                    Toast.makeText(getContext(), R.string.msg_action_not_found, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public int getDelayPopup() {
                return 1000;
            }

            @Override
            public int getTimeOut() {
                return 4000;
            }

        });
    }

    public static void action(IMediaPlayerWS context, String action) {
        action(context, defaultPackAction(action));
    }

    /**
     * An empty varargs array sends nothing; only the first entry is validated, and then all
     * entries are joined with newlines, e.g. ("a.mp4", "b.mp4") becomes "a.mp4\nb.mp4" under
     * "media-list".
     */
    public static void media(IMediaPlayerWS context, boolean playImmediate, String... media) {
        if (media.length <= 0) {
            return;
        }
        if (HItemUtils.validateMedia(context.getContext(), media[0])) {
            Pack packMedia = defaultPackAction("media")
                    .put("media-list", TextUtils.join("\n", media))
                    .put("play", playImmediate);
            action(context, packMedia);
        }
    }

    /**
     * Convenience overload for callers with only a Context; the server's reply is discarded.
     */
    public static void media(final Context context, boolean playImmediate, String... media) {
        IMediaPlayerWS iMediaPlayerWS = new IMediaPlayerWS() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void response(Pack response) {
            }

        };
        media(iMediaPlayerWS, playImmediate, media);
    }

    /**
     * Single-item variant that uses the "media_without_list" action and a "media" key instead of a
     * newline-joined list; null or empty input sends nothing.
     */
    public static void media_v2(IMediaPlayerWS context, boolean playImmediate, String media) {
        if (media == null || media.isEmpty()) {
            return;
        }
        if (HItemUtils.validateMedia(context.getContext(), media)) {
            Pack packMedia = defaultPackAction("media_without_list")
                    .put("media", media)
                    .put("play", playImmediate);
            action(context, packMedia);
        }
    }

    public static void media_v2(final Context context, boolean playImmediate, String media) {
        IMediaPlayerWS iMediaPlayerWS = new IMediaPlayerWS() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void response(Pack response) {
            }

        };
        media_v2(iMediaPlayerWS, playImmediate, media);
    }

    /**
     * These one-line controls each send a fixed action name with no extra fields through
     * action(IMediaPlayerWS, String).
     */
    public static void playPause(IMediaPlayerWS context) {
        action(context, "play/pause");
    }

    public static void stop(IMediaPlayerWS context) {
        action(context, "stop");
    }

    public static void skipNext(IMediaPlayerWS context) {
        action(context, "next");
    }

    public static void skipPrevious(IMediaPlayerWS context) {
        action(context, "previous");
    }

    public static void mute(IMediaPlayerWS context) {
        action(context, "mute");
    }

    public static void repeat(IMediaPlayerWS context) {
        action(context, "repeat");
    }

    public static void fullscreen(IMediaPlayerWS context) {
        action(context, "fullscreen");
    }

    /**
     * The int is stored by Pack.put as its string form under "volume-value".
     */
    public static void volume(IMediaPlayerWS context, int volume) {
        Pack packVolume = defaultPackAction("volume")
                .put("volume-value", volume);
        action(context, packVolume);
    }

    /**
     * Synchronous path with no waiting popup: it calls HolyricsWS on the calling thread with a
     * 1000 timeout, so it blocks that thread until the call returns.
     */
    public static void volumeWithoutPopupWaiting(Context context, int volume, Consumer<Pack> responseMediaPlayer) {
        String keyEncrypt = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
        try {
            Pack packVolume = defaultPackAction("volume")
                    .put("volume-value", volume);
            // The password goes inside the pack before encryption, so it travels only in the
            // encrypted payload.
            packVolume.put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context));
            String jsonToSend = packVolume.encrypt(keyEncrypt).toJSon();
            String jsonResponseInvalid = HolyricsWS.getInstance(context).webService(jsonToSend, 1000);
            Pack response = Pack.create(jsonResponseInvalid);
            // Decryption continues when the outer reply is ok or its error is "failed"; any other
            // error ends the call without invoking the consumer.
            if (!response.isOk() && !response.error().equals("failed")) {
                return;
            }
            Pack responsePack = Pack.createDecrypt(response, keyEncrypt);
            if ((responsePack == null) || (!responsePack.isOk())) {
                return;
            }
            // The "wb" flag is read from the outer, unencrypted reply, not from the decrypted one.
            if (!response.getBoolean("wb")) {
                return;
            }
            // The consumer runs only on full success; every exception is swallowed, so on failure
            // the caller simply gets no callback.
            responseMediaPlayer.accept(responsePack);
        } catch (Exception ex) {

        }
    }

    public static void position(IMediaPlayerWS context, int pos) {
        Pack packPosition = defaultPackAction("position")
                .put("position-value", pos);
        action(context, packPosition);
    }

    /**
     * A null callback is replaced with a no-op so SendBytesWB can always invoke it; that
     * invocation is what advances the multi-file chains below.
     */
    public static void sendBytes(IMediaPlayerWS context, Uri uri, Consumer<String> callback, boolean showPopup, boolean multipleFiles, String strRemaining) {
        Consumer<String> cb = callback == null
                ? new Consumer<String>() {
                    @Override
                    public void accept(String arg) {

                    }
                }
                : callback;
        PopUpWaitingDelay popup = new PopUpWaitingDelay(context.getContext(), 0L);
        popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a back-key press opens the cancel confirmation, and the popup is cancelled
                // only if the user confirms.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    PopUpFactory.confirm(context.getContext(), R.string.word_cancel, new Runnable() {
                        @Override
                        public void run() {
                            popup.cancel();
                        }
                    });
                }
                // Returns true for every key event, so the dialog's default dismiss-on-back never
                // runs; cancelling goes only through the confirmation.
                return true;
            }
        });
        popup.show();
        new SendBytesWB(context, uri, cb, showPopup, multipleFiles, strRemaining, popup).execute();
    }

    /**
     * The boolean is passed on as SendBytesWB's showPopup flag; a single upload uses multipleFiles
     * false and an empty remaining text.
     */
    public static void sendBytes(final Context context, Uri uri, Consumer<String> callback, boolean switchToSlide) {
        IMediaPlayerWS iMediaPlayerWS = new IMediaPlayerWS() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void response(Pack response) {
            }
        };
        sendBytes(iMediaPlayerWS, uri, callback, switchToSlide, false, "");
    }

    public static void sendBytes(final Context context, final File file) {
        // Any exception while building the list or showing the chooser is caught by the outer
        // catch, and then nothing is shown.
        try {
            if (file == null) {
                return;
            }
            final IMediaPlayerWS iMediaPlayerWS = new IMediaPlayerWS() {

                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void response(Pack response) {
                }
            };
            final List<File> list = new ArrayList<>();
            if (file.isDirectory()) {
                list.addAll(Arrays.asList(file.listFiles()));
            } else {
                list.add(file);
            }

            // Decrementing i after a removal re-checks the element that shifted into slot i, so
            // [x.nomedia, y.nomedia, z] leaves only [z].
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().endsWith(".nomedia")) {
                    list.remove(i);
                    i--;
                }
            }

            // Sorts by name with accents removed and case ignored; if that throws, it falls back
            // to File.compareTo.
            Collections.sort(list, new Comparator<File>() {

                @Override
                public int compare(File f1, File f2) {
                    try {
                        return Utils.removeAccent(f1.getName()).compareToIgnoreCase(Utils.removeAccent(f2.getName()));
                    } catch (Exception ex) {
                        return f1.compareTo(f2);
                    }
                }

            });
            // Each file starts checked; the map is keyed by the same File objects the chooser
            // receives.
            final Map<File, Boolean> checks = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                checks.put(list.get(i), true);
            }
            ListItemChooserCheckBox<File> listItemChooserCheckBox = new ListItemChooserCheckBox<File>(context, list) {
                @Override
                public boolean isChecked(File item) {
                    try {
                        // A file with no entry unboxes null, throws, and is treated as unchecked.
                        return checks.get(item);
                    } catch (Exception ex) {
                        return false;
                    }
                }

                @Override
                public void setChecked(File item, boolean checked) {
                    checks.put(item, checked);
                }

                @Override
                public String getPositiveText() {
                    return context.getString(R.string.word_send);
                }

                @Override
                public String getToString(File item) {
                    try {
                        return item.getName();
                    } catch (Exception ex) {
                        return String.valueOf(item);
                    }
                }

            };

            Consumer<Boolean> callback = new Consumer<Boolean>() {

                @Override
                public void accept(Boolean b) {
                    // Only Boolean.TRUE proceeds; null or false sends nothing.
                    if (b == null || !b) {
                        return;
                    }
                    // Unchecked entries are removed from the shared list in place, using the same
                    // index-decrement pattern as the .nomedia filter.
                    for (int i = 0; i < list.size(); i++) {
                        Boolean check = checks.get(list.get(i));
                        if (check == null || !check) {
                            list.remove(i);
                            i--;
                        }
                    }

                    if (list.isEmpty()) {
                        Toast.makeText(context, R.string.msg_empty_list, Toast.LENGTH_SHORT).show();
                    } else {
                        // multipleFiles is true only when at least two files remain after
                        // filtering.
                        sendBytes(iMediaPlayerWS, list, list.size() > 1);
                    }
                }
            };
            listItemChooserCheckBox
                    .setTitle(context.getString(R.string.word_select))
                    .setCallback(callback)
                    .show();

        } catch (Exception ex) {

        }
    }

    /**
     * Consumes the list head-first: the first file is removed and uploaded, and its completion
     * callback re-enters this method with the same, now shorter list. After the last file the list
     * is empty, so the next remove(0) throws and the catch ends the chain.
     */
    private static void sendBytes(final IMediaPlayerWS context, final List<File> list, final boolean multipleFiles) {
        try {
            Consumer<String> callback = new Consumer<String>() {
                @Override
                public void accept(String response) {
                    sendBytes(context, list, multipleFiles);
                }
            };
            // The count is taken before removal, so three files show the word_remaining text
            // followed by ": 3", then ": 2", then ": 1".
            String strRemaining = context.getContext().getString(R.string.word_remaining) + ": " + list.size();
            // showPopup is list.isEmpty() after the removal, so it is true only for the last file.
            sendBytes(context, Uri.fromFile(list.remove(0)), callback, list.isEmpty(), multipleFiles, strRemaining);
        } catch (Exception ex) {

        }
    }

    /**
     * Works on a copy, so the caller's list is never shortened; each step copies again and removes
     * the head, and the explicit empty check ends the chain.
     */
    private static void sendBytesUri(IMediaPlayerWS context, final List<Uri> list, final boolean multipleFiles) {
        if (list == null || list.isEmpty()) {
            return;
        }
        final List<Uri> files = new ArrayList<>(list);
        try {
            Consumer<String> callback = new Consumer<String>() {
                @Override
                public void accept(String response) {
                    sendBytesUri(context, files, multipleFiles);
                }
            };
            String strRemaining = context.getContext().getString(R.string.word_remaining) + ": " + files.size();
            sendBytes(context, files.remove(0), callback, files.isEmpty(), multipleFiles, strRemaining);
        } catch (Exception ex) {

        }
    }

    private static void sendBytesUri(final Context context, final List<Uri> list, final boolean multipleFiles) {
        IMediaPlayerWS iMediaPlayerWS = new IMediaPlayerWS() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void response(Pack response) {
            }

        };
        sendBytesUri(iMediaPlayerWS, list, multipleFiles);
    }

    public static void sendBytesUri(IMediaPlayerWS context, final List<Uri> list) {
        // multipleFiles is decided once from the original size and reused for every step of the
        // chain.
        sendBytesUri(context, list, list.size() > 1);
    }

    public static void sendBytesUri(final Context context, final List<Uri> list) {
        sendBytesUri(context, list, list.size() > 1);
    }

    /**
     * Action to press the volume buttons on Android
     *
     * @param context Context
     * @param event KeyEvent
     *
     * @return boolean
     */
    public static boolean volumeButtonAction(final Context context, KeyEvent event) {
        // Only a key-down on volume up or volume down is handled; everything else returns false so
        // normal key handling continues.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        final String key = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Reads the player status with a 500 timeout, encrypted with the media-control
                    // password, which also goes inside the pack.
                    String jsonToSend = Pack.create(true)
                            .put("password", key)
                            .put("request", "vlcStatus")
                            .encrypt(key)
                            .toJSon();
                    return HolyricsWS.getInstance(context).webService(jsonToSend, 500);
                } catch (ConnectionFailedException ex) {
                    // A connection failure becomes an encrypted pack that is not ok. Its outer
                    // wrapper from encrypt is ok, so onPostExecute decrypts it and stops at the
                    // inner isOk check.
                    return Pack.create(false, "failed").encrypt(key).toJSon();
                } catch (Exception ex) {
                    return Pack.create(false, "exception").encrypt(key).toJSon();
                }
            }

            @Override
            protected void onPostExecute(String valueInvalid) {
                super.onPostExecute(valueInvalid);
                try {
                    Pack response = Pack.create(valueInvalid);
                    if (!response.isOk()) {
                        return;
                    }
                    Pack value = Pack.createDecrypt(response, key);
                    if ((value == null) || (!value.isOk())) {
                        return;
                    }

                    // The step is 5% of the player's range, cut toward zero. With "40;0;100", up
                    // gives 40+5=45 and down gives 40-5=35. With a range of 10, (int)(0.5) is 0,
                    // so the volume does not change. The result is relative to min and is passed
                    // through Utils.range with bounds 0 and range.
                    int percent = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -5 : 5;
                    // When the status has no such key, "0;0;100" is used, i.e. volume 0 on a 0 to
                    // 100 scale.
                    String[] volumeAndMinAndMax = value.getString("volumeAndMinAndMax", "0;0;100").split(";");
                    int volume = Integer.parseInt(volumeAndMinAndMax[0]);
                    int min = Integer.parseInt(volumeAndMinAndMax[1]);
                    int max = Integer.parseInt(volumeAndMinAndMax[2]);
                    int actualDefault = volume - min;
                    int range = max - min;
                    int toAdd = (int) (range * (percent / 100.0));
                    int finalVolume = Utils.range(actualDefault + toAdd, 0, range).intValue();

                    Pack packVolume = defaultPackAction("volume")
                            .put("volume-value", finalVolume);
                    packVolume.put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context));
                    String jsonToSend = packVolume.encrypt(key).toJSon();
                    // The reply to the volume change is ignored, and this network call runs inside
                    // onPostExecute.
                    HolyricsWS.getInstance(context).webService(jsonToSend, 1000);
                } catch (Exception ex) {

                }
            }
        }.execute();
        //disable default behavior
        return true;
    }
}
