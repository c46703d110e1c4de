/*
 * Shares song lists through a remote drive service: upload turns a list of MusicJson into JSON and
 * posts it to get back a share code, and downloadMusics posts a code and rebuilds the list from
 * the reply. Both methods work the same way. A waiting popup is shown on the calling thread, the
 * network work and JSON parsing run in an AsyncTask's doInBackground, and onPostExecute dismisses
 * the popup and reports to the caller's interface. Each request is signed with an MD5 checksum
 * over a fixed prefix plus the payload, and failures come back as short status strings that are
 * mapped to localized messages.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DriveUtils {

    /**
     * Timeout value handed to both Download calls below.
     */
    public static final int TIMEOUT = 5_000;
    private static final String URL_DRIVE1_UPLOAD = "https://api.songdrive.example/api/drive/drive1_upload.php";
    private static final String URL_DRIVE1_DOWNLOAD = "https://api.songdrive.example/api/drive/drive1_download.php";

    /**
     * Callers supply the context, the songs and the result callbacks through IDriveWebMusicUpload.
     * Exactly one of onError or onSuccess is called per run, from onPostExecute unless the list is
     * empty.
     */
    public static void upload(IDriveWebMusicUpload model) {
        List<MusicJson> musics = model.getMusics();
        Context context = model.getContext();
        // An empty list is rejected before any popup or background work, so onError runs at once
        // on the caller's thread.
        if (musics.isEmpty()) {
            model.onError(context.getString(R.string.msg_empty_list));
            return;
        }
        PopUpWaiting waitingPopUp = new PopUpWaiting(context, context.getString(R.string.word_sending___)) {

            @Override
            public void onKeyCodeBackPressed() {
            }

        };
        waitingPopUp.show();
        new AsyncTask<Void, Void, Pair<Boolean, String>>() {

            @Override
            protected Pair<Boolean, String> doInBackground(Void... voids) {
                try {
                    String content = Values.GSON.toJson(musics);
                    // The checksum covers the whole JSON payload, so any change to the list, its
                    // order or a field value gives a different checksum and a different cache key.
                    String checksum = Security.getMD5_zeroFill("DRIVE_CHECKSUM_KEY_PLACEHOLDER" + content);
                    // The cache key is the current time formatted by DateUtils.SDF_D_S followed by
                    // the checksum. An identical list uploaded again while the formatted stamp is
                    // unchanged reuses the stored code without a request, and entries older than
                    // 75 days are not considered.
                    String fileCacheKey = DateUtils.SDF_D_S.format(System.currentTimeMillis()) + checksum;
                    if (FileCache.contains(context, fileCacheKey, TimeUnit.DAYS.toMillis(75))) {
                        return Pair.create(true, FileCache.getStr(context, fileCacheKey, TimeUnit.DAYS.toMillis(75)));
                    }
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("checksum", checksum);
                    parameters.put("content", content);
                    parameters.put("type", "musics");
                    // Posts checksum, content and type. The reply is expected to be a JSON object
                    // with a status field and, when status is ok, a code field.
                    String json = Download.sendPostLargeGetString(context, URL_DRIVE1_UPLOAD, parameters, TIMEOUT);
                    JsonObject jo = Values.GSON.fromJson(json, JsonObject.class);
                    // A null parse result, such as from an empty reply, is reported the same way
                    // as a network failure.
                    if (jo == null) {
                        return Pair.create(false, "connection_failed");
                    } else {
                        String status = jo.get("status").getAsString();
                        if (status.equals("ok")) {
                            String code = jo.get("code").getAsString();                              
                            // Only successful codes are cached. They are stored as UTF-8 bytes and
                            // read back as a string by FileCache.getStr on the next matching
                            // upload.
                            FileCache.add(context, fileCacheKey, code.getBytes(StandardCharsets.UTF_8));
                            return Pair.create(true, code);
                        } else {
                            return Pair.create(false, status);
                        }
                    }
                } catch (Exception ex) {
                    return Pair.create(false, "connection_failed");
                }
            }

            @Override
            protected void onPostExecute(Pair<Boolean, String> result) {
                super.onPostExecute(result);
                waitingPopUp.dismiss();
                // The failure string is not inspected on upload: every failure shows the same
                // connection message.
                if (result.getKey()) {
                    model.onSuccess(result.getVal());
                } else {
                    model.onError(context.getString(R.string.msg_failed_connection));
                }
            }

        }.execute();
    }

    /**
     * Uses the same popup and AsyncTask flow as upload. The parsed songs are collected into
     * musicList in doInBackground and handed to onSuccess in onPostExecute, which AsyncTask runs
     * after the background step has finished.
     */
    public static void downloadMusics(IDriveWebMusicDownload model) {
        List<MusicJson> musicList = new ArrayList<>();
        Context context = model.getContext();
        PopUpWaiting waitingPopUp = new PopUpWaiting(context, context.getString(R.string.word_sending___)) {

            @Override
            public void onKeyCodeBackPressed() {
            }

        };
        waitingPopUp.show();
        new AsyncTask<Void, Void, Pair<Boolean, String>>() {

            @Override
            protected Pair<Boolean, String> doInBackground(Void... voids) {
                try {
                    String code = model.getCode();
                    // The code is upper-cased for both the checksum and the posted parameter, so a
                    // code typed as abc12 is sent as ABC12 and the two always agree.
                    String checksum = Security.getMD5_zeroFill("DRIVE_CHECKSUM_KEY_PLACEHOLDER" + code.toUpperCase());
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("code", code.toUpperCase());
                    parameters.put("checksum", checksum);
                    String json = Download.sendPostGetString(context, URL_DRIVE1_DOWNLOAD, parameters, TIMEOUT);
                    JsonObject jo = Values.GSON.fromJson(json, JsonObject.class);
                    if (jo == null) {
                        return Pair.create(false, "connection_failed");
                    } else {
                        String status = jo.get("status").getAsString();
                        if (status.equals("ok")) {
                            JsonElement contentJE = jo.get("content");
                            String type = jo.get("type").getAsString();
                            // The content field must hold a JSON string that itself contains an
                            // array of MusicJson, hence getAsString followed by a second parse. A
                            // reply whose type is not musics becomes invalid_type.
                            if (type.equals("musics")) {
                                String content = contentJE.getAsString();
                                MusicJson[] musics = Values.GSON.fromJson(content, MusicJson[].class);
                                for (MusicJson music : musics) {
                                    // Null array elements are dropped, so content of [null, {...}]
                                    // yields a one-song list.
                                    if (music != null) {
                                        musicList.add(music);
                                    }
                                }
                                return Pair.create(true, "");
                            } else {
                                return Pair.create(false, "invalid_type");
                            }
                        } else {
                            return Pair.create(false, status);
                        }
                    }
                } catch (Exception ex) {
                    return Pair.create(false, "connection_failed");
                }
            }

            @Override
            protected void onPostExecute(Pair<Boolean, String> result) {
                super.onPostExecute(result);
                waitingPopUp.dismiss();
                if (result.getKey()) {
                    model.onSuccess(musicList);
                } else {
                    String messageType = result.getVal();
                    if (messageType.isEmpty()) {
                        model.onError(context.getString(R.string.msg_failed_connection));
                    } else {
                        // item_not_found appends the upper-cased code to the message, and
                        // invalid_type reports an invalid file. Every other string, including
                        // connection_failed, shows the connection message.
                        switch (messageType) {
                            case "item_not_found":
                                model.onError(context.getString(R.string.msg_file_not_found) + ": " + model.getCode().toUpperCase());
                                break;

                            case "invalid_type":
                                model.onError(context.getString(R.string.msg_invalid_file));
                                break;

                            default:
                                model.onError(context.getString(R.string.msg_failed_connection));
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Callback contract for upload. getContext and getMusics are read on the calling thread before
     * the task starts, and onSuccess receives the share code from the reply or from the cache.
     */
    public interface IDriveWebMusicUpload {

        public Context getContext();

        public List<MusicJson> getMusics();

        public void onError(String msg);

        public void onSuccess(String code);

    }

    /**
     * Callback contract for downloadMusics. getCode is read inside doInBackground and again in
     * onPostExecute for the not-found message, and onSuccess receives only the non-null songs.
     */
    public interface IDriveWebMusicDownload {

        public Context getContext();

        public String getCode();

        public void onError(String msg);

        public void onSuccess(List<MusicJson> musics);

    }

}
