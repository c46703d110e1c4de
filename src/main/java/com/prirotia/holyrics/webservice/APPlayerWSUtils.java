/*
 * Sends control commands for the automatic-presentation player to the Holyrics web service. Most
 * commands build a pack with request "automaticPresentation" plus one setting and go through
 * action(ws, pack). That method hands the pack to WebServiceUtils.sendPackMedia with the
 * media-control password, a 1000 ms popup delay and a 4000 ms timeout, and passes each reply to
 * the caller's callbackAction. volumeWithoutPopupWaiting and volumeButtonAction bypass that path
 * and encrypt and send packs themselves. volumeButtonAction first queries the current volume in
 * the background, then steps it by 5 points.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.Utils;

public class APPlayerWSUtils {

    /**
     * Implemented by the screen issuing commands; callbackAction receives the pack that was sent
     * together with the reply.
     */
    public interface IAPPlayerWS {

        Context getContext();

        void callbackAction(Pack requestPack, Pack packResponse);

    }

    public static void action(final IAPPlayerWS ws, final Pack pack) {
        WebServiceUtils.sendPackMedia(new SendParam() {

            @Override
            public Context getContext() {
                return ws.getContext();
            }

            @Override
            public Pack getPack() {
                return pack;
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public void repeat() {
                // Re-sends the same pack by starting the whole action again with a fresh
                // SendParam.
                APPlayerWSUtils.action(ws, pack);
            }

            @Override
            public void response(Pack packResponse) {
                ws.callbackAction(pack, packResponse);
            }

            @Override
            public void error(String errorCode) {
                // Only action_not_found shows a message; every other error code is ignored here.
                switch (errorCode) {
                    case "action_not_found":
                        Toast.makeText(getContext(), R.string.msg_action_not_found, Toast.LENGTH_SHORT).show();
                        return;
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

    private static Pack defaultPack() {
        return Pack.create(true).put("request", "automaticPresentation");
    }

    private static Pack defaultPackAction(String action) {
        return defaultPack().put("action", action);
    }

    public static void action(final IAPPlayerWS ws, final String action) {
        action(ws, defaultPackAction(action));
    }

    public static void playPause(final IAPPlayerWS ws) {
        action(ws, "play/pause");
    }

    public static void stop(final IAPPlayerWS ws) {
        action(ws, "stop");
    }

    public static void exit(final IAPPlayerWS ws, String name) {
        // Exit carries a name and an exit flag instead of an action field.
        action(ws, defaultPack().put("exit", true).put("name", name));
    }

    public static void mute(final IAPPlayerWS ws, boolean mute) {
        action(ws, defaultPack().put("mute", mute));
    }

    public static void volume(final IAPPlayerWS ws, int value) {
        action(ws, defaultPack().put("volume", value));
    }

    /**
     * Sends the volume on the calling thread with a 1000 ms limit and no popup handling; any
     * exception ends the call silently without a callback.
     */
    public static void volumeWithoutPopupWaiting(final IAPPlayerWS ws, int value) {
        Context context = ws.getContext();
        String key = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
        try {
            Pack pack = defaultPack().put("volume", value);
            pack.put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context));
            String json = pack.encrypt(key).toJSon();
            Pack packResponse = Pack.create(HolyricsWS.getInstance(context).webService(json, 1000));
            // A reply is examined when it is ok or when its error is "failed". callbackAction runs
            // only if the reply decrypts with the media password, the decrypted pack is ok, and
            // the outer reply's "wb" flag is true. The outer, undecrypted reply is what gets
            // passed on.
            if (packResponse.isOk() || packResponse.error().equals("failed")) {
                Pack decrypted = Pack.createDecrypt(packResponse, key);
                if ((decrypted != null) && decrypted.isOk() && packResponse.getBoolean("wb")) {
                    ws.callbackAction(pack, packResponse);
                }
            }
        } catch (Exception e) {
            return;
        }

    }

    public static void position(final IAPPlayerWS ws, int value) {
        action(ws, defaultPack().put("time_ms", value));
    }

    /**
     * Acts only on key-down events, returning true for volume up or down and false for anything
     * else. The volume change itself runs asynchronously, so a true return doesn't mean the server
     * applied it.
     */
    public static boolean volumeButtonAction(final Context context, KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                final String key = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
                new MyAsyncTask<Void, String>() {

                    @Override
                    public String doInBackground(Void voids) throws Exception {
                        try {
                            String json = Pack.create(true)
                                    .put("password", key)
                                    .put("request", "vlcStatus")
                                    .encrypt(key)
                                    .toJSon();
                            return HolyricsWS.getInstance(context).webService(json, 500);
                        } catch (ConnectionFailedException e) {
                            return Pack.create(false, "failed").encrypt(key).toJSon();
                        } catch (Exception e) {
                            return Pack.create(false, "exception").encrypt(key).toJSon();
                        }
                    }

                    @Override
                    public void callback(Result<String> result) {
                        try {
                            if (result.isError()) {
                                return;
                            }
                            Pack statusPack = Pack.create(result.t);
                            // Both the outer pack and its decrypted content must be ok before the
                            // reported volume is used.
                            if (!statusPack.isOk()) {
                                return;
                            }
                            statusPack = Pack.createDecrypt(statusPack, key);
                            if ((statusPack != null) && statusPack.isOk()) {
                                // Steps the current volume (100 if the field is absent) by 5
                                // points and clamps it to 0..100. For example, 62 becomes 67 on up
                                // and 57 on down, while 98 on up gives 103, which is clamped to
                                // 100.
                                int volume = statusPack.getInt("ap_player_volume", 100);
                                double delta = 0.05;
                                delta *= keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 1;
                                volume = (int) (volume + delta * 100);
                                volume = Utils.range(volume, 0, 100);
                                Pack pack = defaultPack().put("volume", volume);
                                pack.put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context));
                                String json = pack.encrypt(key).toJSon();
                                // The reply to this set-volume request is not examined.
                                HolyricsWS.getInstance(context).webService(json, 1000);
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                }.run();
                return true;
            default:
                return false;
        }
    }

}
