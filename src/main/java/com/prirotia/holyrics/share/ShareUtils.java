/*
 * Reads and writes the share credentials. The username and access key live in the app's key list
 * with "" as default, and the security code lives in SecureData. The MD5 helpers hash values
 * before sending, and checkEditDataOnline decides whether uploads and security-code validation
 * apply.
 */
package com.prirotia.holyrics.share;

import android.content.Context;

import com.prirotia.holyrics.model.pojo.OnlineSettings;
import com.prirotia.holyrics.util.SecureData;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

public class ShareUtils {

    public static String getUsername(Context context) {
        return Utils.EnumKeyList.UP_FROM_WEB_USERNAME.getKey(context, "");
    }

    public static void setUsername(Context context, String user) {
        Utils.EnumKeyList.UP_FROM_WEB_USERNAME.setKey(context, user);
    }

    public static String getAccessKey(Context context) {
        return Utils.EnumKeyList.UP_FROM_WEB_PASSWORD.getKey(context, "");
    }

    public static void setAccessKey(Context context, String accessKey) {
        Utils.EnumKeyList.UP_FROM_WEB_PASSWORD.setKey(context, accessKey);
    }

    public static String getSecurityCode(Context context) {
        SecureData secureData = SecureData.getInstance(context);
        return secureData.get(context, "share_security_code");
    }

    public static void setSecurityCode(Context context, String securityCode) {
        SecureData secureData = SecureData.getInstance(context);
        secureData.set(context, "share_security_code", securityCode);
    }

    public static String getAccessKeyMD5(Context context) {
        return Security.getMD5_zeroFill(getAccessKey(context));
    }

    public static String getSecurityCodeMD5(Context context) {
        return Security.getMD5_zeroFill(getSecurityCode(context));
    }

    /**
     * True only when the online setting and both local toggles are on and all three credentials
     * pass StrUtils.accept. Evaluation stops at the first false, so SecureData is read only when
     * everything before it holds.
     */
    public static boolean checkEditDataOnline(Context context) {
        return OnlineSettings.get().isEditDataOnlineEnabled()
                && Sets.EDIT_DATA_ONLINE.is()
                && Sets.UPDATE_ON_START.is()
                && StrUtils.accept(ShareUtils.getUsername(context))
                && StrUtils.accept(ShareUtils.getAccessKey(context))
                && StrUtils.accept(ShareUtils.getSecurityCode(context));
    }

}
