/*
 * Drives the app through Robolectric as a user would: each test starts the main activity, pulls
 * the PC's data through the drawer's update dialog, then opens a drawer screen and checks what its
 * views show. updateFromPc and nextDialog chain the update's dialogs and then wait for the dialog
 * that follows, and startUpdatedOn builds on them so the screen tests begin from updated data.
 * find and first walk the view tree depth-first to locate views by type and text, and joined
 * flattens a subtree's texts for substring checks. Dialogs are read as ShadowAlertDialog's latest
 * one, so the order of clicks decides which dialog each step sees.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirotia.host.Host;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

/** The data update from the PC and the screens that show it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /** Drawer "Update", option 0, OK: returns the dialog that ends the update. */
    static AlertDialog updateFromPc(MainActivity activity) throws Exception {
        Host.openDrawerItem(activity, R.id.nav_update);
        // Item 0 is picked on the list dialog the drawer item opened; the short idle lets the
        // confirmation dialog appear before it is read as the latest.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button starts the transfer; confirm is passed on so the wait skips this
        // same dialog while it is still the latest.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextDialog(confirm);
    }

    /** Waits for a dialog other than after and other than a progress popup. */
    static AlertDialog nextDialog(AlertDialog after) throws Exception {
        Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so without the instanceof check the
            // waiting popup would end the wait; the poll gives up after 20 seconds.
            return d != null && d != after && !(d instanceof ProgressDialog) && d.isShowing();
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The app started with the PC's data, on the screen of the given drawer item. */
    static MainActivity startUpdatedOn(int navId) throws Exception {
        MainActivity activity = Host.start();
        // The result dialog is dismissed so it is no longer showing when later steps look for the
        // latest dialog.
        updateFromPc(activity).dismiss();
        Host.openDrawerItem(activity, navId);
        return activity;
    }

    /** The first visible TextView under root whose text holds all the parts. */
    static TextView find(View root, String... parts) {
        // Every part must occur as a substring of the text, in any order; isShown also drops views
        // hidden through an ancestor. For example, parts "20 (" and "7:30" match a header whose
        // text holds both.
        return first(root, TextView.class, t -> t.isShown() && List.of(parts).stream().allMatch(t.getText().toString()::contains));
    }

    /** The first view of the type under root (root included) that passes the test. */
    static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
        // Pre-order, depth-first: root is tested before its children and the first match in child
        // order wins.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        // The instanceof test in the condition ends the loop at once for a plain view; null comes
        // back when nothing under root passes.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = first(((ViewGroup) root).getChildAt(i), type, test);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static String joined(View root) {
        // All texts under root in one string, so a contains check can look across the whole
        // subtree at once.
        return String.join("\n", Host.texts(root));
    }

    @Test
    public void updateFromPcReplacesThePhonesData() throws Exception {
        MainActivity activity = Host.start();
        AlertDialog done = updateFromPc(activity);

        // Success is shown as the dialog's title, not its message.
        assertEquals(activity.getString(R.string.msg_update_success), shadowOf(done).getTitle());
        assertNotNull(PcStandIn.lastReceived("getSharedFiles"));
        Host.idle(300);
        assertNotNull(find(activity.findViewById(R.id.frame_layout_main), "Amazing Grace"));
    }

    @Test
    public void updateAsksForThePcsUpdatePasswordAndRetries() throws Exception {
        MainActivity activity = Host.start();
        PcStandIn.data().passwords.put("update", "choir");
        AlertDialog ask = updateFromPc(activity);
        assertEquals(activity.getString(R.string.msg_password_to_update_files_on_the_mobile), shadowOf(ask).getMessage().toString());

        // The first EditText found in the dialog takes the password; OK then sends the request
        // again.
        first(ask.getWindow().getDecorView(), EditText.class, e -> true).setText("choir");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.msg_update_success), shadowOf(nextDialog(ask)).getTitle());
        // The retried request carries the typed text in its password field.
        assertEquals("choir", PcStandIn.lastReceived("getSharedFiles").get("password"));
    }

    @Test
    public void sendUpdateToPcNeedsAnUpdateThenSendsIt() throws Exception {
        MainActivity activity = Host.start();
        Host.openDrawerItem(activity, R.id.nav_update);
        // Item 2 sends to the PC; before any update it is refused with the incomplete-update
        // message and no confirm step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.idle(100);
        assertEquals(activity.getString(R.string.msg_error_send_update_pc_incomplete_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AlertDialog done = updateFromPc(activity);
        done.dismiss();
        Host.openDrawerItem(activity, R.id.nav_update);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // After an update item 2 sends at once; nextDialog(done) waits past the dismissed success
        // dialog.
        AlertDialog sent = nextDialog(done);
        assertEquals("Update received, 0 song(s) from the app", shadowOf(sent).getMessage().toString());
        // the update the PC gave, back with the PC
        assertTrue(PcStandIn.lastReceived("sendSharedFilesV2").get("update").contains("\"schedule.hly\""));
    }

    @Test
    public void worshipAndEventsShowTheMonthWithSongsRosterAndNotes() throws Exception {
        MainActivity activity = startUpdatedOn(R.id.nav_worship_and_events);
        ExpandableListView list = activity.findViewById(R.id.expandableListViewWorshipAndEvents);
        assertTrue(joined(list).contains("Morning worship"));

        // a tap on the event opens its details
        View group = (View) find(list, "Youth night").getParent();
        // performItemClick needs the row itself and its flat position, so the row holding the
        // title text is clicked, not the TextView.
        list.performItemClick(group, list.getPositionForView(group), 0);
        Host.idle(300);
        TextView info = activity.findViewById(R.id.expandableListViewWorshipAndEventsTextView);
        String text = info.getText().toString();
        assertTrue(text, text.contains("Games and worship for the youth") && text.contains("Amazing Grace")
                && text.contains("It Is Well with My Soul") && text.contains("Anna") && text.contains("Ben")
                && text.contains("Bring the new songbooks"));

        // a song's link opens the song's action dialog
        Spanned spanned = (Spanned) info.getText();
        // The span at the title's first character is the song's link; calling onClick directly
        // replaces a tap on the text.
        int at = text.indexOf("Amazing Grace");
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(info);
        Host.idle(200);
        assertTrue(joined(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Amazing Grace"));
    }

    @Test
    public void rosterShowsMembersPerServiceAndOpensTheEvent() throws Exception {
        MainActivity activity = startUpdatedOn(R.id.nav_schedule);
        // The roster grid is built after the screen opens, so the test waits for its first column.
        Host.waitFor(() -> activity.findViewById(R.id.firstColumn) != null, 5000);
        List<String> names = Host.texts(activity.findViewById(R.id.firstColumn));
        assertEquals(List.of(activity.getString(R.string.word_responsible), "Anna", "Ben", "Carla"), names);

        // the event's column: Anna responsible, Anna and Ben checked, Carla not
        ViewGroup header = activity.findViewById(R.id.scrollViewHeader);
        // The event's header is found by its day and time parts; its index in the header row picks
        // the matching column in scrollLayout, which follows the same order.
        TextView title = find(header, "20 (", "7:30");
        ViewGroup columns = activity.findViewById(R.id.scrollLayout);
        int col = ((ViewGroup) header.getChildAt(0)).indexOfChild((View) title.getParent());
        ViewGroup column = (ViewGroup) columns.getChildAt(col);
        // Cell 0 of a column names the responsible member; cells 1 to 3 follow the member rows,
        // and the background of each cell's first child marks whether that member is scheduled.
        assertEquals("Anna", joined(column.getChildAt(0)));
        View on = ((ViewGroup) column.getChildAt(1)).getChildAt(0);
        assertNotNull(on.getBackground());
        // Two scheduled members share one background, while the unscheduled member's background is
        // a different object.
        assertEquals(on.getBackground(), ((ViewGroup) column.getChildAt(2)).getChildAt(0).getBackground());
        assertFalse(on.getBackground() == ((ViewGroup) column.getChildAt(3)).getChildAt(0).getBackground());

        // a tap on the column's date opens the event
        title.performClick();
        Host.idle(200);
        String popup = joined(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(popup, popup.contains("Youth night") && popup.contains("Bring the new songbooks"));
    }

    @Test
    public void rosterByRoleOnlyScheduledServicesOfTheFilteredMembers() throws Exception {
        MainActivity activity = startUpdatedOn(R.id.nav_schedule);
        // settings: view by role, only services with scheduled members
        shadowOf(activity).clickMenuItem(R.id.menu_schedule_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) settings.findViewById(R.id.radioGroupViewMode)).check(R.id.radioButtonViewModeRole);
        ((RadioGroup) settings.findViewById(R.id.radioGroupWorshipFilter)).check(R.id.radioButtonWorshipOnlySchedule);
        // Role view swaps member rows for role rows, and the worship filter drops services with
        // nobody scheduled, leaving two columns.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        assertEquals(List.of(activity.getString(R.string.word_responsible), "Vocal", "Keys"), Host.texts(activity.findViewById(R.id.firstColumn)));
        // the first Sunday (Carla responsible) and the youth night
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.scrollLayout)).getChildCount());

        // member filter: Ben only (row 0 is "all", then Anna, Ben, Carla)
        shadowOf(activity).clickMenuItem(R.id.menu_schedule_member_filter);
        Host.idle(100);
        // The member filter is an androidx dialog, not an android.app one, so it is read through
        // ShadowDialog and cast.
        androidx.appcompat.app.AlertDialog filter = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = filter.getListView();
        // Clicking rows 1 and 3 clears those two members, so only the middle member is left
        // selected.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        rows.performItemClick(rows.getChildAt(3), 3, 0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        // After filtering only the role and the single service that involve the remaining member
        // stay; the column still lists everyone scheduled in it.
        assertEquals(List.of(activity.getString(R.string.word_responsible), "Keys"), Host.texts(activity.findViewById(R.id.firstColumn)));
        ViewGroup columns = activity.findViewById(R.id.scrollLayout);
        assertEquals(1, columns.getChildCount());
        assertEquals(List.of("Anna", "Ben"), Host.texts(columns));
    }

    @Test
    public void membersDirectoryShowsSkillsAndGroups() throws Exception {
        MainActivity activity = startUpdatedOn(R.id.nav_members);
        ExpandableListView list = activity.findViewById(R.id.expandableListViewMembers);
        assertEquals(List.of("Anna", "Ben", "Carla"), Host.texts(list));

        View anna = find(list, "Anna");
        // A tap on a group row expands it; the child text then shows the member's skills under the
        // voice label.
        list.performItemClick(anna, list.getPositionForView(anna), 0);
        Host.idle(300);
        String child = joined(activity.findViewById(R.id.expandableListViewMemberTextView));
        assertTrue(child, child.contains("Soprano") && child.contains(activity.getString(R.string.word_voice)));
    }
}
