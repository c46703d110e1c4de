/*
 * Controls announcements on the Holyrics PC. show asks it to display the announcement with a given
 * id: it uses WebServiceUtils.sendPack with the remote-control password and a 4000 ms timeout, and
 * reports the outcome through status(). actionExit sends a close request from a background thread,
 * trying up to three times, without reporting any result.
 */
package com.prirotia.holyrics.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.prirotia.holyrics.R;

public class AnnouncementWSUtils {

    public interface AnnouncementShowInterface {

        Context getContext();

        String getId();

        void status(boolean ok);
    }

    public static void show(final AnnouncementShowInterface showInterface) {
        WebServiceUtils
                .sendPack(
                        new SendParam() {

                            @Override
                            public Context getContext() {
                                return showInterface.getContext();
                            }

                            @Override
                            public Pack getPack() {
                                // The pack is built each time it is requested; Long.parseLong
                                // throws NumberFormatException when the id is not numeric.
                                return Pack.create(true)
                                        .put("request", "announcement")
                                        .put("id", Long.parseLong(showInterface.getId()));
                            }

                            @Override
                            public WebServiceUtils.EnumPasswordType getPasswordType() {
                                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
                            }

                            @Override
                            public void repeat() {
                                AnnouncementWSUtils.show(showInterface);
                            }

                            @Override
                            public void response(Pack packResponse) {
                                showInterface.status(true);
                            }

                            // status(false) is reported only from this hook; error(String) below
                            // does not call status.
                            @Override
                            public void onError() {
                                showInterface.status(false);
                            }

                            @Override
                            public void error(String errorCode) {
                                switch (errorCode) {
                                    case "id_not_found":
                                        // The dialog is not cancelable, so only its Ok button
                                        // closes it.
                                        new AlertDialog.Builder(showInterface.getContext())
                                                .setMessage(R.string.msg_announcement_not_found_on_pc)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", null)
                                                .show();
                                        return;
                                }
                            }

                            @Override
                            public int getTimeOut() {
                                return 4000;
                            }

                        });
    }

    public static void actionExit(final Context context) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Allows up to three attempts, each with a 2000 ms limit. Any exception counts as
                // a failed attempt, including one thrown while building the pack. The first call
                // that returns ends the loop, whatever its reply says.
                byte tries = 0;
                while (tries < 3) {
                    try {
                        Pack pack = Pack.create(true).put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(context));
                        pack.put("request", "announcement");
                        pack.put("close", true);
                        // Adds pwd2id and a pwd2_token hash built from the stored access token and
                        // key.
                        AppAccess.setupPwd2(pack);
                        String json = pack.toJSon();
                        HolyricsWS.getInstance(context).webService(json, 2000);
                        break;
                    } catch (Exception e) {
                        tries++;
                    }
                }
                return null;
            }

        }.execute();
    }

}
