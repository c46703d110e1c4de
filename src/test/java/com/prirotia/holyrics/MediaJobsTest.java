package com.prirotia.holyrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.prirotia.holyrics.activity.Share;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Media. Only files shared to the chat and the list of the phone's photos run: the other media
 * actions are sealed with the media password and never complete.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** A file another app offers (a file Uri: Robolectric's content streams can't close on Java 17 here). */
    private static Uri offered(MainActivity activity, String name, byte[] bytes) throws Exception {
        // Writing into the app's own cache directory keeps the file readable through the returned
        // file Uri; Files.write with no options replaces any earlier file of the same name.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** Another app shares through Share, the user picks "Chat", Android hands the choice to MainActivity. */
    private static void shareToChat(MainActivity activity, Intent send) throws Exception {
        // setup() takes the Share activity through create, start and resume, so its chooser dialog
        // is expected to appear with no further lifecycle calls.
        Share share = Robolectric.buildActivity(Share.class, send).setup().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser must list exactly these two entries in this order, which is why index 0
        // below means Chat.
        assertEquals(Arrays.asList("Chat", activity.getString(R.string.msg_send_file_to_pc)),
                Host.texts(chooser.getListView()));
        shadowOf(chooser).clickOnItem(0);
        // Share's choice is only recorded as a started activity, not delivered, so it is handed to
        // the running MainActivity by calling onNewIntent directly.
        Intent toMain = shadowOf(share).getNextStartedActivity();
        assertTrue(share.isFinishing());
        activity.onNewIntent(toMain);
    }

    @Test
    public void sharedFileGoesToTheChat() throws Exception {
        MainActivity activity = Host.start();
        byte[] bytes = "hello from another app".getBytes();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, offered(activity, "note.txt", bytes));
        shareToChat(activity, send);

        Host.waitFor(() -> !PcStandIn.received("chat_file_server").isEmpty(), 10000);
        assertEquals("note.txt", PcStandIn.lastReceived("chat_file_server").get("file_name"));
        Host.waitFor(() -> activity.getString(R.string.word_sent).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main) instanceof AppMessageFragment);
        assertArrayEquals(bytes, PcStandIn.data().chatFiles.values().iterator().next().bytes);
    }

    @Test
    public void sharedFilesGoToTheChatOneAfterAnother() throws Exception {
        MainActivity activity = Host.start();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(offered(activity, "a.txt", "first".getBytes()),
                offered(activity, "b.txt", "second".getBytes())));
        shareToChat(activity, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        // Waits for the toast rather than the requests, then reads the first two recorded
        // requests, so the uploads must arrive in the Uri list's order, a.txt before b.txt.
        Host.waitFor(() -> activity.getString(R.string.word_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        List<Map<String, String>> got = PcStandIn.received("chat_file_server");
        assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(got.get(0).get("file_name"), got.get(1).get("file_name")));
    }

    @Test
    public void phonePhotosAreListedAndRemoved() throws Exception {
        MainActivity activity = Host.start();
        Host.openDrawerItem(activity, R.id.nav_image);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main).getView();
        ListView list = view.findViewById(R.id.listView);
        // The empty-state label starts visible because no photos have been added yet.
        assertEquals(View.VISIBLE, view.findViewById(R.id.textViewEmpty).getVisibility());

        // the picker (the host's part) returns two photos
        view.findViewById(R.id.imageButtonAddImageFile).performClick();
        // The add button starts a chooser whose wrapped EXTRA_INTENT must be ACTION_OPEN_DOCUMENT;
        // the result is delivered against that same chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // newRawUri holds the first photo and addItem appends the second, so one ClipData carries
        // both items as a multi-select picker returns them.
        ClipData photos = ClipData.newRawUri("", photo(activity, "one.png"));
        photos.addItem(new ClipData.Item(photo(activity, "two.png")));
        Intent picked = new Intent();
        picked.setClipData(photos);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        // (no thumbnail check: ImageCache's loader loop is gone once an earlier test reset the loopers)
        Host.waitFor(() -> list.getChildCount() == 2, 5000);
        assertEquals(View.GONE, view.findViewById(R.id.textViewEmpty).getVisibility());

        // tick the first and remove it
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        // With the first row's checkbox ticked, removal must leave one adapter entry and show the
        // deleted toast.
        view.findViewById(R.id.imageButtonRemoveSelected).performClick();
        Host.idle(300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.msg_image_deleted), ShadowToast.getTextOfLatestToast());
    }

    private static Uri photo(MainActivity activity, String name) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 24 ARGB bitmap compressed to PNG gives real image bytes; PNG is lossless, so the
        // quality value of 100 has no effect.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return offered(activity, name, png.toByteArray());
    }
}
