/*
 * Holds the Application handed over at startup and serves its context, resource strings with a
 * default, and a device ID and numeric UID, each computed once and cached in static fields. setApp
 * must run before getContext, which dereferences APP on first use.
 */
package com.prirotia.holyrics.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

public class App {

    private static Application APP;
    private static transient Context CONTEXT;

    private static String ID;
    private static Long UID;

    public static Application getApp() {
        return APP;
    }

    public static void setApp(Application APP) {
        App.APP = APP;
    }

    public static Context getContext() {
        return (CONTEXT != null ? CONTEXT : (CONTEXT = APP.getApplicationContext()));
    }

    /**
     * Returns def when the lookup throws, such as for an unknown resource id.
     */
    public static String getString(int resId, String def) {
        try {
            return getContext().getString(resId);
        } catch (Exception ex) {
            return def;
        }
    }

    public static String getString(int resId) {
        return getString(resId, "");
    }

    public static String getID() {
        if (ID != null) {
            return ID;
        }
        Context context = getContext();
        if (context == null) {
            // Without a context, the ID is a random hex value cached only for this process.
            return (ID = Long.toString(Utils.randomLong(), 16));
        }
        synchronized (App.class) {
            return (ID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
    }

    public static long getUID() {
        synchronized (App.class) {
            if (UID != null) {
                return UID;
            }
            try {
                // The ID is read as hex, so "1a2b" gives 6699; values that fail to parse,
                // including 16-digit IDs above 7fffffffffffffff, go to the fallback.
                UID = Long.parseLong(getID(), 16);
            } catch (Exception ex1) {
                Context context = getContext();
                if (context == null) {
                    return (UID = Utils.randomLong());
                }
                try {
                    // Reuses a UID persisted earlier; if none parses, a random one is generated
                    // and stored in decimal so later runs get the same value.
                    UID = Long.parseLong(
                            Utils.EnumKeyList.UID.getKey(context, "::NULL::")
                    );
                } catch (Exception ex2) {
                    UID = Utils.randomLong();
                    Utils.EnumKeyList.UID.setKey(context, Long.toString(UID));
                }
            }
        }
        return UID;
    }

}
