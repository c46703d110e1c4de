/*
 * Exercises the chat screen, AppMessageFragment, against the PC side held by PcStandIn. It covers
 * polled messages and notifications, and sending text, songs, verses, files and voice recordings.
 * It also covers opening received attachments. Each test starts the app with Host.start and opens
 * the chat with openChat, which fills in the name asked for on the first visit. postOnPc puts
 * other users' messages straight into PcData.chat, and row finds them by polling, because the chat
 * learns of them only from the PC. Requests the app sent are read back from PcStandIn, and answers
 * from pickers and the scanner are fed in with receiveResult.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.text.style.ImageSpan;
import com.journeyapps.barcodescanner.CaptureActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.util.Base64;
import javax.imageio.ImageIO;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.enums.MediaPlayerStatus;
import com.prirotia.holyrics.model.pojo.ImageGetterChat;
import com.prirotia.holyrics.modelinterface.ViewHolderAppMessage;
import com.prirotia.holyrics.util.AppMessageUtils;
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
import java.util.Map;

/** The chat with the PC and the other phones. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /** A tap on a dialog button (its click is handled through the main looper). */
    private static void click(AlertDialog dialog, int which) throws Exception {
        // The 100 ms idle runs that handling before the caller looks at what it changed.
        dialog.getButton(which).performClick();
        Host.idle(100);
    }

    /** Opens the chat from the drawer; on the first visit its settings ask for the user's name. */
    private static AppMessageFragment openChat(MainActivity activity, String name) throws Exception {
        Host.openDrawerItem(activity, R.id.nav_chat);
        // On the first visit the latest dialog is the name prompt, and its positive button saves
        // the name.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.editTextName)).setText(name);
        click(settings, DialogInterface.BUTTON_POSITIVE);
        // If no AppMessageFragment is among the support fragments, an AssertionError is thrown
        // rather than null returned.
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
            // The timestamp is kept strictly after the last stored message, so two posts in the
            // same millisecond still come in order. This needs PcData.chat to hold at least one
            // message.
            c.datetime = Math.max(System.currentTimeMillis(), d.chat.get(d.chat.size() - 1).datetime + 1);
            // userId is built from the name, so every post from one name shares a user.
            c.userId = "phone-" + name;
            c.name = name;
            c.message = message;
            c.extra = extra;
            d.chat.add(c);
        }
    }

    /** The chat row whose text contains text (waits for the poll to bring it). */
    private static ViewHolderAppMessage row(AppMessageFragment chat, String text) throws Exception {
        ListView list = chat.getView().findViewById(R.id.listViewAppMessage);
        ViewHolderAppMessage[] found = new ViewHolderAppMessage[1];
        Host.waitFor(() -> {
            // Searches from the newest row backwards and stops at the first match, so the latest
            // message containing text wins.
            for (int i = list.getAdapter().getCount() - 1; i >= 0 && found[0] == null; i--) {
                // Each row view is built from the adapter, and its ViewHolderAppMessage is read
                // from the view's tag.
                ViewHolderAppMessage row = (ViewHolderAppMessage) list.getAdapter().getView(i, null, list).getTag();
                if (row.textViewMessage.getText().toString().contains(text)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    /** A tap on the link of a chat message (links ignore taps within 500 ms of the last one). */
    private static void tapLink(TextView message) throws Exception {
        // Idling 600 ms puts this tap outside the window of any earlier tap.
        Host.idle(600);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
    }

    private static List<Notification> notifications() {
        // Returns every notification currently posted through the app's NotificationManager, as
        // Robolectric's shadow records them.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Messages from the PC appear in the list; a hidden chat notifies, and the notification opens it. */
    @Test
    public void chatReceivesMessagesAndNotifies() throws Exception {
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        assertNotNull(row(chat, "Welcome to the team chat"));
        // Switching to the songs screen hides the chat, and the 3000 ms idle lets that settle. A
        // new message then notifies instead of only being listed.
        Host.openDrawerItem(activity, R.id.nav_musics);
        Host.idle(3000);

        postOnPc("Maria", "Rehearsal at 6", "");
        Host.waitFor(() -> !notifications().isEmpty(), 15000);
        Notification n = notifications().get(0);
        // The notification text is the name, a colon, a newline and the message.
        assertEquals("Maria:\nRehearsal at 6", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent of the notification's PendingIntent goes to onNewIntent, as a tap would
        // deliver it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        Host.idle(300);
        assertTrue(chat.isVisible());
        assertNotNull(row(chat, "Rehearsal at 6"));
        // The PC's last appMessage request carries the name typed in openChat.
        assertEquals("Lucas", PcStandIn.lastReceived("appMessage").get("name"));
    }

    /** A ready message plus a mention of a connected user, sent and seen in the chat. */
    @Test
    public void sendTextWithReadyMessageAndMention() throws Exception {
        MainActivity activity = Host.start();
        PcData d = PcStandIn.data();
        synchronized (d) {
            // another phone that keeps polling
            d.users.put("phone-2", "Maria");
            // A last-seen time far ahead keeps phone-2 counted as connected for the whole test.
            d.usersSeen.put("phone-2", Long.MAX_VALUE / 2);
        }
        AppMessageFragment chat = openChat(activity, "Lucas");
        EditText field = chat.getView().findViewById(R.id.editTextSend);

        // the left icon of the field opens the ready messages; a new one is added, then picked
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The touch was a single ACTION_UP at x=1, y=1, and the dialog it opened is the
        // ready-message chooser.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.imageButtonReadyMessageAdd).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Please come to the stage");
        click(add, DialogInterface.BUTTON_POSITIVE);
        ListView ready = chooser.findViewById(R.id.listView);
        // The new ready message is added last, and picking it puts its text in the send field.
        int last = ready.getAdapter().getCount() - 1;
        assertEquals("Please come to the stage", ready.getAdapter().getItem(last));
        ready.performItemClick(null, last, last);

        // a mention from the connected users
        Host.waitFor(() -> Arrays.asList(AppMessageController.getUsers()).contains("Maria"), 10000);
        // The menu is opened only once a poll has listed Maria among the users.
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_connected_users);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        int maria = 0;
        // Walks the list until it finds Maria. The wait above ensures Maria is there.
        while (!"Maria".equals(users.getListView().getAdapter().getItem(maria))) {
            maria++;
        }
        users.getListView().performItemClick(null, maria, maria);
        // The mention is added after the ready text, with a space before it and a trailing space.
        assertEquals("Please come to the stage Maria ", field.getText().toString());

        chat.getView().findViewById(R.id.imageButtonChatSend).performClick();
        // Sending empties the field at once, before the message shows in the list.
        assertEquals("", field.getText().toString());
        assertNotNull(row(chat, "Please come to the stage Maria"));
    }

    /** Reading and sending without the PC: the status line says so; a text that fails twice is offered again, and goes once the PC is back. */
    @Test
    public void chatWithoutPcShowsStatusAndOffersResend() throws Exception {
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        TextView status = chat.getView().findViewById(R.id.textViewStatus);
        // The status line is GONE while the PC answers. Once PcStandIn is stopped, it must show
        // the not-found message within 20000 ms.
        Host.waitFor(() -> status.getVisibility() == View.GONE, 10000);
        AlertDialog[] retry = new AlertDialog[1];
        // The finally block restarts the PC at Host.ADDRESS even if a check fails, so later steps
        // are not left without it.
        PcStandIn.stop();
        try {
            Host.waitFor(() -> status.getVisibility() == View.VISIBLE, 20000);
            assertEquals(activity.getString(R.string.msg_holyrics_not_found___), status.getText().toString());
            ((EditText) chat.getView().findViewById(R.id.editTextSend)).setText("Is the PC on?");
            chat.getView().findViewById(R.id.imageButtonChatSend).performClick();
            // The send error dialog is recognised by its text appearing anywhere in its decor
            // view.
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.msg_error_sending_message)), 10000);
            retry[0] = (AlertDialog) ShadowDialog.getLatestDialog();
        } finally {
            PcStandIn.start(Host.ADDRESS);
        }
        // The retry is confirmed only after the PC is back. The resent text then reaches it, and
        // the status line hides again.
        click(retry[0], DialogInterface.BUTTON_POSITIVE);
        assertNotNull(row(chat, "Is the PC on?"));
        Host.waitFor(() -> status.getVisibility() == View.GONE, 10000);
    }

    /** A song of the phone, picked in the song chooser, sent as a song message. */
    @Test
    public void sendSongThroughChat() throws Exception {
        MainActivity activity = Host.start();
        // One song, id 77, is stored on the phone, so the song chooser has exactly one group.
        MusicController.add(activity, new Music(77L, "John Newton", "Amazing Grace", "Amazing grace! How sweet the sound",
                "", "", "", "", 0L, "", "", "", "John Newton", null, false, 0L));
        AppMessageFragment chat = openChat(activity, "Lucas");
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_send_music);
        // peek leaves the request queued for startNext and keeps its intent for receiveResult
        // below.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        Activity chooser = Host.startNext(activity);
        ExpandableListView songs = chooser.findViewById(R.id.expandableListViewMusicChooser);
        Host.waitFor(() -> songs.getExpandableListAdapter() != null && songs.getExpandableListAdapter().getGroupCount() == 1, 10000);
        // The group's select button finishes the chooser with that song as its result.
        songs.getExpandableListAdapter().getGroupView(0, false, null, songs).findViewById(R.id.buttonSelectMusicChooser).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        TextView message = row(chat, "Amazing Grace (John Newton)").textViewMessage;
        // The song message carries exactly one link, and the extra sent to the PC starts with
        // music=.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class).length);
        assertTrue(sent("Amazing Grace (John Newton)").get("extra").startsWith("music="));
    }

    /** A verse picked in the Bible chooser (book, chapter, verse) sent as a verse message. */
    @Test
    public void sendVerseThroughChat() throws Exception {
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_send_verse);
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        Activity chooser = Host.startNext(activity);
        // Book position 0, chapter position 0 and verse position 2 are picked, and the extra then
        // reads verse=01001003.
        pick(chooser.findViewById(R.id.listViewBookChooser), 0);
        GridView chapters = chooser.findViewById(R.id.gridViewChapterChooser);
        Host.waitFor(() -> chapters.getAdapter().getCount() > 0, 10000);
        pick(chapters, 0);
        GridView verses = chooser.findViewById(R.id.gridViewVerseChooser);
        Host.waitFor(() -> verses.getAdapter().getCount() >= 3, 10000);
        pick(verses, 2);
        Host.waitFor(chooser::isFinishing, 10000);
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // sent(null) takes the last send request whatever its text, and its message is then looked
        // up in the list.
        Map<String, String> verse = sent(null);
        assertEquals("verse=01001003", verse.get("extra"));
        assertNotNull(row(chat, verse.get("message")));
        // Sending a verse in the chat must not move the PC's Bible, so no goTo request may be
        // recorded.
        assertTrue(PcStandIn.received("goTo").isEmpty());
    }

    /** The chat settings keep the name and the notification switch; switched off, only a mention notifies. */
    @Test
    public void chatSettingsNameAndMentionOnlyNotifications() throws Exception {
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The settings dialog reopens with the saved name and with the notification switch on.
        assertEquals("Lucas", ((EditText) settings.findViewById(R.id.editTextName)).getText().toString());
        Switch notify = settings.findViewById(R.id.switchNotification);
        assertTrue(notify.isChecked());
        notify.setChecked(false);
        click(settings, DialogInterface.BUTTON_POSITIVE);
        // Saving sends an appMessage request that carries the name.
        Host.waitFor(() -> PcStandIn.received("appMessage").stream().anyMatch(m -> "Lucas".equals(m.get("name"))), 10000);

        Host.openDrawerItem(activity, R.id.nav_musics);
        Host.idle(3000);
        postOnPc("Maria", "Chairs are ready", "");
        assertNotNull(row(chat, "Chairs are ready"));
        // With the switch off and the chat hidden, a plain message is listed but posts no
        // notification.
        assertTrue(notifications().isEmpty());
        postOnPc("Maria", "lucas, the keys please", "");
        // This message notifies because it mentions lucas, even in lower case while the name is
        // Lucas.
        Host.waitFor(() -> !notifications().isEmpty(), 15000);
        assertEquals("Maria:\nlucas, the keys please", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The PC asks for the QR registration; after it a picked file is sent (a blocked type is refused). */
    @Test
    public void sendFileAfterQrRegistration() throws Exception {
        MainActivity activity = Host.start();
        // With registration required, the send-file menu first asks for the QR registration.
        PcStandIn.data().registrationRequired = true;
        AppMessageFragment chat = openChat(activity, "Lucas");
        // Two appMessage requests must be recorded before the menu is used.
        Host.waitFor(() -> PcStandIn.received("appMessage").size() >= 2, 10000);
        Host.idle(300);

        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_send_file);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 10000);
        // This prompt is an androidx AlertDialog, unlike the platform dialogs elsewhere, so it is
        // waited for and cast by that type.
        androidx.appcompat.app.AlertDialog register = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // The positive button starts an activity, and that activity in turn asks for the zxing
        // CaptureActivity for a result.
        Activity result = Host.startNext(activity);
        ShadowActivity.IntentForResult scan = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // the camera's part: zxing reads the QR code the PC shows
        Intent qr = new Intent().putExtra("SCAN_RESULT", "{\"security\":\"" + PcStandIn.data().qr_security + "\"}");
        shadowOf(result).receiveResult(scan.intent, Activity.RESULT_OK, qr);
        Host.waitFor(() -> activity.getString(R.string.word_done).equals(ShadowToast.getTextOfLatestToast()), 10000);

        // The exe file is refused with a toast naming its extension in brackets. Only the txt file
        // is sent, so chatFiles ends with one entry holding its bytes.
        pickFile(activity, file(activity, "setup.exe", "MZ"));
        Host.waitFor(() -> (activity.getString(R.string.msg_file_not_allowed) + " [exe]").equals(ShadowToast.getTextOfLatestToast()), 10000);
        pickFile(activity, file(activity, "setlist.txt", "1. Amazing Grace"));
        Host.waitFor(() -> activity.getString(R.string.word_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNotNull(row(chat, "setlist.txt"));
        assertEquals(1, PcStandIn.data().chatFiles.size());
        assertEquals("1. Amazing Grace", new String(PcStandIn.data().chatFiles.values().iterator().next().bytes));
    }

    /** A file from a provider whose stream reports less than the whole file as available is sent whole. */
    @Test
    public void sendFileWhoseStreamReportsLessAvailable() throws Exception {
        MainActivity activity = Host.start();
        openChat(activity, "Lucas");
        Host.waitFor(() -> PcStandIn.received("appMessage").size() >= 2, 10000);
        Uri uri = Uri.parse("content://com.example.files/setlist.txt");
        // a provider's pipe: nothing can be read yet without blocking
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new FilterInputStream(
                new ByteArrayInputStream("1. Amazing Grace\n2. Holy, Holy, Holy".getBytes())) {
            @Override
            public int available() {
                return 0;
            }
        });
        // The content uri comes back as the picker's result.
        pickFile(activity, uri);
        Host.waitFor(() -> activity.getString(R.string.word_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("1. Amazing Grace\n2. Holy, Holy, Holy", new String(PcStandIn.data().chatFiles.values().iterator().next().bytes));
    }

    /** Hold the mic; the recorder (the device's part) fills its file; release: a voice message that plays in the list. */
    @Test
    public void sendVoiceMessage() throws Exception {
        // RECORD_AUDIO is granted before start, so holding the mic records instead of asking for
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        View mic = chat.getView().findViewById(R.id.imageButtonChatSend);
        // Before any text is typed, the send button carries the tag audio-rec and works as the
        // mic.
        assertEquals("audio-rec", mic.getTag());
        // ACTION_DOWN at x=300, y=10 starts the recording and sets the fragment's audioRecordFile,
        // which is read by reflection below.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        // the device's part: the microphone fills the recorder's file, its decoder reads the length
        File audio = ReflectionHelpers.getField(chat, "audioRecordFile");
        // The file gets 3000 zero bytes, and both the metadata retriever and the media player get
        // a 2400 ms duration for it.
        Files.write(audio.toPath(), new byte[3000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(audio)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2400");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // ACTION_UP at the same point releases the mic and sends the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));

        Host.waitFor(() -> activity.getString(R.string.word_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The voice row is found by the recording file's name. Its audio controls must be visible,
        // and its player must reach DONE before play starts it.
        ViewHolderAppMessage voice = row(chat, audio.getName());
        assertEquals(View.VISIBLE, voice.linearLayoutAudioSettings.getVisibility());
        Host.waitFor(() -> voice.getMediaPlayerInfo().getStatus() == MediaPlayerStatus.DONE, 10000);
        voice.play.performClick();
        assertTrue(voice.getMediaPlayerInfo().getPlayer().isPlaying());
    }

    /** The attachments of received messages: a song, a verse, a file and an image. */
    @Test
    public void openReceivedAttachments() throws Exception {
        MainActivity activity = Host.start();
        PcData d = PcStandIn.data();
        synchronized (d) {
            // Two files are stored on the PC under ids 901 and 902: a text file and a 40x30 PNG
            // made with ImageIO.
            d.chatFiles.put("901", chatFile("setlist.txt", "1. Amazing Grace".getBytes()));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            d.chatFiles.put("902", chatFile("stage.png", png.toByteArray()));
        }
        String song = new Music(2L, "Reginald Heber", "Holy, Holy, Holy", "Holy, holy, holy! Lord God Almighty!",
                "", "", "", "", 0L, "", "", "", "Reginald Heber", null, false, 0L).toMusicJson().toJson();
        // The song travels as music= followed by the Base64 of its UTF-8 JSON.
        postOnPc("Maria", "Holy, Holy, Holy", "music=" + Base64.getEncoder().encodeToString(song.getBytes("UTF-8")));
        postOnPc("Maria", "Psalm", "verse=19023001");
        postOnPc("Maria", "setlist.txt", "file=901");
        postOnPc("Maria", "stage.png", "file=902");
        // The chat opens after all four posts, so the polls bring them in.
        AppMessageFragment chat = openChat(activity, "Lucas");

        // a song opens the song's action dialog
        tapLink(row(chat, "Holy, Holy, Holy (Reginald Heber)").textViewMessage);
        Dialog songDialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) songDialog.findViewById(R.id.textViewMessage)).getText().toString().contains("Holy, Holy, Holy"));
        songDialog.dismiss();

        // a file is downloaded and handed to a viewer
        tapLink(row(chat, "setlist.txt").textViewMessage);
        Intent[] view = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so started intents that are not
        // ACTION_VIEW are used up by later polls.
        Host.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), 10000);
        assertEquals("text/plain", view[0].getType());
        // The download is cached under the name id, space, dash, space, file name.
        assertEquals("1. Amazing Grace", new String(Files.readAllBytes(new File(AppMessageUtils.getChatFilePathCache(activity), "901 - setlist.txt").toPath())));

        // an image is shown inline as a thumbnail
        Host.waitFor(() -> {
            // row throws when its own wait runs out, and catching that keeps this outer wait
            // polling.
            try {
                TextView image = row(chat, "stage.png").textViewMessage;
                ImageSpan[] spans = ((Spanned) image.getText()).getSpans(0, image.length(), ImageSpan.class);
                // Exactly one ImageSpan must be present, and it must no longer hold a
                // ColorDrawable.
                return spans.length == 1 && !(spans[0].getDrawable() instanceof ColorDrawable);
            } catch (Exception ex) {
                return false;
            }
        }, 15000);

        // a verse is shown on the PC and the Bible screen opens
        tapLink(row(chat, "23:1").textViewMessage);
        // Tapping the verse link sends goTo and switches the title to the Bible screen. The PC's
        // current verse becomes 19023001.
        Host.waitFor(() -> PcStandIn.lastReceived("goTo") != null, 10000);
        Host.waitFor(() -> activity.getString(R.string.word_bible).equals(activity.getSupportActionBar().getTitle()), 10000);
        assertEquals("19023001", PcStandIn.data().bible.current);
    }

    /** An attachment the PC fails to deliver, closing the connection before its header: the user is told. */
    @Test
    public void attachmentWhoseConnectionDropsIsReported() throws Exception {
        MainActivity activity = Host.start();
        synchronized (PcStandIn.data()) {
            // a file the PC can't read: it closes the connection without an answer
            PcStandIn.data().chatFiles.put("903", chatFile("notes.txt", null));
        }
        // The read-error toast is the only result checked for this attachment.
        postOnPc("Maria", "notes.txt", "file=903");
        AppMessageFragment chat = openChat(activity, "Lucas");
        tapLink(row(chat, "notes.txt").textViewMessage);
        Host.waitFor(() -> activity.getString(R.string.msg_error_reading_file).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The chat's view made again (detached and attached by the system) is refreshed by one poll, not two. */
    @Test
    public void chatViewMadeAgainKeepsOnePoll() throws Exception {
        MainActivity activity = Host.start();
        AppMessageFragment chat = openChat(activity, "Lucas");
        // commitNow detaches and attaches right away, so the fragment's view is rebuilt before the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().detach(chat).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(chat).commitNow();
        // Idling first lets refreshes from the rebuild finish before the observer starts counting.
        Host.idle(1500);
        int[] changes = {0};
        ((ListView) chat.getView().findViewById(R.id.listViewAppMessage)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // a new chat image arrived: each poll redraws the list once
        ReflectionHelpers.setStaticField(ImageGetterChat.class, "LAST_UPDATE", System.currentTimeMillis());
        Host.idle(2500);
        assertEquals(1, changes[0]);
    }

    /** A received song whose title has angle brackets shows the whole title. */
    @Test
    public void receivedSongTitleKeepsAngleBrackets() throws Exception {
        MainActivity activity = Host.start();
        // The song JSON holds only id, title and artist. The row must read title, then artist in
        // parentheses, with the angle brackets kept as text.
        String song = "{\"id\":900,\"title\":\"Hymn <Live>\",\"artist\":\"Reginald Heber\"}";
        postOnPc("Maria", "Hymn <Live>", "music=" + Base64.getEncoder().encodeToString(song.getBytes("UTF-8")));
        AppMessageFragment chat = openChat(activity, "Lucas");
        assertEquals("Hymn <Live> (Reginald Heber)", row(chat, "Hymn").textViewMessage.getText().toString());
    }

    /**
     * Builds a chat file as PcData stores it. Null bytes are allowed and stand for a file the PC
     * cannot read.
     */
    private static PcData.ChatFile chatFile(String name, byte[] bytes) {
        PcData.ChatFile f = new PcData.ChatFile();
        f.name = name;
        f.bytes = bytes;
        return f;
    }

    private static File file(Context context, String name, String text) throws Exception {
        // Writes the text as UTF-8 into the app's cache dir and replaces any file of the same
        // name.
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** The send-file menu, then the file picker (the host's part) returns the file. */
    private static void pickFile(MainActivity activity, File file) throws Exception {
        pickFile(activity, Uri.fromFile(file));
    }

    /** The send-file menu, then the file picker (the host's part) returns the uri. */
    private static void pickFile(MainActivity activity, Uri uri) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_chat_action_send_file);
        // The picker is recognised as an ACTION_CHOOSER intent started for result. Taking it with
        // getNextStartedActivityForResult means a later pick waits for a new one.
        Host.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && Intent.ACTION_CHOOSER.equals(next.intent.getAction());
        }, 10000);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The last text message the PC received from this phone (with message, when given). */
    private static Map<String, String> sent(String message) throws Exception {
        // Generic arrays cannot be created directly, so a raw Map array holds the match.
        Map<String, String>[] found = new Map[1];
        Host.waitFor(() -> {
            // Scans every recorded appMessage and keeps the last send whose message matches, or
            // the last send of any text when message is null.
            for (Map<String, String> m : PcStandIn.received("appMessage")) {
                if (m.get("type").equals("send") && (message == null || message.equals(m.get("message")))) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** A tap on an item of a list or grid. */
    private static void pick(AbsListView list, int position) throws Exception {
        // Position doubles as the id, and the 300 ms idle lets the pick's follow-up run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle(300);
    }
}
