package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.prirotia.holyrics.activity.ConnectionSolutionActivity;
import com.prirotia.holyrics.activity.SettingsActivity;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.WebServiceUtils;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcStandIn;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Find the PC, set its address, diagnose the connection, register the phone, the password prompt. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /** The phone's Wi-Fi (the host's part): connected or not. */
    private static void wifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Waits for the next dialog the user sees (not a progress popup) and returns it. */
    private static AlertDialog dialog(Dialog after) throws InterruptedException {
        Host.waitFor(() -> {
            Dialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != after && d != null && d.isShowing() && !(d instanceof ProgressDialog);
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        Host.idle(200);
    }

    /** The text typed into the dialog's input, then OK. */
    private static void type(AlertDialog dialog, String text) throws InterruptedException {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The camera's part: the scanner's result, handed back to the activity that asked for it. */
    private static void scan(Activity activity, String contents) throws InterruptedException {
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        Host.idle(300);
    }

    private static boolean announcementsShown(MainActivity activity) {
        return Host.texts(activity.findViewById(R.id.frame_layout_main)).contains("Youth meeting on Saturday");
    }

    @Test
    public void searchFindsThePcByBroadcastOnceWifiIsOn() throws Exception {
        MainActivity activity = Host.start();
        // "automatic" (a fresh install's setting) and no Wi-Fi: the broadcast finds nothing
        UDPClient.setServerIP(activity, UDPClient.AUTOMATIC);
        wifi(activity, false);
        Host.openDrawerItem(activity, R.id.nav_announcement_list);
        AlertDialog notFound = dialog(null);
        assertTrue(shadowOf(notFound).getMessage().toString().contains(activity.getString(R.string.msg_program_not_found3)));

        // Wi-Fi on, "Search again": the PC answers the broadcast, the screen loads
        wifi(activity, true);
        click(notFound, DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> announcementsShown(activity), 10000);
        assertFalse(PcStandIn.received("#getServerHolyrics").isEmpty());
        assertEquals(Host.ADDRESS, Utils.EnumKeyList.WEBSERVICE_IP.getKey(activity, ""));
    }

    @Test
    public void settingsSetsFoundManualAndAutomaticAddress() throws Exception {
        MainActivity activity = Host.start();
        wifi(activity, true);
        Host.openDrawerItem(activity, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Host.startNext(activity);
        TextView label = settings.findViewById(R.id.textViewServerIP);

        // the server found by broadcast (the list: Automatic, found servers, Manually add)
        label.performClick();
        AlertDialog chooser = dialog(null);
        assertEquals(3, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        Host.idle(200);
        assertTrue(label.getText().toString().contains(Host.ADDRESS) && label.getText().toString().endsWith("(Mac/Linux)"));

        // the PC's address typed by hand, "is the PC Windows?" yes: Windows' port 888 reaches no PC (it serves 3888)
        label.performClick();
        chooser = dialog(chooser);
        shadowOf(chooser).clickOnItem(2);
        AlertDialog input = dialog(chooser);
        type(input, Host.ADDRESS);
        click(dialog(input), DialogInterface.BUTTON_POSITIVE);
        assertTrue(label.getText().toString().contains(Host.ADDRESS) && label.getText().toString().endsWith("(Windows)"));
        assertEquals(888, WebServiceUtils.getPortHolyrics(settings));
        Host.openDrawerItem(activity, R.id.nav_announcement_list);
        AlertDialog notFound = dialog(input);
        assertTrue(shadowOf(notFound).getMessage().toString().contains(activity.getString(R.string.msg_program_not_found3)));
        assertNull(PcStandIn.lastReceived("announcementList"));

        // automatic
        label.performClick();
        chooser = dialog(notFound);
        shadowOf(chooser).clickOnItem(0);
        Host.idle(200);
        assertTrue(label.getText().toString().endsWith(settings.getString(R.string.word_automatic)));
        assertTrue(UDPClient.isServerIPAutomatic(settings));
    }

    @Test
    public void solveScansThePcCodeAndTestsTheConnection() throws Exception {
        MainActivity activity = Host.start();
        UDPClient.setServerIP(activity, UDPClient.AUTOMATIC);
        wifi(activity, false);
        Host.openDrawerItem(activity, R.id.nav_announcement_list);
        click(dialog(null), DialogInterface.BUTTON_NEUTRAL);
        ConnectionSolutionActivity solution = (ConnectionSolutionActivity) Host.startNext(activity);

        // a code whose address has no PC: the web service test fails
        TextView text = solution.findViewById(R.id.textView);
        solution.findViewById(R.id.buttonScanQRCode).performClick();
        scan(solution, "{\"is_win\":false,\"ip_default\":\"10.213.0.7/24\",\"ip_list\":\"10.213.0.7/24\\n\"}");
        Host.waitFor(() -> text.getText().toString().contains("WebService"), 20000);
        String noPc = text.getText().toString();
        assertTrue(noPc, noPc.contains("WebService = " + solution.getString(R.string.word_error)));

        // the PC's code
        solution.findViewById(R.id.buttonScanQRCode).performClick();
        scan(solution, "{\"is_win\":false,\"ip_default\":\"" + Host.ADDRESS + "/24\",\"ip_list\":\"" + Host.ADDRESS + "/24\\n\"}");
        Host.waitFor(() -> !text.getText().toString().equals(noPc), 15000);
        // the web service answers but the broadcast does not (no Wi-Fi): the address is kept by hand
        String s = text.getText().toString();
        assertTrue(s, s.contains("WebService = OK") && s.contains("Broadcast = " + solution.getString(R.string.word_error)));
        assertTrue(PcStandIn.lastReceived("testConnection") != null);
        assertEquals(Host.ADDRESS, UDPClient.getServerIP(solution));
    }

    /** Settings, "Register this device on the computer", the PC's code scanned; then the PC's poll reply gives access. */
    private static SettingsActivity register(MainActivity activity) throws Exception {
        Host.openDrawerItem(activity, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Host.startNext(activity);
        settings.findViewById(R.id.textViewRegisterOnPC).performClick();
        scan(Host.startNext(settings), "{\"security\":\"" + PcStandIn.data().qr_security + "\"}");
        Host.waitFor(() -> settings.getString(R.string.word_done).equals(ShadowToast.getTextOfLatestToast()), 10000);
        Host.waitFor(AppAccess::containsToken, 10000);
        return settings;
    }

    @Test
    public void registeredPhoneIsAskedNoPassword() throws Exception {
        MainActivity activity = Host.start();
        PcStandIn.data().passwords.put("remote_control", "s3cret");
        SettingsActivity settings = register(activity);
        // the PC knows this phone and both sides keep the same key
        assertEquals(AppAccess.getID(settings), PcStandIn.data().devices.get(0).get("id"));
        byte[] pc = PcStandIn.data().registered.get("app_remote_control");
        assertTrue(settings.getSharedPreferences("sharedPreferences", 0).getAll().containsValue(Utils.toHex(pc)));

        // a screen behind the PC's password opens with no prompt: the PC took the phone's access instead
        Host.openDrawerItem(activity, R.id.nav_announcement_list);
        Host.waitFor(() -> announcementsShown(activity), 10000);
        assertEquals("", PcStandIn.lastReceived("announcementList").get("password"));
    }

    @Test
    public void passwordPromptThenNoticeOnceThePcForgetsThePhone() throws Exception {
        MainActivity activity = Host.start();
        PcStandIn.data().passwords.put("remote_control", "s3cret");
        Host.openDrawerItem(activity, R.id.nav_announcement_list);
        AlertDialog prompt = dialog(null);
        assertEquals(activity.getString(R.string.msg_password_to_display_lyrics_by_mobile), shadowOf(prompt).getMessage().toString());

        type(prompt, "s3cret");
        Host.waitFor(() -> announcementsShown(activity), 10000);
        assertEquals("s3cret", PcStandIn.lastReceived("announcementList").get("password"));

        // registered, then forgotten by the PC: the phone, still holding its access, is told it is not authorised
        register(activity);
        PcStandIn.data().devices.clear();
        activity.findViewById(R.id.toggleButtonShow).performClick();
        AlertDialog notice = dialog(prompt);
        assertTrue(shadowOf(notice).getMessage().toString().startsWith(activity.getString(R.string.msg_unauthorized_device)));
    }
}
