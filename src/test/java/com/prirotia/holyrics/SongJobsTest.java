package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.prirotia.holyrics.activity.LyricsFullScreenActivity;
import com.prirotia.holyrics.activity.LyricsRemoteControlActivity;
import com.prirotia.holyrics.model.enums.EnumSongTimeSig;
import com.prirotia.holyrics.modelinterface.SpinnerLastXDays;
import com.prirotia.holyrics.util.LastPresentationCache;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcData;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The songs: browse, present, full screen, transmit, create, edit, extras, streaming, PC library, played. */
@RunWith(RobolectricTestRunner.class)
public class SongJobsTest {

    /** Start, then the drawer's "update from PC" as a user does, so the phone holds the PC's songs. */
    private static MainActivity startWithSongs() throws Exception {
        MainActivity activity = Host.start();
        Host.openDrawerItem(activity, R.id.nav_update);
        shadowOf(latestAlert()).clickOnItem(0);
        Host.idle(100);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String success = activity.getString(R.string.msg_update_success);
        // Polls up to 20 seconds for a dialog titled with the success text; the null check covers
        // the time when only the progress popup is showing.
        Host.waitFor(() -> latestAlert() != null && success.equals(shadowOf(latestAlert()).getTitle().toString()), 20000);
        // OK closes the success dialog, and the idle lets the songs list reload with the new data.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        return activity;
    }

    /** The latest shown dialog that is an AlertDialog but not a waiting popup. */
    private static AlertDialog latestAlert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back; dismissed dialogs stay in the shown list, hence
        // the isShowing check, and ProgressDialog is skipped because it is an AlertDialog
        // subclass.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Host.startNext, past the start-up's permission request (the system's part). */
    private static Activity next(Activity from) throws Exception {
        // Intents without a component, such as the permission request at start-up, are dropped
        // until an explicit activity intent heads the queue or none is left.
        while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return Host.startNext(from);
    }

    private static ExpandableListView songList(MainActivity activity) {
        return screen(activity).findViewById(R.id.expandableListViewMusic);
    }

    /** The view of the screen shown (the songs screens share their layout's ids). */
    private static View screen(MainActivity activity) {
        // The first visible fragment with a view; the songs screens share view ids, so a plain
        // findViewById on the activity could hit a hidden screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no screen");
    }

    /** The titles the songs list shows. */
    private static List<String> titles(ExpandableListView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Each group row is built through the adapter rather than read from the list, so rows
            // not laid out still count; the row's first text, trimmed, is the title.
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            titles.add(Host.texts(row).get(0).trim());
        }
        return titles;
    }

    private static void search(MainActivity activity, String text) throws Exception {
        ((EditText) screen(activity).findViewById(R.id.fragmentMusicEditTextSearch)).setText(text);
        // The button runs the search on the text just set; the idle gives the list time to
        // refilter.
        screen(activity).findViewById(R.id.fragmentMusicImageButtonSearch).performClick();
        Host.idle(500);
    }

    @Test
    public void browseAndSearchSongs() throws Exception {
        MainActivity activity = startWithSongs();
        ExpandableListView list = songList(activity);
        assertEquals(List.of("Amazing Grace", "Holy, Holy, Holy", "It Is Well with My Soul"), titles(list));

        // a phrase across a line break of the lyrics
        search(activity, "my way when sorrows");
        assertEquals(List.of("It Is Well with My Soul"), titles(list));
        // without the lyrics field nothing matches
        ((CheckBox) activity.findViewById(R.id.fragmentMusicCheckBoxLyrics)).performClick();
        Host.idle(500);
        // Unchecking the lyrics box reruns the phrase on the remaining fields, where it matches no
        // song, so the no-lyrics text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoLyricsFound).getVisibility());
        // title search
        search(activity, "holy");
        assertEquals(List.of("Holy, Holy, Holy"), titles(list));
        // an advanced filter on the title, whose commas count as spaces
        search(activity, "%title:holy holy && %artist:heber");
        assertEquals(List.of("Holy, Holy, Holy"), titles(list));
        // Clearing the filter brings back all three songs.
        activity.findViewById(R.id.buttonClearFilter).performClick();
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // the PC's group "Sunday"
        activity.findViewById(R.id.textViewFilterGroup).performClick();
        // Item 1 of the group chooser selects the PC's group, which holds two of the three songs.
        shadowOf(latestAlert()).clickOnItem(1);
        Host.idle(300);
        assertEquals(List.of("Amazing Grace", "It Is Well with My Soul"), titles(list));
    }

    /** The song's row "show" button on the songs screen, then the action dialog's OK with the given choice. */
    private static Activity openSong(MainActivity activity, String title, int radio) throws Exception {
        return openSong(activity, title, radio, false);
    }

    private static Activity openSong(MainActivity activity, String title, int radio, boolean selectSlide) throws Exception {
        // The row is built through the adapter so its show button works even when not on screen;
        // the radio picks what OK does, and with selectSlide set nothing is presented until a
        // slide is tapped.
        ExpandableListView list = songList(activity);
        int i = titles(list).indexOf(title);
        View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
        row.findViewById(R.id.buttonShow).performClick();
        AlertDialog dialog = latestAlert();
        dialog.findViewById(radio).performClick();
        ((CheckBox) dialog.findViewById(R.id.checkBoxSelectSlide)).setChecked(selectSlide);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // next starts the activity the dialog's OK requested and returns it.
        return next(activity);
    }

    @Test
    public void startSlideChosenFirst() throws Exception {
        MainActivity activity = startWithSongs();
        LyricsRemoteControlActivity rc = (LyricsRemoteControlActivity) openSong(activity, "Amazing Grace", R.id.radioButtonPresentOnPC, true);
        ListView slides = rc.findViewById(R.id.listView);
        Host.waitFor(() -> slides.getAdapter() != null, 10000);
        // With the select-slide box checked, opening leaves the PC screen empty; only the tap on
        // slide 0 puts its text there.
        assertTrue(PcStandIn.data().screen.isEmpty());
        slides.performItemClick(null, 0, 0);
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("Amazing grace!"), 5000);
    }

    @Test
    public void presentSongOnPc() throws Exception {
        MainActivity activity = startWithSongs();
        LyricsRemoteControlActivity rc = (LyricsRemoteControlActivity) openSong(activity, "Amazing Grace", R.id.radioButtonPresentOnPC);
        ListView slides = rc.findViewById(R.id.listView);
        Host.waitFor(() -> slides.getAdapter() != null, 10000);
        // Three slides, and without select-slide the first is presented on the PC at once.
        assertEquals(3, slides.getAdapter().getCount());
        assertTrue(PcStandIn.data().screen.startsWith("Amazing grace!"));

        // a tap on the second slide, then the volume-down key to the third
        slides.performItemClick(null, 1, 1);
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("'Twas grace"), 5000);
        Host.idle(300);
        // Volume-down moves one slide on from the tapped one, so slide 1 leads to slide 2.
        rc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("Through many dangers"), 5000);
        // blank screen
        rc.findViewById(R.id.toggleButtonEmpty).performClick();
        Host.waitFor(() -> PcStandIn.data().screen.isEmpty(), 5000);

        // theme: the menu's theme chooser, the PC's list, the second theme
        shadowOf(rc).clickMenuItem(R.id.menu_lyrics_remote_control_wallpaper);
        // The menu starts the theme chooser; its PC option loads the PC's themes into the grid,
        // which the wait expects to hold three.
        Activity chooser = next(rc);
        chooser.findViewById(R.id.radioButtonThemeChooserPC).performClick();
        GridView grid = chooser.findViewById(R.id.gridViewThemeChooser);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000);
        grid.getAdapter().getView(1, null, grid).performClick();
        // Robolectric does not hand a finished activity's result back by itself, so the chooser's
        // result code and intent are passed to rc here.
        shadowOf(rc).receiveResult(shadowOf(rc).getNextStartedActivityForResult().intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        long id = LastPresentationCache.ID;
        Host.waitFor(() -> "102".equals(PcStandIn.data().shows.get(id).theme), 5000);

        // the settings menu opens its popup
        shadowOf(rc).clickMenuItem(R.id.menu_lyrics_remote_control_settings);
        assertTrue(Host.texts(latestAlert().getWindow().getDecorView()).contains("Monospaced (font)"));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // exit, closing the presentation on the PC
        rc.onBackPressed();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> PcStandIn.data().shows.isEmpty(), 5000);
        assertTrue(rc.isFinishing());
    }

    @Test
    public void presentationClosedOnPc() throws Exception {
        MainActivity activity = startWithSongs();
        LyricsRemoteControlActivity rc = (LyricsRemoteControlActivity) openSong(activity, "Amazing Grace", R.id.radioButtonPresentOnPC);
        ListView slides = rc.findViewById(R.id.listView);
        Host.waitFor(() -> slides.getAdapter() != null, 10000);
        // the operator closes it on the PC: the next tap says so, and OK leaves the screen
        PcStandIn.data().shows.clear();
        slides.performItemClick(null, 1, 1);
        String closed = rc.getString(R.string.msg_error_holyrics_remote_control_closed);
        Host.waitFor(() -> latestAlert() != null && Host.texts(latestAlert().getWindow().getDecorView()).contains(closed), 5000);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(rc.isFinishing());
    }

    /** Clicks the item equal to value in the adapter view (a grid or list of choices). */
    private static void choose(AdapterView<?> view, Object value) {
        // Matches by equals against the adapter's items, so value must have the items' type: a
        // String for keys, an EnumSongTimeSig for time signatures; no match fails the test.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (value.equals(view.getAdapter().getItem(i))) {
                view.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    /** The first text of row i as the list draws it. */
    private static String rowText(ListView list, int i) {
        // Drawn fresh through getView with no recycled view, so the text reflects current state
        // such as transposed chords.
        return Host.texts(list.getAdapter().getView(i, null, list)).get(0);
    }

    @Test
    public void fullScreenOnPhone() throws Exception {
        MainActivity activity = startWithSongs();
        Activity full = openSong(activity, "Amazing Grace", R.id.radioButtonFullScreen);
        ListView list = full.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Amazing grace!"));

        // the volume-down key selects the next paragraph (drawn bold)
        full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Row 1 drawn after the key shows the selected paragraph in bold.
        TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.textView);
        assertTrue(second.getTypeface().isBold());

        try {
            // settings: show comments (the chords above the lines)
            shadowOf(full).clickMenuItem(R.id.menu_lyrics_fullscreen_action_settings);
            // The setting is reset in finally, so a failed assertion does not leave comments
            // switched on.
            clickText(latestAlert(), full.getString(R.string.msg_view_comment));
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle(100);
            assertTrue(rowText(list, 0).startsWith("G"));
            // key: from G to A, the chords move up a tone
            shadowOf(full).clickMenuItem(R.id.menu_lyrics_fullscreen_action_chord);
            // From G to A is one tone up, so the first chord line now begins with A.
            choose(latestAlert().findViewById(R.id.gridViewDefault), "A");
            Host.idle(100);
            assertTrue(rowText(list, 0), rowText(list, 0).startsWith("A"));
        } finally {
            SettingsCache.setDisplayComment(full, false);
        }
    }

    private static void clickText(Dialog dialog, String text) {
        // Only touchable views are searched and the text must match exactly, so the label must
        // belong to a clickable row.
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void transmitToOtherPhones() throws Exception {
        MainActivity activity = startWithSongs();
        Activity send = openSong(activity, "It Is Well with My Soul", R.id.radioButtonTransmit);
        ListView list = send.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // another phone asks for the stream: first the title
        assertTrue(askStream().startsWith("It Is Well with My Soul"));
        // a tap on the second paragraph
        list.performItemClick(null, 2, 2);
        // After the tap on row 2 the stream carries exactly that paragraph's text.
        assertEquals("It is well with my soul,\nIt is well, it is well with my soul.", askStream());
        // closing the screen ends the stream
        send.onBackPressed();
        // Back asks for confirmation first; OK ends the stream and finishes the screen.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(send.isFinishing());
    }

    /** What another phone on the network gets for "#getStream" on UDP 7770. */
    private static String askStream() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Fifteen tries with a 1-second receive timeout give about 15 seconds, more than the
            // server's 10-second reopen; the request is resent on each try.
            socket.setSoTimeout(1000);
            byte[] ping = "#getStream".getBytes();
            for (int i = 0; i < 15; i++) {
                socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(Host.ADDRESS), 7770));
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                try {
                    socket.receive(reply);
                    // Only the received length is decoded, with the platform's default charset;
                    // replies longer than 4096 bytes are cut.
                    return new String(reply.getData(), 0, reply.getLength());
                } catch (SocketTimeoutException again) {
                    // the server reopens its socket every 10 s
                }
            }
        }
        // No reply in any of the tries fails the test.
        throw new AssertionError("no stream");
    }

    /** What Android does when the screen on top finishes: its result goes to the one below, which resumes. */
    private static void finishTo(Activity below, Activity top) throws Exception {
        // Waits for top to finish; if below had started it for a result, that result reaches
        // below, then below is paused and resumed so its onResume runs as on a device.
        Host.waitFor(top::isFinishing, 5000);
        ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
        // A null request means top was not started for a result, so only the pause and resume are
        // replayed.
        if (request != null) {
            shadowOf(below).receiveResult(request.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(below);
        system.callActivityOnResume(below);
        Host.idle(500);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void createSong() throws Exception {
        // No update first: the song is created on a phone with an empty library.
        MainActivity activity = Host.start();
        shadowOf(activity).clickMenuItem(R.id.menu_lyrics_action_create);
        Activity editor = next(activity);
        type(editor, R.id.editTextTitle, "Morning Has Broken");
        type(editor, R.id.editTextArtist, "Eleanor Farjeon");
        type(editor, R.id.editTextLyrics, "Morning has broken like the first morning\nBlackbird has spoken like the first bird\n\nPraise for the singing, praise for the morning");
        shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_save);
        // Returning the editor's result to the main screen is what refreshes its list.
        finishTo(activity, editor);

        // the list narrows to the new song
        ExpandableListView list = songList(activity);
        assertEquals(List.of("Morning Has Broken"), titles(list));
        // The list is narrowed by an id filter, so only the new song shows.
        assertTrue(((TextView) activity.findViewById(R.id.textViewFilter)).getText().toString().startsWith("id:"));
    }

    /** Taps the n-th link ("(edit)" 0, "(Streaming)" 1) in the song's lyrics panel. */
    private static void lyricsLink(MainActivity activity, String title, int n) throws Exception {
        // The idle lets the lyrics panel set its links before the child view is built; child 0 of
        // the song's group is that panel.
        Host.idle(600);
        ExpandableListView list = songList(activity);
        View child = list.getExpandableListAdapter().getChildView(titles(list).indexOf(title), 0, true, null, list);
        TextView lyrics = child.findViewById(R.id.expandableListViewMusicLyricsTV);
        Spanned text = (Spanned) lyrics.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[n].onClick(lyrics);
    }

    @Test
    public void editAndDeleteSong() throws Exception {
        MainActivity activity = startWithSongs();
        lyricsLink(activity, "Holy, Holy, Holy", 0);
        Activity editor = next(activity);
        type(editor, R.id.editTextTitle, "Holy, Holy, Holy (Nicaea)");
        shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_save);
        finishTo(activity, editor);
        // The rename shows in the list under the new title, with the other songs unchanged.
        assertEquals(List.of("Amazing Grace", "Holy, Holy, Holy (Nicaea)", "It Is Well with My Soul"), titles(songList(activity)));

        lyricsLink(activity, "It Is Well with My Soul", 0);
        editor = next(activity);
        shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_delete);
        // Delete asks for confirmation; OK deletes the song and finishes the editor.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTo(activity, editor);
        assertEquals(List.of("Amazing Grace", "Holy, Holy, Holy (Nicaea)"), titles(songList(activity)));
    }

    /** The only song of the phone, edited, stays in the library. */
    @Test
    public void editingTheOnlySongKeepsIt() throws Exception {
        MainActivity activity = startWithSongs();
        // The other two songs are deleted first, so the edited song is the last one left.
        for (String title : List.of("Holy, Holy, Holy", "It Is Well with My Soul")) {
            lyricsLink(activity, title, 0);
            Activity editor = next(activity);
            shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_delete);
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            finishTo(activity, editor);
        }
        lyricsLink(activity, "Amazing Grace", 0);
        Activity editor = next(activity);
        type(editor, R.id.editTextTitle, "Amazing Grace (New Britain)");
        shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_save);
        finishTo(activity, editor);
        assertEquals(List.of("Amazing Grace (New Britain)"), titles(songList(activity)));
    }

    @Test
    public void editSongExtras() throws Exception {
        MainActivity activity = startWithSongs();
        lyricsLink(activity, "Amazing Grace", 0);
        Activity editor = next(activity);
        editor.findViewById(R.id.textViewLyricsExtraInfo).performClick();
        // The extras screen stacks on the editor, so it is closed into the editor first, then the
        // editor into the main screen.
        Activity extras = next(editor);
        // key, BPM and time signature through their popups
        extras.findViewById(R.id.textViewLyricsExtraSongKey).performClick();
        choose(latestAlert().findViewById(R.id.gridViewDefault), "G");
        extras.findViewById(R.id.textViewLyricsExtraBPM).performClick();
        // The BPM popup's text field takes the number and OK applies it.
        input(latestAlert(), "72");
        Host.idle(100);
        extras.findViewById(R.id.textViewLyricsExtraTimeSig).performClick();
        choose(latestAlert().findViewById(R.id.gridViewDefault), EnumSongTimeSig.T3_4);
        Host.idle(100);
        // the Spotify link (voice) and a custom field
        ViewGroup voice = extras.findViewById(R.id.linearLayoutStreamVoice);
        ((EditText) voice.getChildAt(0).findViewById(R.id.editTextDefault)).setText("https://open.spotify.com/track/0AmazingGraceTyped?si=1");
        // Adding a custom field asks for its name in a popup; the new field's edit text then takes
        // the value.
        extras.findViewById(R.id.textViewExtraOthersAdd).performClick();
        input(latestAlert(), "Theme");
        ViewGroup others = extras.findViewById(R.id.linearLayoutExtraOthers);
        ((EditText) others.getChildAt(0).findViewById(R.id.editTextDefault)).setText("Grace");
        shadowOf(extras).clickMenuItem(R.id.menu_edit_lyrics_extra_action_save);
        // The order matters: extras return to the editor, and only the editor's save writes the
        // song.
        finishTo(editor, extras);
        shadowOf(editor).clickMenuItem(R.id.menu_edit_lyrics_action_save);
        finishTo(activity, editor);

        // the song's panel shows its extras
        ExpandableListView list = songList(activity);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        String text = Host.texts(child).get(0);
        // The panel ends with key, BPM, time signature, then the custom fields, each on its own
        // line.
        assertTrue(text, text.endsWith("Key: G\nBPM: 72\nTime signature: 3/4\nTheme: Grace"));
        // the song's Spotify link opens the track
        lyricsLink(activity, "Amazing Grace", 1);
        // Item 0 of the streaming list opens the link; the opened address lacks the query part
        // that was typed.
        latestAlert().getListView().performItemClick(null, 0, 0);
        assertEquals("https://open.spotify.com/track/0AmazingGraceTyped", viewed(activity));
    }

    @Test
    public void openSongInStreaming() throws Exception {
        MainActivity activity = startWithSongs();
        lyricsLink(activity, "Holy, Holy, Holy", 1);
        // This song already has a streaming link from the PC, which item 0 of the services list
        // opens.
        ListView services = latestAlert().getListView();
        services.performItemClick(null, 0, 0);
        assertEquals("https://open.spotify.com/track/0HolyHolyHolyStandIn01", viewed(activity));
    }

    /** Types into the dialog's text field and presses OK. */
    private static void input(AlertDialog dialog, String text) throws Exception {
        // Breadth-first over the dialog's views until the queue's head is an EditText; a dialog
        // without one empties the queue and pop then throws.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(dialog.getWindow().getDecorView()));
        while (!(views.peek() instanceof EditText)) {
            View v = views.pop();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        ((EditText) views.peek()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** The address of the next "view" intent the app fires (what Android would open). */
    private static String viewed(Activity activity) throws Exception {
        // Each poll drops a non-view intent heading the queue so later ones come up; the wait ends
        // when the head is a view intent, which is then taken and its data returned.
        Host.waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                shadowOf(activity).getNextStartedActivity();
            }
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }, 10000);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void browsePcLibrary() throws Exception {
        MainActivity activity = Host.start();
        Host.openDrawerItem(activity, R.id.nav_musics_pc);
        // The PC library is fetched after the screen opens, so the test waits until its three
        // songs are listed.
        Host.waitFor(() -> songList(activity).getExpandableListAdapter().getGroupCount() == 3, 10000);
        ExpandableListView list = songList(activity);
        // read-only: the lyrics panel offers no "(edit)"
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // Child 0 of the first group is the first song's lyrics panel, which starts with the
        // lyrics.
        assertTrue(Host.texts(child).get(0).startsWith("Amazing grace!"));
        // search, then a song added on the PC appears after a refresh
        search(activity, "sorrows");
        assertEquals(List.of("It Is Well with My Soul"), titles(list));
        PcData.Song song = new PcData.Song();
        song.id = 4;
        song.title = "Be Thou My Vision";
        song.lyrics = "Be Thou my Vision, O Lord of my heart";
        PcStandIn.data().songs.add(song);
        shadowOf(activity).clickMenuItem(R.id.menu_lyrics_pc_refresh);
        screen(activity).findViewById(R.id.buttonClearFilter).performClick();
        Host.waitFor(() -> songList(activity).getExpandableListAdapter().getGroupCount() == 4, 10000);
    }

    @Test
    public void recentlyPlayedSongs() throws Exception {
        MainActivity activity = startWithSongs();
        Host.openDrawerItem(activity, R.id.nav_played_musics);
        View screen = screen(activity);
        ExpandableListView list = screen.findViewById(R.id.expandableListViewPlayedMusics);
        // the last 3 months: played 3 and 10 days ago (and 200 days ago, not counted)
        assertEquals(List.of("Amazing Grace 2x", "It Is Well with My Soul 1x"), played(list));
        ((Spinner) screen.findViewById(R.id.fragmentPlayedMusicsLastXDays))
                .setSelection(SpinnerLastXDays.EnumLastXDays.ALL.ordinal());
        Host.idle(500);
        // With ALL chosen by its ordinal as the spinner position, the 200-day-old play counts too,
        // giving 3.
        assertEquals("Amazing Grace 3x", played(list).get(0));
        // without the weekday of the plays 3 and 10 days ago
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(System.currentTimeMillis() - 3 * 86400000L);
        int[] days = {R.id.fragmentPlayedMusicsDaySun, R.id.fragmentPlayedMusicsDayMon, R.id.fragmentPlayedMusicsDayTue,
                R.id.fragmentPlayedMusicsDayWed, R.id.fragmentPlayedMusicsDayThu, R.id.fragmentPlayedMusicsDayFri, R.id.fragmentPlayedMusicsDaySat};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and days starts at Sunday, so one
        // less is the index; for example Wednesday gives 4, index 3. Ten days ago is the same
        // weekday, so one toggle drops both plays.
        screen.findViewById(days[day.get(Calendar.DAY_OF_WEEK) - 1]).findViewById(R.id.toggle_button).performClick();
        Host.idle(500);
        assertEquals(List.of("Amazing Grace 1x", "It Is Well with My Soul 0x"), played(list));
        // a tap on "view in full screen"
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        TextView text = child.findViewById(R.id.expandableListViewPlayedMusicsTV);
        // The idle lets the panel's links be set; span 0 opens the song in full screen.
        Host.idle(600);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Activity full = next(activity);
        assertTrue(full instanceof LyricsFullScreenActivity);
        assertTrue(rowText(full.findViewById(R.id.listView), 0).startsWith("Amazing grace!"));
    }

    /** The played-songs rows as "title Nx". */
    private static List<String> played(ExpandableListView list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // A row's first text is the title and its last the play count, joined with a space.
            List<String> texts = Host.texts(list.getExpandableListAdapter().getGroupView(i, false, null, list));
            rows.add(texts.get(0) + " " + texts.get(texts.size() - 1));
        }
        return rows;
    }
}
