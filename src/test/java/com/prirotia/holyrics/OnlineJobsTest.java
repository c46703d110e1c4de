package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.host.Host;
import com.prirotia.host.online.OnlineServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Jobs 13, 21, 62, 66, 67 and 70: the app's online parts, against the online services' replacement. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    /** App caches the first test's application context in a static; each test has its own application. */
    @Before
    public void newApplication() {
        ReflectionHelpers.setStaticField(App.class, "CONTEXT", null);
    }

    /** The latest shown AlertDialog that is not a waiting popup. */
    private static AlertDialog latestAlert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Drawer "update", option "update from the web": the account form. */
    private static AlertDialog openWebForm(MainActivity activity) throws Exception {
        Host.openDrawerItem(activity, R.id.nav_update);
        shadowOf(latestAlert()).clickOnItem(1);
        Host.idle(100);
        return latestAlert();
    }

    /** Fills the account form, taps OK and waits for the dialog that tells the outcome. */
    private static AlertDialog submitWebForm(AlertDialog form, String username, String accessCode, boolean updateOnStart) throws Exception {
        Host.idle(100);
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.access_code)).setText(accessCode);
        ((CheckBox) form.findViewById(R.id.checkboxUpdateOnStart)).setChecked(updateOnStart);
        form.findViewById(R.id.button_ok).performClick();
        Host.waitFor(() -> latestAlert() != form && latestAlert() != null, 20000);
        return latestAlert();
    }

    /** Start, then a web update with the account, as a user gets the account's songs on the phone. */
    private static MainActivity startWithWebSongs(boolean updateOnStart) throws Exception {
        MainActivity activity = Host.start();
        AlertDialog result = submitWebForm(openWebForm(activity), "worship-team", "A7K2-93QX", updateOnStart);
        assertEquals(activity.getString(R.string.msg_update_success), shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        return activity;
    }

    @Test
    public void job66_updateFromWebAccount() throws Exception {
        MainActivity activity = Host.start();
        AlertDialog form = openWebForm(activity);
        // the online settings can't be read (sealed with the service's key), so online editing is not offered
        assertEquals(View.GONE, form.findViewById(R.id.checkboxEditDataOnline).getVisibility());

        // another account is refused: its message is shown and the form stays open
        AlertDialog refused = submitWebForm(form, "someone-else", "A7K2-93QX", false);
        assertEquals("Invalid username or access key", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());

        AlertDialog done = submitWebForm(form, "worship-team", "A7K2-93QX", false);
        assertEquals(activity.getString(R.string.msg_update_success), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        assertFalse(form.isShowing());
        Map<String, String> download = OnlineServices.lastReceived("download");
        assertEquals("worship-team", download.get("username"));
        assertNull(download.get("validate_security_code"));
        // the account's songs are on the phone and in the songs list
        assertEquals(12, MusicController.INSTANCE.list.size());
        ExpandableListView list = activity.findViewById(R.id.expandableListViewMusic);
        assertEquals(12, list.getExpandableListAdapter().getGroupCount());
    }

    /** The launcher opens the app again: MainActivity's start-up runs once more. */
    private static MainActivity reopen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main) != null, 10000);
        return activity;
    }

    @Test
    public void job67_webUpdateAtStart() throws Exception {
        startWithWebSongs(true);
        // a team member changed a song on the account
        OnlineServices.data().musics.get(104L).setTitle("It Is Well (new key)");
        reopen();
        String success = RuntimeEnvironment.getApplication().getString(R.string.msg_update_success);
        Host.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("It Is Well (new key)", MusicController.get(104L).getTitle());
        assertTrue(Sets.UPDATE_ON_START.is());
    }

    @Test
    public void job67_turnsOffWhenFewerThan12SongsMatch() throws Exception {
        startWithWebSongs(true);
        // the account now holds 11 songs: too few match the phone's, so it is taken for another account's data
        OnlineServices.data().musics.remove(112L);
        int downloads = OnlineServices.received("download").size();
        reopen();
        Host.waitFor(() -> !Sets.UPDATE_ON_START.is(), 20000);
        assertEquals(downloads + 1, OnlineServices.received("download").size());
        assertEquals(12, MusicController.INSTANCE.list.size());
    }
}
