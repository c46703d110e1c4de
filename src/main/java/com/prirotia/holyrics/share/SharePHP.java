/*
 * Client for the remote share service. apiV2 posts form fields plus the API key and action, then
 * parses the JSON reply. A non-"ok" status becomes an error carrying the server's text, and any
 * exception becomes the connection-failure error that CheckUpdateOnStartup matches to decide on
 * retries. downloadSync and downloadV2 add credentials through fillUser and decode the "data"
 * member into ShareFilesSync or ShareFilesApp. getUpdateHash uses an older endpoint with a
 * semicolon-separated reply, and the setOnline overloads upload one lyric or schedule.
 */
package com.prirotia.holyrics.share;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.Download;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SharePHP {

    private static <T> Result<T> error(String message) {
        return Result.error(new ShareException(message));
    }

    /**
     * The access key, and the security code when realSecurity is set, are sent as MD5 hashes, with
     * auth_md5 always "true".
     */
    private static void fillUser(Context context, Map<String, String> mapCollect, boolean realSecurity) {
        mapCollect.put("username", ShareUtils.getUsername(context));
        mapCollect.put("access_key", ShareUtils.getAccessKeyMD5(context));
        if(realSecurity) {
            mapCollect.put("security", ShareUtils.getSecurityCodeMD5(context));
        }
        mapCollect.put("auth_md5", "true");
    }

    /**
     * Adds key and action to the caller's map in place. Every failure returns a Result error
     * wrapping a ShareException, so no exception reaches the caller.
     */
    public static Result<JsonObject> apiV2(Context context, String action, Map<String, String> mapCollect, int timeout) {
        try {
            mapCollect.put("key", "API_KEY_PLACEHOLDER");
            mapCollect.put("action", action);
            String result = Download.postStr("https://www.share-service.example/login_v2/api.php", mapCollect, timeout);
            JsonObject json = GsonUtils.GSON.fromJson(result, JsonObject.class);
            if(!GsonUtils.getS(json, "status").equalsIgnoreCase("ok")) {
                return error(GsonUtils.getS(json, "error"));
            }
            return Result.ok(json);
        } catch(Exception e) {
            return error(context.getString(R.string.msg_failed_connection));
        }
    }

    public static Result<JsonObject> apiV2(Context context, String action, Map<String, String> mapCollect) {
        return apiV2(context, action, mapCollect, 8000);
    }

    public static Result<ShareFilesSync> downloadSync(Context context, long datetime) {
        Map<String, String> request = new HashMap<>();
        fillUser(context, request, false);
        request.put("offset_modified_time", Long.toString(datetime));
        Result<JsonObject> result = apiV2(context, "download_sync", request);
        try {
            if(result.isError()) {
                return Result.error(result.err);
            }
            // Here "data" is decoded straight from the JSON element, and a null result becomes an
            // invalid-file error.
            ShareFilesSync filesSync = GsonUtils.GSON.fromJson(result.t.get("data"), ShareFilesSync.class);
            if(filesSync == null) {
                return error(context.getString(R.string.msg_invalid_file));
            }
            return Result.ok(filesSync);
        } catch(Exception e) {
            return error(context.getString(R.string.msg_error_try_again));
        }
    }

    public static Result<ShareFilesApp> downloadV2(Context context) {
        Map<String, String> request = new HashMap<>();
        // The security code is sent and validation requested only when checkEditDataOnline holds.
        boolean editData = ShareUtils.checkEditDataOnline(context);
        fillUser(context, request, editData);
        if(editData) {
            request.put("validate_security_code", "1");
        }
        Result<JsonObject> result = apiV2(context, "download", request);
        try {
            if(result.isError()) {
                return Result.error(result.err);
            }
            // Here "data" is a string holding JSON. The same string is kept under the UPDATE key
            // only when the package contains musics_database.db; otherwise that key is cleared.
            final String data = GsonUtils.getS((JsonElement) result.t, "data");
            ShareFilesApp files = GsonUtils.GSON.fromJson(data, ShareFilesApp.class);
            if(files == null) {
                return error(context.getString(R.string.msg_invalid_file));
            }
            // Stores the server's hash on every successful download, which the startup hash
            // comparison later reads.
            Sets.UPDATE_HASH.set(GsonUtils.getS((JsonElement) result.t, "hash"));
            Utils.EnumKeyList.UPDATE.setKey(context, "");
            if(files.map.containsKey("musics_database.db")) {
                Utils.EnumKeyList.UPDATE.setKey(context, data);
            }
            return Result.ok(files);
        } catch(Exception e) {
            return error(context.getString(R.string.msg_error_try_again));
        }
    }

    public static String getUpdateHash(Context context) throws Exception {
        Map<String, Object> mapCollect = new HashMap<>();
        mapCollect.put("username", ShareUtils.getUsername(context));
        mapCollect.put("access_key", ShareUtils.getAccessKey(context));
        String url = "https://www.share-service.example/login/getUpdate.php";
        String data = Download.sendPostGetString(context, url, mapCollect);
        // "success;X" returns X and "success" alone returns "". Any other status throws with the
        // text after the first semicolon or the status itself, so "error;bad" throws "bad".
        String[] split = data.split(";");
        String status = split[0];
        if(status.equals("success")) {
            return split.length > 1 ? split[1] : "";
        }
        throw new Exception(split.length > 1 ? split[1] : status);
    }

    /**
     * Both overloads send the item's id and JSON with full credentials, including the hashed
     * security code.
     */
    public static Result<JsonObject> setOnline(Context context, Music music) {
        Map<String, String> mapCollect = new HashMap<>();
        mapCollect.put("id", String.valueOf(music.id));
        mapCollect.put("data", GsonUtils.GSON.toJson(music));
        fillUser(context, mapCollect, true);
        return apiV2(context, "set_lyrics", mapCollect);
    }

    public static Result<JsonObject> setOnline(Context context, Schedule schedule) {
        Map<String, String> mapCollect = new HashMap<>();
        mapCollect.put("id", schedule.id);
        mapCollect.put("data", GsonUtils.GSON.toJson(schedule));
        fillUser(context, mapCollect, true);
        return apiV2(context, "set_schedule", mapCollect);
    }

}
