// The host's part of a run of the app under Robolectric: what the phone, its network and the user's earlier
// settings give the app. It installs the keystore stand-in, starts the PC stand-in (and the online services'
// replacement) in this JVM, points the app's own PC-address setting at it, and starts MainActivity the way the
// launcher does. Used by the start (StartApp) and by the tests.
package com.prirotia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.control.MediaPlayerStatusController;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.holyrics.fragment.MediasFragment;
import com.prirotia.holyrics.fragment.PlayListFragment;
import com.prirotia.holyrics.fragment.RemoteControlBibleFragment;
import com.prirotia.holyrics.model.pojo.ImageGetterChat;
import com.prirotia.holyrics.share.ScheduleSync;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.CacheBytesSmall;
import com.prirotia.holyrics.util.ImageCache;
import com.prirotia.holyrics.util.LastPresentationCache;
import com.prirotia.holyrics.util.SecureData;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.StyleUI;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.RemoteControlBibleWS;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.model.pojo.OnlineSettings;
import com.prirotia.host.online.OnlineServices;
import com.prirotia.host.pc.PcStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    /** The address of this end of the network namespace's veth pair, where the stand-ins listen. */
    public static final String ADDRESS = "10.213.0.1";

    private Host() {
    }

    /** Stand-ins up and the PC address set, as a user sets it in Settings (manual IP, not Windows). */
    public static void prepare() throws Exception {
        newProcess();
        KeyStoreStandIn.install();
        PcStandIn.start(ADDRESS);
        PcStandIn.reset();
        OnlineServices.start(ADDRESS);
        OnlineServices.reset();
        Context context = RuntimeEnvironment.getApplication();
        // the phone is on the Wi-Fi network the PC is on
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // every phone has one; Robolectric's has none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        UDPClient.setServerIP(context, ADDRESS);
        UDPClient.setWinServer(context, false);
    }

    /**
     * A phone starts the app in a new process. Here the JVM and the app's classes outlive a test, and
     * Robolectric ends the app's background loops after each test, so the flags that guard those loops, the
     * screen history, the screens kept as single instances and the caches (and the PC client) that hold an earlier
     * test's application or values get back the values a new process has.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(App.class, "CONTEXT", null);
        ReflectionHelpers.setStaticField(AppAccess.class, "ID", null);
        ReflectionHelpers.setStaticField(AppAccess.class, "KEY", null);
        for (String access : new String[]{"APP_ACCESS_TOKEN", "APP_ACCESS_TOKEN_MEDIA", "APP_ACCESS_TOKEN_SEND_FILE",
                "APP_ACCESS_MEDIA_PWD", "APP_ACCESS_SEND_FILE_PWD", "KEY_TO_PACK_CHKSUM"}) {
            ReflectionHelpers.setStaticField(AppAccess.class, access, null);
        }
        ReflectionHelpers.setStaticField(AppAccess.class, "AUTH_BIBLE", false);
        ReflectionHelpers.setStaticField(SecureData.class, "secureData", null);
        ReflectionHelpers.setStaticField(AppMessageController.class, "started", false);
        ReflectionHelpers.setStaticField(AppMessageController.class, "blockRefresh", false);
        ReflectionHelpers.<List<?>>getStaticField(AppMessageController.class, "LISTENERS").clear();
        ReflectionHelpers.<List<?>>getStaticField(AppMessageController.class, "MESSAGES").clear();
        ReflectionHelpers.setStaticField(AppMessageController.class, "USERS", "");
        ReflectionHelpers.setStaticField(AppMessageController.class, "lastDatetime", 0L);
        ReflectionHelpers.setStaticField(AppMessageController.class, "firstUpdateDatetime", 0L);
        ReflectionHelpers.setStaticField(HolyricsWS.class, "instance", null);
        ReflectionHelpers.setField(OnlineSettings.IMPL, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(SettingsCache.class, "CACHE").clear();
        ReflectionHelpers.setStaticField(ImageCache.class, "CONTEXT", null);
        ReflectionHelpers.setStaticField(ImageCache.class, "MAP", null);
        ReflectionHelpers.setStaticField(MediaPlayerStatusController.class, "STARTED", false);
        ReflectionHelpers.setStaticField(ScheduleSync.class, "INIT", false);
        ReflectionHelpers.setStaticField(ScheduleSync.class, "RUNNING", false);
        ReflectionHelpers.setStaticField(LastPresentationCache.class, "RUNNING", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "BLOCK_FRAGMENT_LIST_ADD", false);
        ReflectionHelpers.<List<?>>getStaticField(MainActivity.class, "LIST_FRAGMENT").clear();
        ReflectionHelpers.setStaticField(RemoteControlBibleFragment.class, "firstOpen", true);
        ReflectionHelpers.setStaticField(RemoteControlBibleWS.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteControlBibleWS.class, "lastConnect", 0L);
        ReflectionHelpers.<Map<?, ?>>getStaticField(CacheBytesSmall.class, "MAP").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(UtilsUI.class, "MAP_ATTR_COLOR").clear();
        ReflectionHelpers.setStaticField(StyleUI.class, "IS_DARK_THEME", null);
        ReflectionHelpers.setStaticField(AppMessageUtils.class, "FILE_PATH_CACHE", null);
        ReflectionHelpers.setStaticField(ImageGetterChat.class, "INSTANCE", null);
        for (Class<?> screen : new Class<?>[]{PlayListFragment.PlayListMusicFragment.class,
                PlayListFragment.PlayListHItemFragment.class, PlayListFragment.PlayListMusicMyListFragment.class,
                AppMessageFragment.class, MediasFragment.AudioFragment.class, MediasFragment.VideoFragment.class,
                MediasFragment.ImageFragment.class}) {
            ReflectionHelpers.setStaticField(screen, "INSTANCE", null);
        }
        ScheduleSettings.dispose();
    }

    /** Starts MainActivity as the launcher does and lets its start-up run until the songs screen is open. */
    public static MainActivity start() throws Exception {
        prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main) != null, 10000);
        idle(300);
        return activity;
    }

    /**
     * Runs the main looper for about ms milliseconds, letting background threads post to it. The app's clock
     * (Robolectric's) moves on with the real one, so delayed posts run as on a phone.
     */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            step();
        }
    }

    /** A tap on a drawer item. */
    public static void openDrawerItem(MainActivity activity, int id) throws InterruptedException {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        idle(300);
    }

    /**
     * Does what Android does with the next activity the app asked to start: starts it and returns it, or
     * returns null when the app started none.
     */
    public static Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }

    /** The texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<String> list = new ArrayList<>();
        collect(root, list);
        return list;
    }

    private static void collect(View view, List<String> list) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), list);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
