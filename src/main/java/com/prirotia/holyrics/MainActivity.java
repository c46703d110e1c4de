/*
 * Main screen of the app: it hosts a navigation drawer and swaps one fragment at a time into
 * frame_layout_main, while also acting on drawer items that open dialogs, other activities or the
 * billing flow. Startup runs in order: onCreate builds the toolbar, drawer, ads and billing
 * client, then loadFiles shows a full-screen splash and runs AsyncTaskLoadFiles, whose
 * onPostExecute selects the musics item and handles any launch share intent. Every screen change
 * goes through onNavigationItemSelected, which records the chosen nav id in the static
 * LIST_FRAGMENT history that onBackPressed pops. Shared files, picked files and volume keys are
 * forwarded to MediaPlayerWSUtils or AppMessageUtils, and other keys go to the visible fragment.
 */
package com.prirotia.holyrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.activity.DefaultActivity;
import com.prirotia.holyrics.activity.HolyricsGetStreamHTMLActivity;
import com.prirotia.holyrics.activity.HolyricsGetStreamV3Activity;
import com.prirotia.holyrics.activity.SettingsActivity;
import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.fragment.AnnouncementListFragment;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.holyrics.fragment.AutomaticPresentationFragment;
import com.prirotia.holyrics.fragment.CommunicationPanelFragment;
import com.prirotia.holyrics.fragment.CustomMessageFragment;
import com.prirotia.holyrics.fragment.FavoritesFragment;
import com.prirotia.holyrics.fragment.IFragment;
import com.prirotia.holyrics.fragment.ImageFragment;
import com.prirotia.holyrics.fragment.MediaPlayerFragment;
import com.prirotia.holyrics.fragment.MediasFragment;
import com.prirotia.holyrics.fragment.MemberFragment;
import com.prirotia.holyrics.fragment.MusicFragment;
import com.prirotia.holyrics.fragment.MusicPCFragment;
import com.prirotia.holyrics.fragment.PlayListFragment;
import com.prirotia.holyrics.fragment.PlayedMusicsFragment;
import com.prirotia.holyrics.fragment.PresentationFragment;
import com.prirotia.holyrics.fragment.QuickTextAndAlertFragment;
import com.prirotia.holyrics.fragment.RemoteControlBibleFragment;
import com.prirotia.holyrics.fragment.ScheduleFragment;
import com.prirotia.holyrics.fragment.SlidesPCFragment;
import com.prirotia.holyrics.fragment.WorshipAndEventsFragment;
import com.prirotia.holyrics.model.enums.VolumeControlType;
import com.prirotia.holyrics.modelinterface.IDispatchKey;
import com.prirotia.holyrics.navmenu.NavMenu;
import com.prirotia.holyrics.navmenu.SendUpdateToPC;
import com.prirotia.holyrics.navmenu.UpdateByThePC;
import com.prirotia.holyrics.navmenu.UpdateByTheWeb;
import com.prirotia.holyrics.share.CheckUpdateOnStartup;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.BillingUtils;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.LastPresentationCache;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.PermissionUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.TempFile;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.MediaPlayerWSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends DefaultActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read from the stored DARK_THEME key at the start of onCreate, before the layout is inflated;
     * defaults to false when nothing is stored.
     */
    public static boolean DARK_THEME;

    /**
     * Request code matched in onActivityResult for the multi-file picker launched by sendFileToPC.
     */
    private static final int REQUEST_FILE_CHOOSER = 1353;
    /**
     * Request code whose result onActivityResult turns into the parent folder of the picked file
     * before sending it.
     */
    private static final int REQUEST_FOLDER_CHOOSER = 1355;

    static {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private AdView mAdView;
    private BillingClient billingClient;
    /**
     * Receives results of the remove-ads purchase flow started from the nav_remove_ads item; only
     * an OK response with a non-null list reaches handlePurchase, so cancellations and errors are
     * dropped.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlePurchase(purchases);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the fragment manager from restoring
        // fragments of a previous instance, so screens are rebuilt through the navigation path
        // below.
        super.onCreate(null);
        App.setApp(getApplication());
        DARK_THEME = Utils.EnumKeyList.DARK_THEME.getBooleanKey(this, false);
        // The window stays hidden until AsyncTaskLoadFiles.onPostExecute calls setVisible(true);
        // only the splash dialog shows meanwhile.
        setVisible(false);
        setContentView(R.layout.activity_main);
        Utils.EnumKeyList.load(this);
        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Only state changes matter here; the other three callbacks are empty.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_SETTLING is reached whenever the drawer starts animating, so the two
                // optional items are re-evaluated on every open or close: resume follows
                // LastPresentationCache.AVAILABLE, automatic presentation follows
                // minVerRequired(2, 21, 0). Errors such as a missing item are ignored.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    try {
                        NavigationView navView = findViewById(R.id.nav_view);
                        Menu menu = navView.getMenu();
                        UtilsUI.safeSetVisible(menu.findItem(R.id.nav_resume_presentation), LastPresentationCache.AVAILABLE);
                        UtilsUI.safeSetVisible(menu.findItem(R.id.nav_automatic_presentation), AppAccess.minVerRequired(2, 21, 0));
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Initial menu state: resume stays hidden until the first drawer settle; the remove-ads
        // item is hidden once ads are removed, otherwise the interstitial ad is prepared.
        // Exceptions are swallowed so a menu problem does not abort onCreate.
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.nav_resume_presentation).setVisible(false);
            if (AdsUtils.isRemoveAds(this)) {
                menu.findItem(R.id.nav_remove_ads).setVisible(false);
            } else {
                AdsUtils.setupInterstitialAd(this);
            }
        } catch (Exception e) {
        }
        LastPresentationCache.start();
        // The toggle is added as a second drawer listener; syncState aligns the toolbar icon with
        // the drawer's current state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);
        // Only starts the splash; the rest of onCreate continues right away while
        // AsyncTaskLoadFiles runs once the dialog is shown.
        loadFiles();
        AppMessageController.start();
        UtilsUI.setupCloseKeyboard(toolbar, this);

        // Starts the Mobile Ads SDK; the completion callback is empty, so nothing here waits on
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
        // The billing client routes purchase updates to purchasesUpdatedListener and accepts
        // pending purchases.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // When checkRemoveAdsPurchase runs this callback, the banner is paused and shown again
        // through the premium-aware helper, and the remove-ads menu item is set visible.
        BillingUtils.checkRemoveAdsPurchase(this, billingClient, new Runnable() {
            @Override
            public void run() {
                AdsUtils.pauseBanner(MainActivity.this, mAdView);
                AdsUtils.showBannerSafePremium(MainActivity.this, mAdView);
                setNavMenuRemoveAdsVisibility(true);
            }
        });
    }

    /**
     * Navigation history of nav item ids; the last entry is the current screen.
     * onNavigationItemSelected appends and onBackPressed removes. Being static, it is shared by
     * every instance in the process, and selecting the same item twice stores it twice.
     */
    private static final List<Integer> LIST_FRAGMENT = new ArrayList<>();
    /**
     * Set by onBackPressed just before it reselects the previous screen, so that reselection is
     * not appended again; cleared at the end of every onNavigationItemSelected call.
     */
    private static volatile boolean BLOCK_FRAGMENT_LIST_ADD;
    /**
     * Guards LIST_FRAGMENT changes; its reads in onBackPressed's size check are made without it.
     */
    private static final Object LIST_FRAGMENT_LOCK = new Object();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // String.valueOf turns a null action into "null", which is rejected just below along with
        // an empty action.
        String intentType = String.valueOf(intent.getAction());
        if (intentType.isEmpty() || intentType.equals("null")) {
            return;
        }
        switch (intentType) {
            // Custom action strings: a share request is routed by shareFilter, and "goto-fragment"
            // reads fragment-id, where Integer.MIN_VALUE means the extra is absent.
            case "Activity$Share.class":
                shareFilter(intent);
                break;
            case "goto-fragment":
                gotoFragment(intent.getIntExtra("fragment-id", Integer.MIN_VALUE));
        }
    }

    /**
     * Collects the shared URIs from EXTRA_STREAM, which may hold a single Uri or an ArrayList
     * whose non-Uri elements are skipped, then routes them by the share_with extra. Any exception,
     * for example from a null action or null extras, is swallowed. Called from onNewIntent for a
     * running activity and from onPostExecute for the launch intent.
     */
    private void shareFilter(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getAction().equals("Activity$Share.class")) {
                Object object = intent.getExtras().get(Intent.EXTRA_STREAM);
                List<Uri> list = new ArrayList<>(8);
                if (object instanceof Uri) {
                    list.add((Uri) object);
                } else if (object instanceof ArrayList) {
                    for (Object obj : (ArrayList) object) {
                        if (obj instanceof Uri) {
                            list.add((Uri) obj);
                        }
                    }
                }
                if (list.isEmpty()) {
                    PopUpFactory.toast(this, R.string.msg_invalid_file);
                    return;
                }
                // A missing share_with extra becomes "null" and falls to the default toast.
                String sendWith = String.valueOf(intent.getExtras().get("share_with"));
                switch (sendWith) {
                    case "chat":
                        // The chat screen is selected before sending, so the files are sent with
                        // the chat fragment already chosen.
                        setNavMenu(this, R.id.nav_chat);
                        AppMessageUtils.sendFile(this, list);
                        break;
                    case "send_pc":
                        MediaPlayerWSUtils.sendBytesUri(this, list);
                        break;
                    default:
                        PopUpFactory.toast(this, R.string.msg_action_not_found);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Integer.MIN_VALUE is the sentinel for a missing id. For chat, AppMessageFragment.scrollToEnd
     * is set before selection; performIdentifierAction triggers onNavigationItemSelected through
     * the listener and setCheckedItem highlights the item.
     */
    private void gotoFragment(int id) {
        if (id == Integer.MIN_VALUE) {
            return;
        }
        if (id == R.id.nav_chat) {
            AppMessageFragment.scrollToEnd = true;
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        navigationView.setCheckedItem(id);
    }

    private void loadFiles() {
        // Splash content uses the theme's colorBackground attribute so it matches light and dark
        // themes.
        View view = View.inflate(this, R.layout.start_app, null);
        view.setBackgroundColor(UtilsUI.getColor(this, R.attr.colorBackground));
        Dialog popup = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        popup.setContentView(view);
        WindowManager.LayoutParams wmlp = popup.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.dialog_fade_io;
        // The task starts in the show listener, so background loading begins only after the splash
        // is on screen; onPostExecute dismisses it.
        popup.setOnShowListener(di -> new AsyncTaskLoadFiles(popup).execute());
        popup.show();
    }

    /**
     * Static so other classes can switch screens given any object: non-DefaultActivity arguments
     * are ignored, a missing or non-NavigationView nav_view does nothing, and exceptions are
     * swallowed.
     */
    public static void setNavMenu(Object obj, int id) {
        try {
            if (!DefaultActivity.class.isInstance(obj)) {
                return;
            }
            DefaultActivity activity = (DefaultActivity) obj;
            View view = activity.findViewById(R.id.nav_view);
            if (view instanceof NavigationView) {
                NavigationView navigationView = (NavigationView) view;
                navigationView.getMenu().performIdentifierAction(id, 0);
                navigationView.setCheckedItem(id);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Back order: close an open drawer; let a visible IFragment consume it; with one or no history
     * entries ask to close the app; otherwise drop the current entry and reselect the previous
     * one. Example: history [musics, playlist, chat] drops chat, reselects playlist and stays
     * [musics, playlist] because the flag blocks re-adding.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment frag = getVisibleFragment();
        if (frag != null && IFragment.class.isInstance(frag) && IFragment.class.cast(frag).onBackPressed()) {
            return;
        }
        if (LIST_FRAGMENT.size() <= 1) {
            askCloseApp();
            return;
        }
        try {
            int idFragment;
            synchronized (LIST_FRAGMENT_LOCK) {
                LIST_FRAGMENT.remove(LIST_FRAGMENT.size() - 1);
                idFragment = LIST_FRAGMENT.get(LIST_FRAGMENT.size() - 1);
            }
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Must be set before performIdentifierAction, which runs onNavigationItemSelected
            // synchronously through the listener; that method reads the flag to skip the append
            // and then clears it.
            BLOCK_FRAGMENT_LIST_ADD = true;
            navigationView.getMenu().performIdentifierAction(idFragment, 0);
            navigationView.setCheckedItem(idFragment);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list == null) {
            return;
        }
        for (Fragment frag : list) {

            if (!RemoteControlBibleFragment.class.isInstance(frag)) {
                continue;
            }
            RemoteControlBibleFragment.class.cast(frag).updateOrientation(newConfig.orientation);
        }
    }

    /**
     * Returns the first non-null visible fragment in the fragment manager's order, or null when
     * none is visible; used for back handling and key dispatch.
     */
    private Fragment getVisibleFragment() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list == null) {
            return null;
        }
        for (Fragment frag : list) {
            if (frag != null && frag.isVisible()) {
                return frag;
            }
        }
        return null;
    }

    /**
     * Yes finishes the activity and kills the process, which also discards static state such as
     * LIST_FRAGMENT; No just closes the dialog.
     */
    private void askCloseApp() {
        DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        try {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.msg_ask_close_the_app)
                .setPositiveButton(R.string.word_yes, dialog).setNegativeButton(R.string.word_no, dialog).show();
    }

    /**
     * Describes each drawer screen: its title, its nav item id and whether switching to it may
     * show an interstitial ad. The title is also the fragment tag used with findFragmentByTag, so
     * titles must stay distinct for each screen to find its own fragment. Titles are resolved
     * through App.getString when the enum initializes; it is first used in
     * onNavigationItemSelected, after onCreate has called App.setApp.
     */
    private enum EnumFragment {
        MUSICS(R.string.word_musics, R.id.nav_musics),
        PLAY_LIST(R.string.word_playlist, R.id.nav_playlist),
        FAVORITES(R.string.word_favorites, R.id.nav_favorites),
        /**
         * Fixed title text rather than a string resource.
         */
        MEDIA_PLAYER("Media Player", R.id.nav_media_player),
        IMAGE(R.string.word_image, R.id.nav_image),
        MEDIAS(R.string.word_medias, R.id.nav_medias),
        ANNOUNCEMENTS(R.string.word_announcements, R.id.nav_announcement_list),
        AUTOMATIC_PRESENTATION(R.string.msg_automatic_presentation, R.id.nav_automatic_presentation),
        QUICK_TEXT_AND_ALERTS(R.string.msg_quick_text_and_alerts, R.id.nav_quick_text_and_alerts),
        COMMUNICATION(R.string.word_communication, R.id.nav_communication),
        CUSTOM_MESSAGE(R.string.msg_custom_message, R.id.nav_custom_message),
        CHAT(R.string.word_chat, R.id.nav_chat),
        PRESENTATION(R.string.word_presenter, R.id.nav_presentation),
        PLAYED_MUSICS(R.string.msg_played_musics, R.id.nav_played_musics),
        SCHEDULE(R.string.word_schedule, R.id.nav_schedule),
        WORSHIP_AND_EVENTS(R.string.msg_worship_and_events, R.id.nav_worship_and_events),
        MEMBERS(R.string.word_members, R.id.nav_members),
        /**
         * The only entry with interstitial_ad_candidate false, so switching to it never shows an
         * interstitial.
         */
        REMOTE_CONTROL_BIBLE(R.string.msg_remote_control_bible, R.id.nav_remote_control_bible, false),
        MUSICS_PC(R.string.msg_musics_on_pc, R.id.nav_musics_pc),
        SLIDES_PC(R.string.msg_texts_on_pc, R.id.nav_texts_pc);

        public final String title;
        public final int id_nav;
        public final boolean interstitial_ad_candidate;

        /**
         * Every constructor chains to the four-argument one; the shorter forms default
         * interstitial_ad_candidate to true.
         */
        private EnumFragment(int title, int id_nav, boolean interstitial_ad_candidate) {
            this(App.getString(title), id_nav, interstitial_ad_candidate);
        }

        private EnumFragment(int title, int id_nav) {
            this(App.getString(title), id_nav, true);
        }

        private EnumFragment(String title, int id_nav) {
            this(title, id_nav, true);
        }

        private EnumFragment(String title, int id_nav, boolean interstitial_ad_candidate) {
            this.title = title;
            this.id_nav = id_nav;
            this.interstitial_ad_candidate = interstitial_ad_candidate;
        }
    }

    public void setupFragment(EnumFragment ef) { }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return onNavigationItemSelected(item.getItemId());
    }

    /**
     * Each screen id sets ef and reuses the fragment found under the tag ef.title, or creates a
     * new one, so a screen keeps its state across switches. Action ids (streaming, send file,
     * update, remove ads, settings, about, close, resume) run their action and leave ef and
     * fragment null, so title and history are unchanged. Each id matches one independent if.
     */
    private boolean onNavigationItemSelected(int id) {
        Fragment fragment = null;
        EnumFragment ef = null;
        if (id == R.id.nav_musics) {
            ef = EnumFragment.MUSICS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new MusicFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_musics_pc) {
            ef = EnumFragment.MUSICS_PC;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new MusicPCFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_texts_pc) {
            ef = EnumFragment.SLIDES_PC;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new SlidesPCFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_playlist) {
            ef = EnumFragment.PLAY_LIST;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new PlayListFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_favorites) {
            ef = EnumFragment.FAVORITES;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new FavoritesFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_media_player) {
            ef = EnumFragment.MEDIA_PLAYER;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new MediaPlayerFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_presentation) {
            ef = EnumFragment.PRESENTATION;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new PresentationFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_medias) {
            ef = EnumFragment.MEDIAS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new MediasFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_image) {
            ef = EnumFragment.IMAGE;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new ImageFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_announcement_list) {
            ef = EnumFragment.ANNOUNCEMENTS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new AnnouncementListFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_automatic_presentation) {
            ef = EnumFragment.AUTOMATIC_PRESENTATION;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new AutomaticPresentationFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_quick_text_and_alerts) {
            ef = EnumFragment.QUICK_TEXT_AND_ALERTS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new QuickTextAndAlertFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_communication) {
            ef = EnumFragment.COMMUNICATION;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new CommunicationPanelFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_custom_message) {
            ef = EnumFragment.CUSTOM_MESSAGE;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new CustomMessageFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_chat) {
            ef = EnumFragment.CHAT;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new AppMessageFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_played_musics) {
            ef = EnumFragment.PLAYED_MUSICS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new PlayedMusicsFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_schedule) {
            ef = EnumFragment.SCHEDULE;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new ScheduleFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_worship_and_events) {
            ef = EnumFragment.WORSHIP_AND_EVENTS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new WorshipAndEventsFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_members) {
            ef = EnumFragment.MEMBERS;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new MemberFragment();
            } else {
                fragment = f;
            }
        }
        if (id == R.id.nav_remote_control_bible) {
            ef = EnumFragment.REMOTE_CONTROL_BIBLE;
            Fragment f = (getSupportFragmentManager().findFragmentByTag(ef.title));
            if (f == null) {
                fragment = new RemoteControlBibleFragment();
            } else {
                fragment = f;
            }
        }
        // From here the ids are actions rather than screens.
        if (id == R.id.nav_streaming) {
            menuGetStream();
        }
        if (id == R.id.nav_send_file_to_pc) {
            sendFileOrFoldToPC();
        }
        if (id == R.id.nav_update) {
            menuUpdate();
        }
        if (id == R.id.nav_remove_ads) {
            // Starts the remove-ads purchase; its result arrives in purchasesUpdatedListener.
            BillingUtils.openRemoveAdsItem(this, billingClient, purchasesUpdatedListener);
        }
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (id == R.id.nav_about) {
            NavMenu.about(this);
        }
        // Unlike back navigation, this exits and kills the process without asking.
        if (id == R.id.nav_close) {
            finish();
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
            }
        }
        if (id == R.id.nav_resume_presentation) {
            LastPresentationCache.resume(this);
        }
        if (ef != null) {
            setupFragment(ef);
            // The Bible screen gets the word_bible title instead of its enum title.
            if (ef == EnumFragment.REMOTE_CONTROL_BIBLE) {
                setTitle(getString(R.string.word_bible));
            } else {
                setTitle(ef.title);
            }
            // The banner is paused on the Bible and chat screens and resumed through the
            // premium-aware helper on every other screen.
            if (ef == EnumFragment.REMOTE_CONTROL_BIBLE || ef == EnumFragment.CHAT) {
                AdsUtils.pauseBanner(this, mAdView);
            } else {
                AdsUtils.resumeBannerSafePremium(this, mAdView);
            }
            // Appends the new screen to the history unless this call came from onBackPressed.
            if (!BLOCK_FRAGMENT_LIST_ADD) {
                synchronized (LIST_FRAGMENT_LOCK) {
                    LIST_FRAGMENT.add(ef.id_nav);
                }
            }
            invalidateOptionsMenu();
        }
        // Cleared on every call, including action ids, so the flag never outlives the single
        // reselection it was set for.
        BLOCK_FRAGMENT_LIST_ADD = false;
        if (fragment != null) {
            invalidateOptionsMenu();
            // All fragments are hidden in one transaction before the target is shown or added.
            closeAllFragments();
            Fragment finalFragment = fragment;
            EnumFragment finalEf = ef;

            Runnable runnable = () -> {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // An existing fragment is only shown again; a new one is added with ef.title as
                // its tag so the lookups above find it next time.
                if (finalFragment.isAdded()) {
                    ft.show(finalFragment).commit();
                } else {
                    ft.add(R.id.frame_layout_main, finalFragment, finalEf.title).commit();
                }
            };

            // An interstitial may precede the switch only for candidate screens while HolyricsWS
            // reports a connection; the switch itself is passed as the runnable. Otherwise the
            // switch runs at once.
            if (ef.interstitial_ad_candidate && HolyricsWS.isConnected()) {
                AdsUtils.showInterstitialSafePremium(this, AdsUtils.InterstitialAdGroup.FRAGMENT_CHANGED, runnable);
            } else {
                runnable.run();
            }
        }
        // Applies the committed transactions now instead of later, so the fragment manager
        // reflects them before the drawer closes and the method returns.
        getSupportFragmentManager().executePendingTransactions();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    private void sendFileOrFoldToPC() {
        sendFileToPC();
    }

    /**
     * Opens a system chooser for any openable file type with multiple selection allowed, behind an
     * interstitial from the SEND_FILE group. If the ad helper throws, the chooser opens directly;
     * with no file manager installed a toast is shown.
     */
    private void sendFileToPC() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Runnable runnable = () -> {
            try {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_a_file)), REQUEST_FILE_CHOOSER);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.msg_error_file_manager_not_found, Toast.LENGTH_SHORT).show();
            }
        };

        try {
            AdsUtils.showInterstitialSafePremium(this, AdsUtils.InterstitialAdGroup.SEND_FILE, runnable);
        } catch (Exception ex) {
            runnable.run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FILE_CHOOSER:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Multiple picks arrive in ClipData: all URIs are sent as one list and
                        // break skips the single-Uri path. An exception here falls through to
                        // getData.
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            int count = clipData.getItemCount();
                            List<Uri> list = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                list.add(clipData.getItemAt(i).getUri());
                            }
                            MediaPlayerWSUtils.sendBytesUri(this, list);
                            break;
                        }
                    } catch (Exception ex) {

                    }
                    // Single picks arrive through getData; a null Uri shows a toast and nothing is
                    // sent.
                    Uri uri = data.getData();
                    if (uri == null) {
                        Toast.makeText(this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MediaPlayerWSUtils.sendBytes(this, uri, null, true);
                }
                break;
            case REQUEST_FOLDER_CHOOSER:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        Toast.makeText(this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The picked Uri is mapped to a file path and its parent directory is sent;
                    // for example a picked /storage/x/Music/a.mp3 sends /storage/x/Music. Each
                    // failed step shows the same item-not-found toast.
                    String filePath = FileUtils.toFilePath(this, uri);
                    if (filePath == null) {
                        Toast.makeText(this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File folderFile = new File(filePath).getAbsoluteFile().getParentFile();
                    if (folderFile == null) {
                        Toast.makeText(this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MediaPlayerWSUtils.sendBytes(this, folderFile);
                }
                break;
        }
    }

    /**
     * Hides every fragment the manager holds, visible or not, in a single commit that applies
     * asynchronously unless executePendingTransactions runs afterwards.
     */
    private void closeAllFragments() {
        if (getSupportFragmentManager().getFragments() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Posted to the main looper so it can be called from any thread; every fragment implementing
     * IFragment gets updateFragment, other fragments are skipped.
     */
    public void updateAllFragments() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getSupportFragmentManager().getFragments() != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (IFragment.class.isInstance(fragment)) {
                            IFragment iFragment = IFragment.class.cast(fragment);
                            iFragment.updateFragment();
                        }
                    }
                    transaction.commit();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Returning from another activity, such as settings, always finds the drawer closed, and
        // App is set again from this activity's application.
        super.onResume();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        App.setApp(getApplication());
    }

    /**
     * The list order must match the switch indexes: 0 asks before updating through the PC, 1
     * downloads through the web, 2 sends an update to the PC.
     */
    private void menuUpdate() {
        List<String> list = new ArrayList();
        list.add(getString(R.string.msg_update_pc));
        list.add(getString(R.string.msg_update_by_the_web));
        list.add(getString(R.string.msg_send_update_to_pc));
        ListItemChooser chooser = new ListItemChooser(this, list);
        chooser.toPadding8();
        chooser.setConsumer(new BiConsumer<Integer, String>() {
            @Override
            public void accept(Integer i, String option) {
                switch (i) {
                    case 0:
                        askUpdateByThePC();
                        break;
                    case 1:
                        UpdateByTheWeb.popupDownload(MainActivity.this);
                        break;
                    case 2:
                        SendUpdateToPC.main(MainActivity.this);
                        break;
                }
            }
        });
        chooser.show();
    }

    /**
     * The choice is matched by its label rather than its index because "HTML 3" is listed only
     * when minVerRequired(2, 14, 0) holds, which moves "Devices" from index 3 to index 4. The
     * image label is localized, so it is compared with keyImg before the switch. HTML 1 to 3 map
     * to html_index 0 to 2; an unknown label starts nothing.
     */
    private void menuGetStream() {
        List<String> list = new ArrayList<>();
        final String keyImg = getString(R.string.word_image);
        list.add(keyImg);
        list.add("HTML 1");
        list.add("HTML 2");
        if (AppAccess.minVerRequired(2, 14, 0)) {
            list.add("HTML 3");
        }
        list.add("Devices");
        ListItemChooser chooser = new ListItemChooser(this, list);
        chooser.toPadding8();
        chooser.setConsumer(new BiConsumer<Integer, String>() {
            @Override
            public void accept(Integer index, String device) {
                Intent intent;
                if (keyImg.equals(device)) {
                    intent = new Intent(MainActivity.this, HolyricsGetStreamV3Activity.class);
                    intent.putExtra("extra_source_type", HolyricsGetStreamV3Activity.SOURCE_IMAGE_V2);
                } else {
                    switch (device) {
                        case "Devices":
                            intent = new Intent(MainActivity.this, HolyricsGetStreamV3Activity.class);
                            intent.putExtra("extra_source_type", HolyricsGetStreamV3Activity.SOURCE_APP);
                            break;
                        case "HTML 1":
                            intent = new Intent(MainActivity.this, HolyricsGetStreamHTMLActivity.class);
                            intent.putExtra("html_index", 0);
                            break;
                        case "HTML 2":
                            intent = new Intent(MainActivity.this, HolyricsGetStreamHTMLActivity.class);
                            intent.putExtra("html_index", 1);
                            break;
                        case "HTML 3":
                            intent = new Intent(MainActivity.this, HolyricsGetStreamHTMLActivity.class);
                            intent.putExtra("html_index", 2);
                            break;
                        default:
                            return;
                    }
                }
                startActivity(intent);
            }
        });
        chooser.show();
    }

    /**
     * Non-cancelable confirmation; only OK runs UpdateByThePC.main, Cancel closes the dialog.
     */
    private void askUpdateByThePC() {
        DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        UpdateByThePC.main(MainActivity.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(getString(R.string.word_to_update) + "?")
                .setCancelable(false).setPositiveButton(R.string.word_ok, dialog)
                .setNegativeButton(R.string.word_cancel, dialog).show();
    }

    /**
     * Only key-down events are handled here; key-ups always go to normal dispatch. Volume keys are
     * consumed by MediaPlayerWSUtils when the volume control setting is VLC_PLAYER. Any other key
     * goes to a visible fragment implementing IDispatchKey, and falls back to normal dispatch when
     * the fragment returns false or there is no such fragment.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && SettingsCache.getVolumeControl(this) == VolumeControlType.VLC_PLAYER) {
            return MediaPlayerWSUtils.volumeButtonAction(this, event);
        }
        Class iDispatchKey = IDispatchKey.class;
        Fragment frag = getVisibleFragment();
        if (!iDispatchKey.isInstance(frag)) {
            return super.dispatchKeyEvent(event);
        }
        IDispatchKey iDispatchKeyFrag = IDispatchKey.class.cast(frag);
        return iDispatchKeyFrag.dispatchKey(event.getKeyCode()) || super.dispatchKeyEvent(event);
    }

    /**
     * A non-empty remove-ads token is stored with the REMOVE_ADS flag, the banner is refreshed and
     * the remove-ads item is hidden. Independently, every PURCHASED purchase not yet acknowledged
     * is acknowledged; pending purchases are skipped and the acknowledgement result is ignored.
     */
    private void handlePurchase(List<Purchase> purchases) {
        String token = AdsUtils.getRemoveAdsPurchaseToken(billingClient, purchases);
        if (token != null && !token.isEmpty()) {
            Utils.EnumKeyList.REMOVE_ADS_TOKEN.setKey(this, token);
            Utils.EnumKeyList.REMOVE_ADS.setBooleanKey(this, true);
            AdsUtils.pauseBanner(this, mAdView);
            AdsUtils.showBannerSafePremium(this, mAdView);
            setNavMenuRemoveAdsVisibility(false);
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Runs through Utils.runOnUIThread so billing callbacks can change the menu; a missing view or
     * item is ignored.
     */
    private void setNavMenuRemoveAdsVisibility(boolean visible) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    Menu menu = navigationView.getMenu();
                    menu.findItem(R.id.nav_remove_ads).setVisible(visible);
                } catch (Exception e) {
                }
            }
        });
    }

    private void loadDefaultUser() { }

    /**
     * Background startup load shown behind the splash dialog; it must not touch views in
     * doInBackground, and all UI work waits for onPostExecute.
     */
    private class AsyncTaskLoadFiles extends AsyncTask<Void, Void, Void> {

        private final Dialog popup;

        public AsyncTaskLoadFiles(Dialog popup) {
            this.popup = popup;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Utils.sleep(100);
            // Loads the app data; if everything is still empty and IS_FIRST_OPEN is 1, its default
            // when unset, loadDefaultUser runs and the data is loaded once more.
            Utils.loadAll(MainActivity.this, true);

            if (Utils.isAllEmpty() && Utils.EnumKeyList.IS_FIRST_OPEN.getIntKey(MainActivity.this, 1) == 1) {
                loadDefaultUser();
                Utils.loadAll(MainActivity.this, true);
            }

            // Cleared after the first run, so the empty-data branch above is taken at most once
            // while the stored key persists.
            Utils.EnumKeyList.IS_FIRST_OPEN.setIntKey(MainActivity.this, 0);
            // The access id and key are fetched off the main thread here.
            AppAccess.getID(MainActivity.this);
            AppAccess.getKey(MainActivity.this);
            Utils.sleep(100);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            setVisible(true);
            try {
                setNavMenu(MainActivity.this, R.id.nav_musics);
                MyThread.runLater(() -> {
                    TempFile.deleteAll();
                    try {
                        File[] dirs = AppMessageUtils.getChatFilePathCache(MainActivity.this).listFiles();
                        for (File dir : dirs) {
                            TempFile.deleteDir(dir);
                        }
                    } catch (Exception ex) {

                    }
                });
            } catch (Exception e) {
                finish();
            }
            // The finally block runs whether or not dismissing the splash fails: permissions are
            // checked, a share that launched the app is handled, the open count is recorded and an
            // update check runs.
            try {
                popup.dismiss();
            } catch (Exception ex) {

            } finally {
                PermissionUtils.checkAll(MainActivity.this);
                // Handles a share intent that started the activity; later shares reach onNewIntent
                // instead.
                shareFilter(getIntent());
                Utils.countOpen(MainActivity.this);
                CheckUpdateOnStartup.check(MainActivity.this);
            }
        }
    }
}
