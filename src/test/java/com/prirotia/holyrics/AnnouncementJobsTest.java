/*
 * Drives MainActivity under Robolectric through the announcement list, quick text and alert,
 * communication panel and custom message screens, then checks what PcStandIn.data() and
 * PcStandIn.lastReceived hold afterwards. Each test starts its own activity with Host.start and
 * reaches a screen through open, which returns the fragment placed in the main frame. Because the
 * exchanges with the PC are not asserted at once, every check on the PC side polls with
 * Host.waitFor for up to ten seconds. Tests both read and change PcStandIn's shared data, and
 * answerPassword serves the password prompt the panel raises when an action needs one.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.activity.CustomMessageActionActivity;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Announcements, the alert, the communication panel and custom messages on the PC. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementJobsTest {

    /**
     * The fragment is looked up right after the drawer call, so it must already be in the main
     * frame when openDrawerItem returns; otherwise the result is null and callers fail on getView.
     */
    private static Fragment open(MainActivity activity, int navId) throws Exception {
        Host.openDrawerItem(activity, navId);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main);
    }

    /** The list comes from the PC; a picked announcement is shown, then closed. */
    @Test
    public void announcementListShowsAndClosesOnPc() throws Exception {
        MainActivity activity = Host.start();
        Fragment f = open(activity, R.id.nav_announcement_list);
        ListView list = f.getView().findViewById(R.id.listViewAnnouncementList);
        // The count of 2 must match the announcements PcStandIn serves, and the toast is read only
        // once the list has filled, so it is the message of this load.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals(activity.getString(R.string.word_updated), ShadowToast.getTextOfLatestToast());

        // Position 1 with id 1 and no row view selects the second announcement, whose text the PC
        // must then show.
        list.performItemClick(null, 1, 1);
        ToggleButton toggle = f.getView().findViewById(R.id.toggleButtonShow);
        toggle.performClick();
        Host.waitFor(() -> PcStandIn.data().announcement.equals("Youth meeting on Saturday"), 10000);
        // The half-second idle gives the show step time to finish before the second click turns it
        // off.
        Host.idle(500);

        toggle.performClick();
        Host.waitFor(() -> PcStandIn.data().announcement.isEmpty(), 10000);
        // Closing both empties the PC's announcement and sends a request whose "close" parameter
        // is the string "true".
        assertEquals("true", PcStandIn.lastReceived("announcement").get("close"));
    }

    /** An announcement removed on the PC meanwhile is reported, and the toggle is undone. */
    @Test
    public void announcementRemovedOnPcIsReported() throws Exception {
        MainActivity activity = Host.start();
        Fragment f = open(activity, R.id.nav_announcement_list);
        ListView list = f.getView().findViewById(R.id.listViewAnnouncementList);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        // The row is removed on the PC side only after the phone has loaded both, so the phone
        // still offers an announcement the PC no longer has.
        synchronized (PcStandIn.data()) {
            PcStandIn.data().announcements.remove(1);
        }
        list.performItemClick(null, 1, 1);
        ToggleButton toggle = f.getView().findViewById(R.id.toggleButtonShow);
        toggle.performClick();
        // The toggle falling back to unchecked marks the failure; the newest dialog must carry the
        // not-found message, and the PC's announcement must still be empty.
        Host.waitFor(() -> !toggle.isChecked(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.msg_announcement_not_found_on_pc)));
        assertEquals("", PcStandIn.data().announcement);
    }

    /** The alert text typed on the phone is shown on the PC; back hides it. */
    @Test
    public void alertShownAndHiddenOnPc() throws Exception {
        MainActivity activity = Host.start();
        // The alert text is seeded before the screen opens, so the field showing it proves the
        // screen loads its text from the PC.
        PcStandIn.data().alertText = "Parking lot full";
        Fragment f = open(activity, R.id.nav_quick_text_and_alerts);
        EditText text = f.getView().findViewById(R.id.editTextAlert);
        Host.waitFor(() -> text.getText().toString().equals("Parking lot full"), 10000);

        text.setText("Car ABC-123 lights on");
        ToggleButton toggle = f.getView().findViewById(R.id.toggleButtonAlert);
        toggle.performClick();
        Host.waitFor(() -> PcStandIn.data().alertShow, 10000);
        assertEquals("Car ABC-123 lights on", PcStandIn.data().alertText);
        Host.idle(500);

        // Leaving the screen with back must hide the alert on the PC.
        activity.onBackPressed();
        Host.waitFor(() -> !PcStandIn.data().alertShow, 10000);
    }

    /** The communication panel: the help once, the panel text shown on the PC ahead, and the alert. */
    @Test
    public void communicationPanelShowsTextAndAlertOnPc() throws Exception {
        MainActivity activity = Host.start();
        Fragment f = open(activity, R.id.nav_communication);
        // Opening the panel raises the help dialog first; it is dismissed before waiting for the
        // panel's getCommunicationPanel request.
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(help);
        assertTrue(Host.texts(help.getWindow().getDecorView()).contains(activity.getString(R.string.msg_help_communication_panel)));
        help.dismiss();
        Host.waitFor(() -> PcStandIn.lastReceived("getCommunicationPanel") != null, 10000);

        ((EditText) f.getView().findViewById(R.id.editTextText)).setText("Sermon: Grace");
        // Display ahead is ticked before the text toggle so the PC receives it true together with
        // the text.
        f.getView().findViewById(R.id.checkBoxDisplayAhead).performClick();
        f.getView().findViewById(R.id.toggleButtonTextShow).performClick();
        Host.waitFor(() -> PcStandIn.data().presentationShow, 10000);
        assertEquals("Sermon: Grace", PcStandIn.data().presentationText);
        assertTrue(PcStandIn.data().presentationDisplayAhead);

        ((EditText) f.getView().findViewById(R.id.editTextAlert)).setText("Line one\nline two");
        // The alert's line break arrives as one space: "Line one\nline two" gives "Line one line
        // two".
        f.getView().findViewById(R.id.toggleButtonAlert).performClick();
        Host.waitFor(() -> PcStandIn.data().alertShow, 10000);
        assertEquals("Line one line two", PcStandIn.data().alertText);
    }

    /** Asked for the PC's password on an action, the panel sends that action again once it is typed. */
    @Test
    public void communicationPanelActionsAreSentAgainAfterThePassword() throws Exception {
        MainActivity activity = Host.start();
        Fragment f = open(activity, R.id.nav_communication);
        ShadowDialog.getLatestDialog().dismiss();
        Host.waitFor(() -> PcStandIn.lastReceived("getCommunicationPanel") != null, 10000);

        // Setting a password for remote_control makes the PC ask for it; the alert still reaching
        // the PC after answerPassword shows the panel sent the action again.
        PcStandIn.data().passwords.put("remote_control", "s3cret");
        ((EditText) f.getView().findViewById(R.id.editTextAlert)).setText("Car ABC-123 lights on");
        f.getView().findViewById(R.id.toggleButtonAlert).performClick();
        answerPassword("s3cret");
        Host.waitFor(() -> PcStandIn.data().alertShow, 10000);
        assertEquals("Car ABC-123 lights on", PcStandIn.data().alertText);

        // A new password for the second action forces a fresh prompt, which must be answered with
        // that new value.
        PcStandIn.data().passwords.put("remote_control", "amen");
        ((EditText) f.getView().findViewById(R.id.editTextText)).setText("Sermon: Grace");
        f.getView().findViewById(R.id.toggleButtonTextShow).performClick();
        answerPassword("amen");
        Host.waitFor(() -> PcStandIn.data().presentationShow, 10000);
        assertEquals("Sermon: Grace", PcStandIn.data().presentationText);
    }

    /**
     * Waits until the newest AlertDialog is showing with an EditText as its view, so an older
     * dialog is never answered, then types the password and presses the positive button.
     */
    private static void answerPassword(String password) throws Exception {
        Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getView() instanceof EditText;
        }, 10000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A custom message with its parameter (picked from the suggestions) and a note. */
    @Test
    public void customMessageSentWithParameters() throws Exception {
        MainActivity activity = Host.start();
        Fragment f = open(activity, R.id.nav_custom_message);
        ListView list = f.getView().findViewById(R.id.listViewCustomMessage);
        // Row 1's action button opens CustomMessageActionActivity, which Host.startNext returns.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonAction).performClick();
        CustomMessageActionActivity action = (CustomMessageActionActivity) Host.startNext(activity);

        // Item 1 of the suggestions chooser fills the parameter; the message the PC receives must
        // be the text built with it.
        action.findViewById(R.id.imageViewSuggestions).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1);
        // the note is the last field
        ViewGroup fields = (ViewGroup) ((ViewGroup) action.findViewById(R.id.scrollView)).getChildAt(0);
        ((EditText) fields.getChildAt(fields.getChildCount() - 1).findViewById(R.id.editText)).setText("thanks");
        // Sending finishes the activity, shows the sent toast, and passes the typed note as the
        // "obs" parameter.
        action.findViewById(R.id.buttonSend).performClick();
        Host.waitFor(action::isFinishing, 10000);
        assertEquals(activity.getString(R.string.word_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Please come to the Kids room", PcStandIn.data().customMessage);
        assertEquals("thanks", PcStandIn.lastReceived("customMessageAction").get("obs"));
    }
}
