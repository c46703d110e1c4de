package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.App;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcData;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs 53-60: the chat with the PC and the other phones. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Starts the app. A new start is a new process on a phone; under Robolectric the chat poll's loop
     * (on a background looper) ends with each test while its started flag stays, the cached
     * application context is the first test's, and earlier tests' chat screens (never destroyed)
     * still listen: all are cleared here.
     */
    private static MainActivity start() throws Exception {
        ReflectionHelpers.<List<?>>getStaticField(AppMessageController.class, "LISTENERS").clear();
        ReflectionHelpers.setStaticField(App.class, "CONTEXT", null);
        ReflectionHelpers.setStaticField(AppMessageController.class, "started", false);
        ReflectionHelpers.setStaticField(AppMessageController.class, "blockRefresh", false);
        return Host.start();
    }

    /** A tap on a dialog button (its click is handled through the main looper). */
    private static void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        Host.idle(100);
    }

    /** Opens the chat from the drawer; on the first visit its settings ask for the user's name. */
    private static AppMessageFragment openChat(MainActivity activity, String name) throws Exception {
        Host.openDrawerItem(activity, R.id.nav_chat);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.editTextName)).setText(name);
        click(settings, DialogInterface.BUTTON_POSITIVE);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppMessageFragment) {
                return (AppMessageFragment) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    /** Another phone's (or the PC's) message, kept by the PC. */
    private static void postOnPc(String name, String message, String extra) {
        PcData d = PcStandIn.data();
        synchronized (d) {
            PcData.Chat c = new PcData.Chat();
            c.datetime = Math.max(System.currentTimeMillis(), d.chat.get(d.chat.size() - 1).datetime + 1);
            c.userId = "phone-" + name;
            c.name = name;
            c.message = message;
            c.extra = extra;
            d.chat.add(c);
        }
    }

    /** The chat row whose text contains text (waits for the poll to bring it). */
    private static TextView row(AppMessageFragment chat, String text) throws Exception {
        ListView list = chat.getView().findViewById(R.id.listViewAppMessage);
        TextView[] found = new TextView[1];
        Host.waitFor(() -> {
            for (int i = list.getAdapter().getCount() - 1; i >= 0 && found[0] == null; i--) {
                TextView tv = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewMessage);
                if (tv.getText().toString().contains(text)) {
                    found[0] = tv;
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    /** A tap on the link of a chat message. */
    private static void tapLink(TextView message) {
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Job 53: messages from the PC appear in the list; a hidden chat notifies, and the notification opens it. */
    @Test
    public void chatReceivesMessagesAndNotifies() throws Exception {
        MainActivity activity = start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        assertNotNull(row(chat, "Welcome to the team chat"));
        Host.openDrawerItem(activity, R.id.nav_musics);
        Host.idle(3000);

        postOnPc("Maria", "Rehearsal at 6", "");
        Host.waitFor(() -> !notifications().isEmpty(), 15000);
        Notification n = notifications().get(0);
        assertEquals("Maria:\nRehearsal at 6", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        Host.idle(300);
        assertTrue(chat.isVisible());
        assertNotNull(row(chat, "Rehearsal at 6"));
        assertEquals("Lucas", PcStandIn.lastReceived("appMessage").get("name"));
    }

    /** Job 54: a ready message plus a mention of a connected user, sent and seen in the chat. */
    @Test
    public void sendTextWithReadyMessageAndMention() throws Exception {
        MainActivity activity = start();
        PcData d = PcStandIn.data();
        synchronized (d) {
            // another phone that keeps polling
            d.users.put("phone-2", "Maria");
            d.usersSeen.put("phone-2", Long.MAX_VALUE / 2);
        }
        AppMessageFragment chat = openChat(activity, "Lucas");
        EditText field = chat.getView().findViewById(R.id.editTextSend);

        // the left icon of the field opens the ready messages; a new one is added, then picked
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.imageButtonReadyMessageAdd).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Please come to the stage");
        click(add, DialogInterface.BUTTON_POSITIVE);
        ListView ready = chooser.findViewById(R.id.listView);
        int last = ready.getAdapter().getCount() - 1;
        assertEquals("Please come to the stage", ready.getAdapter().getItem(last));
        ready.performItemClick(null, last, last);

        // a mention from the connected users
        Host.waitFor(() -> Arrays.asList(AppMessageController.getUsers()).contains("Maria"), 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_connected_users);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        int maria = 0;
        while (!"Maria".equals(users.getListView().getAdapter().getItem(maria))) {
            maria++;
        }
        users.getListView().performItemClick(null, maria, maria);
        assertEquals("Please come to the stage Maria ", field.getText().toString());

        chat.getView().findViewById(R.id.imageButtonChatSend).performClick();
        assertEquals("", field.getText().toString());
        assertNotNull(row(chat, "Please come to the stage Maria"));
    }
}
