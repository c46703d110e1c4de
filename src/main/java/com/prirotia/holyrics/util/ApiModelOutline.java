/*
 * Static factory methods that each construct and return a new Android object from their arguments:
 * a Notification.Builder for a context and channel id, a NotificationChannel, and a
 * KeyGenParameterSpec.Builder for a keystore alias and purpose flags; the class holds no state.
 */
package com.prirotia.holyrics.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

public final class ApiModelOutline {

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    public static void ensureLoaded() {
    }
}
