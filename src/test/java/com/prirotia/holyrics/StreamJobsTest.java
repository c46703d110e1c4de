package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyrics.activity.LyricsSendStreamActivity;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcData;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Watching what the PC, or another phone, shows. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

    /** Drawer "Streaming", then the choice with this label; starts the screen it asks for (closed by the test). */
    static ActivityController<? extends Activity> openStream(MainActivity activity, String choice) throws Exception {
        // The drawer item opens a list dialog, so the latest alert dialog is the one holding the
        // stream choices.
        Host.openDrawerItem(activity, R.id.nav_streaming);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Every position whose label equals choice is clicked; if none matches, no activity is
        // requested and the intent below is null.
        for (int i = 0; i < items.getCount(); i++) {
            if (choice.equals(items.getItemAtPosition(i))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        // Robolectric only records the start request, so the screen is built here from the
        // intent's class name, as Host.startNext does but without its null check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.idle(300);
        return screen;
    }

    /** What the PC program presents. */
    static void pcShows(String text) {
        // The change is made while holding the PcData's monitor, the same lock the streamDisabled
        // change below takes.
        PcData d = PcStandIn.data();
        synchronized (d) {
            d.show(text);
        }
    }

    @Test
    public void imageStreamShowsThePcsOutputAndFollowsIt() throws Exception {
        MainActivity activity = Host.start();
        pcShows("Amazing grace");
        ActivityController<? extends Activity> screen = openStream(activity, activity.getString(R.string.word_image));
        Activity stream = screen.get();
        ImageView image = stream.findViewById(R.id.imageView);
        Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // the next polls say which picture the phone has; a new text on the PC brings a new one
        long version = PcStandIn.data().screenVersion;
        // Later get_stream polls carry the screen version the phone already holds in their
        // "update" parameter.
        Host.waitFor(() -> String.valueOf(version).equals(PcStandIn.lastReceived("get_stream").get("update")), 5000);
        BitmapDrawable first = (BitmapDrawable) image.getDrawable();
        pcShows("How sweet the sound");
        // This is a reference comparison: only a newly set drawable ends the wait.
        Host.waitFor(() -> image.getDrawable() != first, 5000);

        // the PC turns the stream off
        PcData d = PcStandIn.data();
        synchronized (d) {
            d.streamDisabled = true;
        }
        TextView status = stream.findViewById(R.id.textView);
        // With streaming disabled on the PC side, the status text switches to the
        // disabled-transmission message.
        Host.waitFor(() -> stream.getString(R.string.msg_disabled_transmission).equals(status.getText().toString()), 5000);
        screen.pause().stop().destroy();
    }

    @Test
    public void htmlStreamFillsThePageInEachMode() throws Exception {
        MainActivity activity = Host.start();
        Host.waitFor(() -> AppAccess.minVerRequired(2, 14, 0), 10000);
        pcShows("Amazing grace");
        try (InputStream in = activity.getAssets().open("stream-text-model.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function fillAndUpdate("));
        }
        // Each row holds the dialog label, the getStreaming parameter to check and its value;
        // "HTML 3", for example, must send html_type_index=2.
        String[][] modes = {{"HTML 1", "secondary", "false"}, {"HTML 2", "secondary", "true"}, {"HTML 3", "html_type_index", "2"}};
        for (String[] mode : modes) {
            ActivityController<? extends Activity> screen = openStream(activity, mode[0]);
            WebView web = screen.get().findViewById(R.id.webView);
            // The page is filled by loading a javascript: URL that calls fillAndUpdate, the
            // function the asset check above finds.
            Host.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:fillAndUpdate("), 5000);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"text\":\"Amazing grace\""));
            Map<String, String> request = PcStandIn.lastReceived("getStreaming");
            // The first argument is the failure message, naming the mode that failed.
            assertEquals(mode[0], "html-mode", request.get("type"));
            assertEquals(mode[0], mode[2], request.get(mode[1]));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void htmlStreamFollowsThePcAfterTheScreenComesBack() throws Exception {
        MainActivity activity = Host.start();
        Host.waitFor(() -> AppAccess.minVerRequired(2, 14, 0), 10000);
        pcShows("Amazing grace");
        ActivityController<? extends Activity> screen = openStream(activity, "HTML 1");
        WebView web = screen.get().findViewById(R.id.webView);
        Host.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("Amazing grace"), 5000);
        // screen off and on
        screen.pause().stop();
        // While the screen is stopped, the PC's text changes; after restart the page must show the
        // new text.
        Host.idle(500);
        pcShows("How sweet the sound");
        screen.restart().resume();
        Host.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("How sweet the sound"), 5000);
        screen.pause().stop().destroy();
    }

    @Test
    public void devicesShowsTheParagraphAnotherPhoneTransmits() throws Exception {
        MainActivity activity = Host.start();
        // The songs are first brought over from the PC; the object that step returns is dismissed
        // so it does not cover the screen.
        ScheduleJobsTest.updateFromPc(activity).dismiss();

        // the other phone transmits a song and taps its second paragraph
        Intent intent = new Intent(activity, LyricsSendStreamActivity.class).putExtra("music", MusicController.get(1));
        // The sender screen runs in the same app and stands in for the other phone.
        ActivityController<LyricsSendStreamActivity> sender = Robolectric.buildActivity(LyricsSendStreamActivity.class, intent).setup();
        Host.idle(300);
        ListView paragraphs = sender.get().findViewById(R.id.listView);
        // Position 2 is the paragraph whose text the receiving screen must show, starting "'Twas
        // grace that taught my heart to fear,".
        paragraphs.performItemClick(paragraphs.getChildAt(2), 2, 0);

        ActivityController<? extends Activity> screen = openStream(activity, "Devices");
        TextView content = screen.get().findViewById(R.id.textViewContent);
        Host.waitFor(() -> content.getText().toString().startsWith("'Twas grace that taught my heart to fear,"), 10000);
        screen.pause().stop().destroy();
        // The sender is closed after the receiver so that it keeps transmitting until the check
        // has passed.
        sender.pause().stop().destroy();
    }
}
