/*
 * Requests storage and audio-recording permissions at runtime and reports whether they are
 * granted. checkAll hands off to check, which on API 23+ builds a permission list that depends on
 * the API level and requests it under one request code, but only when hasPermissions finds one
 * missing. allowRW and allowAudioRecord reuse hasPermissions to check without requesting. On API
 * 30+ the all-files-access permission is judged with Environment.isExternalStorageManager instead
 * of the ordinary permission check.
 */
package com.prirotia.holyrics.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback can
     * recognise this request.
     */
    public static final int REQUEST_PERMISSION_RW_AND_AUDIO_RECORD = 5353;

    public static void checkAll(Activity activity) {
        check(activity);
    }

    /**
     * From API 30 the list gains MANAGE_EXTERNAL_STORAGE, so allowRW on those devices also
     * requires all-files access.
     */
    public static String[] getRWPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    private static void check(Activity activity) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String[] permissions;
        // The two branches differ only in whether MANAGE_EXTERNAL_STORAGE is included; order
        // within the array does not affect the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            if (!hasPermissions(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_RW_AND_AUDIO_RECORD);
            }
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_RW_AND_AUDIO_RECORD);
            }
        }
    }

    /**
     * Checks if the Context has been granted all the given permissions
     *
     * @return false if any permission is not granted, true otherwise
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or null array, the loop is skipped and the method
        // reports true; an empty array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                // All-files access is a special app access that checkSelfPermission does not
                // report, so on API 30+ it is read from Environment.isExternalStorageManager.
                boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                        ? Environment.isExternalStorageManager()
                        : ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                // Stops at the first permission that is missing, so one denial makes the whole set
                // false.
                if (!granted) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean allowRW(Context context) {
        return hasPermissions(context, getRWPermissions());
    }

    public static boolean allowAudioRecord(Context context) {
        return hasPermissions(context, Manifest.permission.RECORD_AUDIO);
    }
}
