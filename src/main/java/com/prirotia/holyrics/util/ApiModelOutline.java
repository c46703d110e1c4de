package com.prirotia.holyrics.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

/**
 * Factories for platform builders that need newer APIs: the channel-based notification builder and
 * NotificationChannel need API 26, and KeyGenParameterSpec needs API 23.
 */
public final class ApiModelOutline {

    public static Notification.Builder newNotificationBuilder(Context context, String str0) {
        return new Notification.Builder(context, str0);
    }

    public static NotificationChannel newNotificationChannel(String str0, CharSequence charSequence, int int0) {
        return new NotificationChannel(str0, charSequence, int0);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String str0, int int0) {
        return new KeyGenParameterSpec.Builder(str0, int0);
    }

    public static void ensureLoaded() {
    }
}
