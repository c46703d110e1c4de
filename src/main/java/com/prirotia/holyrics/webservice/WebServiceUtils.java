/*
 * Sends request packs to the desktop program's web service and turns each reply into UI actions: a
 * result callback, a password prompt, a "not found" dialog or an error message. Each send fills in
 * the pack's password on a background AsyncTask, calls the web service, and maps local failures to
 * error packs so that onPostExecute handles every outcome the same way. The media variant encrypts
 * the whole pack with the media password and decrypts the reply with the same key. Server
 * discovery stores the found address under WEBSERVICE_IP, and getIp reads it back.
 * EnumPasswordType decides which stored password goes with each kind of request and how to prompt
 * for a new one.
 */
package com.prirotia.holyrics.webservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.ConnectionSolutionActivity;
import com.prirotia.holyrics.activity.WebViewActivity;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;

public class WebServiceUtils {

    /**
     * Reads the address saved by a server search. An empty stored value is treated as "never
     * found" and raised as ConnectionFailedException, so callers see it as a connection failure.
     */
    public static String getIp(Context context) throws ConnectionFailedException {
        String ip = Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, "");
        if (ip.isEmpty()) {
            throw new ConnectionFailedException();
        }
        return ip;
    }

    /**
     * The port depends only on UDPClient.isWinServer: 888 when it is true and 3888 otherwise.
     * getPortBible follows the same rule with 777 and 3777.
     */
    public static int getPortHolyrics(Context context) {
        return UDPClient.isWinServer(context) ? 888 : 3888;
    }

    public static int getPortBible(Context context) {
        return UDPClient.isWinServer(context) ? 777 : 3777;
    }

    /**
     * Sends a general pack with the password type chosen by sendParam. It shows the waiting popup,
     * fills in the password and calls the web service in the background, then sends the reply to
     * response, error, a password prompt or the "not found" dialog.
     */
    public static void sendPack(final SendParam sendParam) {
        try {
            final ProgressDialog pd = new PopUpWaitingDelay(sendParam.getContext());
            pd.show();
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Pack pack = sendParam.getPack();
                        // The password is put into the pack before setupPwd2 runs on it, and the
                        // pack is serialized only after both steps.
                        pack.put("password", sendParam.getPasswordType().getPassword(sendParam.getContext()));
                        AppAccess.setupPwd2(pack);
                        return HolyricsWS.getInstance(sendParam.getContext()).webService(pack.toJSon(), sendParam.getTimeOut());
                    } catch (ConnectionFailedException ex) {
                        return Pack.create(false, "failed").toJSon();
                    } catch (Exception ex) {
                        return Pack.create(false, "exception").toJSon();
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // The popup is closed before any dialog or callback below, so it never stays
                    // on screen behind a prompt.
                    pd.dismiss();
                    try {
                        Pack pack = Pack.create(s);
                        // onError runs first on every error path, before the error-specific action
                        // chosen below.
                        if (!pack.isOk()) {
                            sendParam.onError();
                            // Retrying calls sendParam.repeat, so the same request is sent again
                            // after the user enters a password or searches again.
                            final Runnable run = new Runnable() {

                                @Override
                                public void run() {
                                    sendParam.repeat();
                                }
                            };
                            String e = pack.error();
                            switch (e) {
                                case "invalid_password": {
                                    sendParam.getPasswordType().askPassword(sendParam.getContext(), run);
                                    break;
                                }
                                case "failed": {
                                    holyricsNotFound(sendParam.getContext(), run);
                                    break;
                                }
                                case "exception": {
                                    // Throwing lands in the catch below, so a local exception
                                    // shows the same generic try-again dialog as an unreadable
                                    // reply.
                                    throw new Exception();
                                }
                                case "err_msg": {
                                    Context c = sendParam.getContext();
                                    // Shows the server's err_msg text, or the generic try-again
                                    // string when the pack has no such key.
                                    PopUpFactory.msg(c, pack.getString("err_msg", c.getString(R.string.msg_error_try_again)));
                                    break;
                                }
                                default: {
                                    // Any other error code goes to the caller unchanged through
                                    // sendParam.error.
                                    sendParam.error(pack.error());
                                    break;
                                }
                            }
                        } else if (!pack.getBoolean("wb")) {
                            HolyricsWS.outdatedWB(sendParam.getContext(), null);
                        } else {
                            sendParam.response(pack);
                        }
                    } catch (Exception ex) {
                        new AlertDialog.Builder(sendParam.getContext()).setMessage(R.string.msg_error_try_again).setCancelable(false).setPositiveButton("Ok", null).show();
                    }
                }

            }.execute();
        } catch (Exception ex) {

        }
    }

    /**
     * Bible variant of sendPack. It always uses the BIBLE_REMOTE_CONTROL password, talks to
     * RemoteControlBibleWS, and lets delayPopup choose between a delayed popup and an immediate
     * one.
     */
    public static void sendPack(final SendParamBible sendParam, final boolean delayPopup) {
        try {
            final ProgressDialog pd = delayPopup ? new PopUpWaitingDelay(sendParam.getContext())
                    : new PopUpWaiting(sendParam.getContext()) {
                @Override
                public void onKeyCodeBackPressed() {

                }
            };
            // A delayed popup is shown before the task starts. An immediate popup is shown only
            // after execute has queued the task, further down.
            if (delayPopup) {
                pd.show();
            }
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Pack pack = sendParam.getPack();
                        pack.put("password", EnumPasswordType.BIBLE_REMOTE_CONTROL.getPassword(sendParam.getContext()));
                        AppAccess.setupPwd2(pack);
                        return RemoteControlBibleWS.getInstance(sendParam.getContext()).webService(pack.toJSon(), sendParam.getTimeOut());
                    } catch (ConnectionFailedException ex) {
                        return Pack.create(false, "failed").toJSon();
                    } catch (InvalidKeyException ex) {
                        return Pack.create(false, "invalid_password").toJSon();
                    } catch (Exception ex) {
                        return Pack.create(false, "exception").toJSon();
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    pd.dismiss();
                    try {
                        Pack pack = Pack.create(s);
                        if (!pack.isOk()) {
                            sendParam.onError();
                            final Runnable run = new Runnable() {

                                @Override
                                public void run() {
                                    sendParam.repeat();
                                }
                            };
                            String e = pack.error();
                            switch (e) {
                                case "invalid_password": {
                                    EnumPasswordType.BIBLE_REMOTE_CONTROL.askPassword(sendParam.getContext(), run);
                                    break;
                                }
                                case "failed": {
                                    holyricsNotFound(sendParam.getContext(), run);
                                    break;
                                }
                                case "exception": {
                                    throw new Exception();
                                }
                                case "err_msg": {
                                    Context c = sendParam.getContext();
                                    PopUpFactory.msg(c, pack.getString("err_msg", c.getString(R.string.msg_error_try_again)));
                                    break;
                                }
                                default: {
                                    sendParam.error(pack.error());
                                    break;
                                }
                            }
                        } else if (!pack.getBoolean("wb")) {
                            HolyricsWS.outdatedWB(sendParam.getContext(), null);
                        } else {
                            sendParam.response(pack);
                        }
                    } catch (Exception ex) {
                        new AlertDialog.Builder(sendParam.getContext()).setMessage(R.string.msg_error_try_again).setCancelable(false).setPositiveButton("Ok", null).show();
                    }
                }
            }.execute();
            if (!delayPopup) {
                pd.show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Media variant: the request and the reply are both encrypted with the CONTROL_MEDIA password.
     * An outer "failed" error or a bad decrypt leads to a prompt or the "not found" dialog.
     */
    public static void sendPackMedia(final SendParam sendParam) {
        try {
            // The key is read once, before the task starts. The same value encrypts the request,
            // encrypts local error packs and decrypts the reply.
            final String key = EnumPasswordType.CONTROL_MEDIA.getPassword(sendParam.getContext());

            // Unlike the other senders, the popup delay comes from sendParam.getDelayPopup.
            final ProgressDialog pd = new PopUpWaitingDelay(sendParam.getContext(), sendParam.getDelayPopup());
            pd.show();
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Pack pack = sendParam.getPack();
                        pack.put("password", sendParam.getPasswordType().getPassword(sendParam.getContext()));

                        String s = pack.encrypt(key).toJSon();
                        return HolyricsWS.getInstance(sendParam.getContext()).webService(s, sendParam.getTimeOut());
                    } catch (ConnectionFailedException ex) {
                        // Local error packs are encrypted too, so they go through the same decrypt
                        // path as server replies.
                        return Pack.create(false, "failed").encrypt(key).toJSon();
                    } catch (Exception ex) {
                        return Pack.create(false, "exception").encrypt(key).toJSon();
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    pd.dismiss();
                    try {
                        final Runnable run = new Runnable() {

                            @Override
                            public void run() {
                                sendParam.repeat();
                            }
                        };
                        Pack pack = Pack.create(s);
                        // an outer error other than "failed" means the pack could not be decrypted with this password
                        if (!pack.isOk() && !pack.error().equals("failed")) {
                            sendParam.onError();
                            sendParam.getPasswordType().askPassword(sendParam.getContext(), run);
                            return;
                        }
                        // A null result goes to the outdated dialog below, together with replies
                        // whose outer pack has a false "wb".
                        Pack decrypted = Pack.createDecrypt(pack, key);
                        // The "wb" flag is read from the outer pack, not from the decrypted one. A
                        // decrypted pack that is ok and has wb true is the only case that reaches
                        // response.
                        if (decrypted == null || decrypted.isOk()) {
                            if (decrypted == null || !pack.getBoolean("wb")) {
                                HolyricsWS.outdatedWB(sendParam.getContext(), null);
                            } else {
                                sendParam.response(decrypted);
                            }
                            return;
                        }
                        sendParam.onError();
                        String e = decrypted.error();
                        switch (e) {
                            // Here a local exception is also treated as a wrong key, so it prompts
                            // for the media password instead of showing the generic dialog.
                            case "invalid_password":
                            case "exception": {
                                sendParam.getPasswordType().askPassword(sendParam.getContext(), run);
                                break;
                            }
                            case "failed": {
                                holyricsNotFound(sendParam.getContext(), run);
                                break;
                            }
                            case "err_msg": {
                                Context c = sendParam.getContext();
                                PopUpFactory.msg(c, decrypted.getString("err_msg", c.getString(R.string.msg_error_try_again)));
                                break;
                            }
                            default: {
                                sendParam.error(decrypted.error());
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        new AlertDialog.Builder(sendParam.getContext()).setMessage(R.string.msg_error_try_again).setCancelable(false).setPositiveButton("Ok", null).show();
                    }
                }
            }.execute();
        } catch (Exception ex) {

        }
    }

    /**
     * Looks for the server in the background and saves the address it finds. With toast true there
     * is no popup, and a miss only shows a toast: neither callback runs. Otherwise a miss opens
     * the "not found" dialog, which can search again.
     */
    public static void searchHolyrics(final Context context, final boolean toast, final Runnable callbackFound, final Runnable callbackNotFound) {
        final ProgressDialog pd = new PopUpWaitingDelay(context, context.getString(R.string.searching_holyrics_on_net));
        if (!toast) {
            pd.show();
        }
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Only a non-null address is stored. A failed search leaves the previous
                // WEBSERVICE_IP value unchanged.
                String ip = UDPClient.searchServer(context);
                if (ip == null) {
                    return false;
                }
                Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, ip);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The popup was shown only when toast is false, so it is dismissed only in that
                // case.
                if (!toast) {
                    pd.dismiss();
                }
                if (aBoolean) {
                    // callbackFound runs on the UI thread after the address has been saved, so it
                    // can use getIp right away.
                    callbackFound.run();
                } else {
                    if (toast) {
                        PopUpFactory.toast(context, R.string.msg_program_not_found3);
                    } else {
                        holyricsNotFound(context, callbackFound, callbackNotFound);
                    }
                }

            }

        }.execute();
    }

    /**
     * Shorthand that always shows the popup and never toasts.
     */
    public static void searchHolyrics(final Context context, final Runnable callbackFound, final Runnable callbackNotFound) {
        searchHolyrics(context, false, callbackFound, callbackNotFound);
    }

    /**
     * Shorthand with no callback for a miss, so cancelling the "not found" dialog does nothing
     * more.
     */
    public static void searchHolyrics(final Context context, final boolean toast, final Runnable callbackFound) {
        searchHolyrics(context, toast, callbackFound, null);
    }

    public static void searchHolyrics(final Context context, final Runnable callbackFound) {
        searchHolyrics(context, false, callbackFound, null);
    }

    /**
     * Silent search in the background through MyThread.runLater under the name "ws_search_ip",
     * with 1500 passed as the search argument. It shows no UI and updates the stored address only
     * when one is found.
     */
    public static void searchHolyricsIP(final Context context) {
        MyThread.runLater("ws_search_ip", () -> {
            String ip = UDPClient.searchServer(context, 1500);
            if (ip != null) {
                Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, ip);
            }
        });
    }

    /**
     * One listener receives all three buttons (search again, solve, cancel) and must tell them
     * apart by the "which" code.
     */
    public static void holyricsNotFound(final Context context, final DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_program_not_found3)
                .setCancelable(false)
                .setPositiveButton(R.string.msg_search_again, onClickListener)
                .setNeutralButton(R.string.word_solve, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .show();
    }

    /**
     * Search again starts a new search with the same callbacks, so a further miss shows this
     * dialog again. Solve opens the connection help screen without closing the flow. Cancel runs
     * callbackNotFound if it is given.
     */
    public static void holyricsNotFound(final Context context, final Runnable callback, final Runnable callbackNotFound) {
        holyricsNotFound(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        searchHolyrics(context, callback, callbackNotFound);
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        openConnectionSolution(context);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        if (callbackNotFound != null) {
                            callbackNotFound.run();
                        }
                        break;
                }
            }
        });
    }

    private static void showHelp_backup(Context c) {
        Intent k = new Intent(c, WebViewActivity.class);
        k.putExtra("url", "file:///android_asset/holyrics-not-found.html");
        c.startActivity(k);
    }

    /**
     * Starts ConnectionSolutionActivity from the given context with no extras.
     */
    public static void openConnectionSolution(Context c) {
        Intent k = new Intent(c, ConnectionSolutionActivity.class);
        c.startActivity(k);
    }

    /**
     * Without a callbackNotFound, Cancel only closes the dialog.
     */
    public static void holyricsNotFound(final Context context, final Runnable callback) {
        holyricsNotFound(context, callback, null);
    }

    /**
     * Shown instead of the password prompt when AppAccess holds a token. It tells the user where
     * in the desktop menu device access is managed. OK reports false to request, so a
     * Runnable-based retry never runs from here.
     */
    public static void unauthorizedDevice(Context c, final Consumer<Boolean> request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setMessage(
                c.getString(R.string.msg_unauthorized_device) + "\n "
                + "\nMenu: " + c.getString(R.string.word_file)
                + "\n" + c.getString(R.string.word_settings)
                + "\n" + c.getString(R.string.msg_manage_access_without_password) + "\n "
        );

        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (request != null) {
                    request.accept(false);
                }
            }
        });

        builder.show();
    }

    /**
     * Links each protected feature to a prompt message and the stored key that holds its password.
     */
    public static enum EnumPasswordType {

        REMOTE_CONTROL(R.string.msg_password_to_display_lyrics_by_mobile, Utils.EnumKeyList.REMOTE_CONTROL_HOLYRICS_KEY),
        BIBLE_REMOTE_CONTROL(R.string.msg_password_to_remote_control_the_Bible, Utils.EnumKeyList.REMOTE_CONTROL_BIBLE_KEY),
        CONTROL_MEDIA(R.string.msg_password_to_display_media_by_mobile, Utils.EnumKeyList.REMOTE_CONTROL_MEDIA_KEY),
        SEND_FILE(R.string.msg_password_to_send_file_to_pc, Utils.EnumKeyList.PASSWORD_SEND_FILE),
        CUSTOM_MESSAGE(R.string.msg_password_custom_message, Utils.EnumKeyList.PASSWORD_CUSTOM_MESSAGE),
        UPDATE(R.string.msg_password_to_update_files_on_the_mobile, Utils.EnumKeyList.UP_FROM_PC_PASSWORD);
        /**
         * Preference entry where askPassword saves the typed password and getPassword reads it.
         */
        private final Utils.EnumKeyList key;
        /**
         * String resource id shown as the prompt text in askPassword.
         */
        public final int message;

        private EnumPasswordType(int message, Utils.EnumKeyList key) {
            this.key = key;
            this.message = message;
        }

        /**
         * Prompts for this type's password and stores whatever is typed, an empty entry included,
         * under key before reporting true. Cancel reports false. request may be null.
         */
        public void askPassword(final Context context, final Consumer<Boolean> request) {
            if (AppAccess.containsToken()) {
                unauthorizedDevice(context, request);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.word_password);
                alert.setMessage(message);

                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        key.setKey(context, input.getText().toString());
                        if (request != null) {
                            request.accept(true);
                        }
                    }
                });

                alert.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        if (request != null) {
                            request.accept(false);
                        }
                    }
                });
                alert.show();
            }
        }

        /**
         * Adapts the Consumer form so that response runs only when the user confirmed with OK,
         * never on cancel or after the unauthorized-device notice.
         */
        public void askPassword(final Context context, final Runnable response) {
            askPassword(context, new Consumer<Boolean>() {

                @Override
                public void accept(Boolean t) {
                    if (t && (response != null)) {
                        response.run();
                    }
                }

            });
        }

        /**
         * Builds the password value placed in outgoing packs. It checks CONTROL_MEDIA, then
         * SEND_FILE, then the skip-password setting, and otherwise returns the stored key
         * unchanged.
         */
        public String getPassword(final Context c) {
            // For media, a non-empty AppAccess media password wins over the stored key. Either one
            // is passed through Security.getMD5 with 7 as its second argument.
            if (this == EnumPasswordType.CONTROL_MEDIA) {
                String pwd = AppAccess.getPwdMedia();
                if (pwd == null || pwd.isEmpty()) {
                    return Security.getMD5(key.getKey(c, ""), 7);
                }
                return Security.getMD5(pwd, 7);
            } else if (this == EnumPasswordType.SEND_FILE) {
                String pwd = AppAccess.getPwdSendFile();
                if (pwd == null || pwd.isEmpty()) {
                    return key.getKey(c, "");
                }
                return pwd;
            } else if (AppAccess.isSkipPassword()) {
                return "";
            }
            return key.getKey(c, "");
        }

    }

}
