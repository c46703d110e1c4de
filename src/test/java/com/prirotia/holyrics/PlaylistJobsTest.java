package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mobeta.android.dslv.DragSortListView;
import com.prirotia.holyrics.activity.LyricsRemoteControlActivity;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.fragment.PlayListFragment;
import com.prirotia.holyrics.util.LastPresentationCache;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The PC's playlists, My list, presenting on the PC, the presenter remote. The PC's favorites, opening a
 * file on the PC and the countdown (and the media playlist's items other than slides) go through the
 * media-password envelope and have no test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    private MainActivity a;

    /** The PC's song playlist, fetched on a pull-down of the Lyrics tab. */
    @Test
    public void pcSongPlaylistShowsThePcsSongs() throws Exception {
        a = Host.start();
        View page = playlistTab(0);
        swipe(page);
        Host.waitFor(() -> shown(page).contains("It Is Well with My Soul"), 20000);
        assertEquals(List.of("Sort", "Amazing Grace", "John Newton", "It Is Well with My Soul", "Horatio Spafford"), shown(page));
    }

    /** The PC's media playlist; its slides item opens the slides' action dialog. */
    @Test
    public void pcMediaPlaylistRunsItsSlidesItem() throws Exception {
        a = Host.start();
        View page = playlistTab(1);
        swipe(page);
        Host.waitFor(() -> shown(page).containsAll(List.of("Welcome loop", "Welcome slides", "Countdown 5 min")), 20000);
        row(page.findViewById(R.id.listViewPlayListHItem), "Welcome slides").findViewById(R.id.buttonAction).performClick();
        Host.waitFor(() -> PcStandIn.lastReceived("getSlides") != null && dialogShowing(), 20000);
        assertEquals("s-welcome", PcStandIn.lastReceived("getSlides").get("id"));
        assertTrue(shown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Welcome"));
    }

    /** My list: two songs added from the chooser, sorted by a drag, one removed, then cleared. */
    @Test
    public void myListAddSortRemoveClear() throws Exception {
        a = Host.start();
        updateFromPc();
        View page = playlistTab(2);
        addFromChooser(page, "Amazing Grace");
        addFromChooser(page, "Holy, Holy, Holy");
        assertEquals("1;2", myList());

        page.findViewById(R.id.imageButtonSort).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        DragSortListView dslv = sort.findViewById(R.id.listView);
        // a drag of the second row above the first ends in the list's drop
        ((DragSortListView.DropListener) ReflectionHelpers.getField(dslv, "mDropListener")).drop(1, 0);
        confirm();
        assertEquals("2;1", myList());
        assertTrue(shown(page).indexOf("Holy, Holy, Holy") < shown(page).indexOf("Amazing Grace"));

        // an update of the screens redraws My list from its songs
        MusicController.get(2).setTitle("Holy, Holy, Holy (2)");
        a.updateAllFragments();
        Host.idle(100);
        assertTrue(shown(page).contains("Holy, Holy, Holy (2)"));

        row(page.findViewById(R.id.expandableListViewPlayListMyList), "Amazing Grace").findViewById(R.id.buttonRemove).performClick();
        confirm();
        assertEquals("2", myList());
        assertFalse(shown(page).contains("Amazing Grace"));

        page.findViewById(R.id.imageButtonClear).performClick();
        confirm();
        assertEquals("", myList());
        assertFalse(shown(page).contains("Holy, Holy, Holy (2)"));
    }

    /** My list sent to the PC, which adds its song to the PC's playlist. */
    @Test
    public void myListSentToThePc() throws Exception {
        a = Host.start();
        updateFromPc();
        View page = playlistTab(2);
        addFromChooser(page, "Holy, Holy, Holy");
        page.findViewById(R.id.imageButtonSend).performClick();
        Host.waitFor(() -> a.getString(R.string.msg_list_sent).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(PcStandIn.lastReceived("sendPlaylistMusic").get("musics").contains("Holy, Holy, Holy"));
        assertEquals(List.of(1L, 3L, 2L), PcStandIn.data().playlist);
    }

    /** Two songs of the PC's playlist ticked in its menu's list and presented together. */
    @Test
    public void severalSongsPresentedAtOnce() throws Exception {
        a = Host.start();
        LyricsRemoteControlActivity remote = presentFromPlaylist(0, 1);
        String musics = PcStandIn.lastReceived("initRemoteControl").get("musics");
        assertTrue(musics.contains("Amazing Grace") && musics.contains("It Is Well with My Soul"));
        // three paragraphs of the one, two of the other
        assertEquals(5, ((ListView) remote.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(PcStandIn.data().screen.startsWith("Amazing grace!"));
    }

    /** The PC's texts listed, searched in their slides and in their titles; one presented on the PC. */
    @Test
    public void pcTextsListedSearchedAndOnePresented() throws Exception {
        a = Host.start();
        Host.openDrawerItem(a, R.id.nav_texts_pc);
        View screen = a.findViewById(R.id.frame_layout_main);
        ViewGroup list = screen.findViewById(R.id.expandableListViewSlides);
        Host.waitFor(() -> shown(screen).containsAll(List.of("Sunday", "Offering")), 20000);
        CheckBox inText = screen.findViewById(R.id.fragmentSlidesCheckBoxText);
        inText.setChecked(true);
        search(screen, "phones");
        Host.waitFor(() -> shown(list).contains("Sunday/Welcome") && !shown(list).contains("Offering"), 10000);
        inText.setChecked(false);
        search(screen, "offering");
        Host.waitFor(() -> shown(list).contains("Offering") && !shown(list).contains("Sunday/Welcome"), 10000);
        row(list, "Offering").findViewById(R.id.buttonShow).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) d.findViewById(R.id.radioButtonPresentOnPC)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        Activity remote = Host.startNext(a);
        Host.waitFor(() -> shown(remote.findViewById(R.id.listView)).equals(List.of("Offering")), 20000);
        assertEquals("s-offering", PcStandIn.lastReceived("initRemoteControl").get("slides_id"));
        assertEquals("Offering", PcStandIn.data().screen);
    }

    /** A quick text shown on the PC, a paragraph picked, then a PC theme chosen for it. */
    @Test
    public void quickTextPresentedWithAPcTheme() throws Exception {
        a = Host.start();
        Host.openDrawerItem(a, R.id.nav_quick_text_and_alerts);
        ((TextView) a.findViewById(R.id.editTextQuickText)).setText("First words\n\nSecond words");
        a.findViewById(R.id.buttonQuickText).performClick();
        Activity quick = Host.startNext(a);
        ListView list = quick.findViewById(R.id.listView);
        Host.waitFor(() -> list.getChildCount() == 2, 20000);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.waitFor(() -> "Second words".equals(PcStandIn.data().screen), 20000);

        quick.findViewById(R.id.buttonTheme).performClick();
        ShadowActivity.IntentForResult request = shadowOf(quick).peekNextStartedActivityForResult();
        Activity chooser = Host.startNext(quick);
        ((RadioButton) chooser.findViewById(R.id.radioButtonThemeChooserPC)).setChecked(true);
        GridView grid = chooser.findViewById(R.id.gridViewThemeChooser);
        Host.waitFor(() -> grid.getChildCount() == 3, 20000);
        grid.getChildAt(1).performClick();
        shadowOf(quick).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Host.waitFor(() -> "102".equals(Utils.EnumKeyList.CURRENT_THEME_QUICK_TEXT.getKey(quick, "null")), 20000);
        assertEquals("102", PcStandIn.data().shows.values().iterator().next().theme);
    }

    /** The presenter remote's "next" sends PageDown; the PC's preview comes back. */
    @Test
    public void presenterRemoteSendsKeys() throws Exception {
        a = Host.start();
        Host.openDrawerItem(a, R.id.nav_presentation);
        a.findViewById(R.id.buttonNext).performClick();
        Host.waitFor(() -> "PAGE_DOWN".equals(PcStandIn.data().lastKey), 20000);
        ImageView preview = a.findViewById(R.id.imageViewPreview);
        Host.waitFor(() -> preview.getDrawable() != null, 20000);
    }

    /** A presentation left running on the PC is resumed from the drawer and driven on. */
    @Test
    public void lastPresentationResumedFromTheDrawer() throws Exception {
        a = Host.start();
        leaveRunning(presentFromPlaylist(1));
        // the app's probe finds it still running on the PC; the drawer then offers it
        Host.waitFor(() -> !PcStandIn.received("changeRemoteControlIndex").isEmpty() && LastPresentationCache.AVAILABLE, 20000);
        assertTrue(resumeOffered());
        Host.openDrawerItem(a, R.id.nav_resume_presentation);
        ListView list = Host.startNext(a).findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("It is well with my soul,"), 20000);
    }

    /** Once the PC has closed that presentation, the drawer no longer offers it. */
    @Test
    public void presentationClosedOnThePcIsNoLongerOffered() throws Exception {
        a = Host.start();
        leaveRunning(presentFromPlaylist(1));
        Host.waitFor(() -> LastPresentationCache.AVAILABLE, 20000);
        synchronized (PcStandIn.data()) {
            // the operator closes it on the PC
            PcStandIn.data().shows.clear();
        }
        Host.waitFor(() -> !LastPresentationCache.AVAILABLE, 20000);
        assertFalse(resumeOffered());
    }

    // ---- what a user does ----

    /** A tap on the playlist screen's tab; returns that page's view. */
    private View playlistTab(int tab) throws Exception {
        List<Fragment> pages = List.of(PlayListFragment.PlayListMusicFragment.getInstance(),
                PlayListFragment.PlayListHItemFragment.getInstance(), PlayListFragment.PlayListMusicMyListFragment.getInstance());
        Host.openDrawerItem(a, R.id.nav_playlist);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        Host.idle(300);
        return pages.get(tab).getView();
    }

    /** Text typed in the screen's search box, then its search button. */
    private static void search(View screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.fragmentSlidesEditTextSearch)).setText(text);
        screen.findViewById(R.id.fragmentSlidesImageButtonSearch).performClick();
        Host.idle(200);
    }

    /** A pull-down on the page's list: its SwipeRefreshLayout calls its listener. */
    private static void swipe(View page) throws Exception {
        SwipeRefreshLayout s = page.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(s, "mListener")).onRefresh();
        Host.idle(200);
    }

    /** The PC's playlist fetched, its menu's "show several": the given rows ticked, Show pressed. */
    private LyricsRemoteControlActivity presentFromPlaylist(int... rows) throws Exception {
        View page = playlistTab(0);
        swipe(page);
        Host.waitFor(() -> shown(page).contains("It Is Well with My Soul"), 20000);
        shadowOf(a).clickMenuItem(R.id.menu_playlist_show_multiple);
        Host.idle(200);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        for (int r : rows) {
            shadowOf(choose).clickOnItem(r);
        }
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        LyricsRemoteControlActivity remote = (LyricsRemoteControlActivity) Host.startNext(a);
        ListView list = remote.findViewById(R.id.listView);
        Host.waitFor(() -> list.getAdapter() != null, 20000);
        return remote;
    }

    /** Back on the remote, "close it on the PC" unticked, Yes. */
    private static void leaveRunning(Activity remote) throws Exception {
        remote.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ask.findViewById(R.id.checkboxClosePresentation)).setChecked(false);
        confirm();
        assertTrue(remote.isFinishing());
    }

    /** Opens the drawer; is "resume presentation" among its items? */
    private boolean resumeOffered() throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        Host.idle(300);
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_resume_presentation).isVisible();
    }

    /** Drawer "update" > "update by the PC" > OK, until the success message. */
    private void updateFromPc() throws Exception {
        Host.openDrawerItem(a, R.id.nav_update);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle(100);
        confirm();
        String done = a.getString(R.string.msg_update_success);
        Host.waitFor(() -> dialogShowing() && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** My list's "add": the song chooser opens, the song is picked, the result comes back. */
    private void addFromChooser(View page, String title) throws Exception {
        page.findViewById(R.id.imageButtonAdd).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).peekNextStartedActivityForResult();
        Activity chooser = Host.startNext(a);
        row(chooser.findViewById(R.id.expandableListViewMusicChooser), title).findViewById(R.id.buttonSelectMusicChooser).performClick();
        shadowOf(a).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Host.idle(300);
    }

    private String myList() {
        return Utils.EnumKeyList.MUSICS_MY_LIST.getKey(a, "");
    }

    /** The latest dialog's positive button. */
    private static void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
    }

    private static boolean dialogShowing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    /** The visible texts, trimmed (song titles are padded for their icon). */
    private static List<String> shown(View root) {
        List<String> list = new ArrayList<>();
        for (String s : Host.texts(root)) {
            list.add(s.trim());
        }
        return list;
    }

    /** The list's row showing this text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + shown(list));
    }
}
