package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.util.SecureData;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class AppAccess {

    private static String KEY = null;
    private static String ID = null;
    private static String HOLYRICS_VERSION = null;
    private static String APP_ACCESS_TOKEN = null;
    private static boolean AUTH_BIBLE = false;
    private static String APP_ACCESS_TOKEN_MEDIA = null;
    private static String APP_ACCESS_TOKEN_SEND_FILE = null;
    private static String APP_ACCESS_MEDIA_PWD = null;
    private static String APP_ACCESS_SEND_FILE_PWD = null;

    public static String getID(Context context) {
        if (ID == null) {
            String id = Utils.EnumKeyList.ACCESS_ID.getKey(context, "");
            if ((id == null) || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                Utils.EnumKeyList.ACCESS_ID.setKey(context, id);
            }
            ID = id;
        }
        return ID;
    }

    public static String getKey(Context context) {
        if (KEY == null) {
            String key = SecureData.getInstance(context).get(context, "AppAccessKey");
            if ((key == null) || key.isEmpty()) {
                key = Utils.randomPWD(32);
                SecureData.getInstance(context).set(context, "AppAccessKey", key);
            }
            KEY = key;
        }
        return KEY;
    }

    public static void fill(Pack pack) {
        pack.put("pwd2id", String.valueOf(ID));
        pack.setEncryptType(SecurityCompatApp.getDefaultTypeCompatApp());
    }

    public static void response(Pack pack) {
        try {
            HOLYRICS_VERSION = pack.getString("_holyrics_version", "");
            APP_ACCESS_TOKEN = pack.getString("_app_access_token", "");
            AUTH_BIBLE = pack.getBoolean("_app_access_auth_bible");
            String tokenMedia = pack.getString("_app_access_token_media", "");
            String tokenSendFile = pack.getString("_app_access_token_send_file", "");
            String encryptType = pack.getEncryptType();
            if (!tokenMedia.equals(APP_ACCESS_TOKEN_MEDIA)) {
                if (!tokenMedia.isEmpty()) {
                    APP_ACCESS_MEDIA_PWD = SecurityCompatApp.decrypt(Utils.base64ToBytes(tokenMedia), KEY, encryptType);
                } else {
                    APP_ACCESS_MEDIA_PWD = "";
                }
                APP_ACCESS_TOKEN_MEDIA = tokenMedia;
            }
            if (!tokenSendFile.equals(APP_ACCESS_TOKEN_SEND_FILE)) {
                if (!tokenSendFile.isEmpty()) {
                    APP_ACCESS_SEND_FILE_PWD = SecurityCompatApp.decrypt(Utils.base64ToBytes(tokenSendFile), KEY, encryptType);
                } else {
                    APP_ACCESS_SEND_FILE_PWD = "";
                }
                APP_ACCESS_TOKEN_SEND_FILE = tokenSendFile;
            }
        } catch (Exception e) {
        }
    }

    public static boolean isAuthBible() {
        return AUTH_BIBLE;
    }

    public static void setupPwd2(Pack pack) {
        try {
            pack.put("pwd2id", String.valueOf(ID));
            pack.put("pwd2_token", Security.getMD5_zeroFill(APP_ACCESS_TOKEN + KEY));
        } catch (Exception e) {
        }
    }

    public static void setupID(Pack pack) {
        pack.put("pwd2id", String.valueOf(ID));
    }

    public static String getPwdMedia() {
        try {
            return ((APP_ACCESS_MEDIA_PWD == null) || APP_ACCESS_MEDIA_PWD.isEmpty()) ? null : APP_ACCESS_MEDIA_PWD;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPwdSendFile() {
        try {
            return ((APP_ACCESS_SEND_FILE_PWD == null) || APP_ACCESS_SEND_FILE_PWD.isEmpty()) ? null : APP_ACCESS_SEND_FILE_PWD;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSkipPassword() {
        try {
            return !((APP_ACCESS_TOKEN == null) || APP_ACCESS_TOKEN.isEmpty());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean containsToken() {
        try {
            return !((APP_ACCESS_TOKEN == null) || APP_ACCESS_TOKEN.isEmpty());
        } catch (Exception e) {
            return false;
        }
    }

    public static Pack createPack(Context context, WebServiceUtils.EnumPasswordType passwordType) {
        Pack pack = Pack.create(true).put("password", passwordType.getPassword(context));
        setupPwd2(pack);
        return pack;
    }

    public static String getHolyricsVersion() {
        return HOLYRICS_VERSION;
    }

    private static String HOLYRICS_VERSION_CACHE_LAST = "";
    private static final int[] HOLYRICS_VERSION_ARR = {0, 0, 0};

    private static void loadHolyricsVersionArr() {
        try {
            if (Objects.equals(HOLYRICS_VERSION_CACHE_LAST, HOLYRICS_VERSION)) {
                return;
            }
            HOLYRICS_VERSION_CACHE_LAST = HOLYRICS_VERSION;
            String[] version = HOLYRICS_VERSION.split("\\.");
            HOLYRICS_VERSION_ARR[0] = Integer.parseInt(version[0]);
            HOLYRICS_VERSION_ARR[1] = Integer.parseInt(version[1]);
            HOLYRICS_VERSION_ARR[2] = Integer.parseInt(version[2]);
        } catch (Exception e) {
        }
    }

    public static int[] getHolyricsVersionArr() {
        loadHolyricsVersionArr();
        return Arrays.copyOf(HOLYRICS_VERSION_ARR, HOLYRICS_VERSION_ARR.length);
    }

    public static int compareVersion(int major, int minor, int patch) {
        loadHolyricsVersionArr();
        try {
            if (major != HOLYRICS_VERSION_ARR[0]) {
                return Integer.compare(major, HOLYRICS_VERSION_ARR[0]);
            }
            if (minor != HOLYRICS_VERSION_ARR[1]) {
                return Integer.compare(minor, HOLYRICS_VERSION_ARR[1]);
            }
            if (patch != HOLYRICS_VERSION_ARR[2]) {
                return Integer.compare(patch, HOLYRICS_VERSION_ARR[2]);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean minVerRequired(int major, int minor, int patch) {
        return compareVersion(major, minor, patch) <= 0;
    }

    private static char[] KEY_TO_PACK_CHKSUM;

    public static char[] getKeyToPackChksum() {
        if (KEY_TO_PACK_CHKSUM == null) {
            if (KEY == null) {
                return new char[]{'\u0000'};
            } else {
                KEY_TO_PACK_CHKSUM = Security.getMD5_zeroFill("54S3tKw2s4T2NTxzL6hdNcaKPUZmPYUm" + KEY).toCharArray();
            }
        }
        return KEY_TO_PACK_CHKSUM;
    }

    public static boolean allowEncType(String encryptType) {
        switch (encryptType) {
            case "AES/ECB/PKCS5Padding":
                return true;
            case "AES/CBC/PKCS5Padding":
                return minVerRequired(2, 15, 0);
            default:
                return false;
        }
    }

    public static boolean isConnected() {
        return StrUtils.accept(HOLYRICS_VERSION);
    }

}
