package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.fragment.PlayListFragment;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.host.Host;
import com.prirotia.host.online.OnlineData;
import com.prirotia.host.online.OnlineServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The app's online parts, against the online services' replacement. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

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
    public void updateFromWebAccount() throws Exception {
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
    public void webUpdateAtStart() throws Exception {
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
    public void webUpdateTurnsOffWhenFewerThan12SongsMatch() throws Exception {
        startWithWebSongs(true);
        // the account now holds 11 songs: too few match the phone's, so it is taken for another account's data
        OnlineServices.data().musics.remove(112L);
        int downloads = OnlineServices.received("download").size();
        reopen();
        Host.waitFor(() -> !Sets.UPDATE_ON_START.is(), 20000);
        assertEquals(downloads + 1, OnlineServices.received("download").size());
        assertEquals(12, MusicController.INSTANCE.list.size());
    }

    @Test
    public void lookUpSongInfo() throws Exception {
        MainActivity activity = Host.start();
        shadowOf(activity).clickMenuItem(R.id.menu_lyrics_action_create);
        Activity editor = Host.startNext(activity);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Amazing Grace");
        ((EditText) editor.findViewById(R.id.editTextArtist)).setText("John Newton");
        editor.findViewById(R.id.textViewLyricsExtraInfo).performClick();
        Activity extra = Host.startNext(editor);
        extra.findViewById(R.id.textViewLyricsExtraSearch).performClick();
        Host.waitFor(() -> latestAlert() != null, 10000);
        assertEquals("Amazing Grace", OnlineServices.lastReceived("song_info").get("title"));
        // two songs found, the one by the asked artist first; the user picks it
        AlertDialog chooser = latestAlert();
        assertEquals(2, chooser.getListView().getCount());
        assertTrue(Host.texts(chooser.getWindow().getDecorView()).get(1).startsWith("Amazing Grace - John Newton"));
        shadowOf(chooser).clickOnItem(0);
        Host.idle(300);
        // key, BPM, time signature and the streaming ids are filled in
        List<String> texts = Host.texts(extra.getWindow().getDecorView());
        assertEquals(List.of("Key", "G", "BPM", "72", "Time signature", "3/4"), texts.subList(1, 7));
        assertTrue(texts.contains("0AmazingGraceStandIn01"));
    }

    /** The song chooser the screen started: the user picks the song with this title, and its result goes back. */
    private static void chooseSong(MainActivity activity, String title) throws Exception {
        Activity chooser = Host.startNext(activity);
        ExpandableListView list = chooser.findViewById(R.id.expandableListViewMusicChooser);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            if (Host.texts(row).get(0).trim().equals(title)) {
                row.findViewById(R.id.buttonSelectMusicChooser).performClick();
            }
        }
        shadowOf(activity).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Host.idle(300);
    }

    @Test
    public void shareMyListWithCode() throws Exception {
        MainActivity activity = startWithWebSongs(false);
        Host.openDrawerItem(activity, R.id.nav_playlist);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        Host.idle(300);
        View myList = PlayListFragment.PlayListMusicMyListFragment.getInstance().getView();
        for (String title : List.of("Amazing Grace", "Rock of Ages")) {
            myList.findViewById(R.id.imageButtonAdd).performClick();
            chooseSong(activity, title);
        }
        shadowOf(activity).clearNextStartedActivities();
        myList.findViewById(R.id.imageButtonShare).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        // the list was stored on the drive under a code, which the share sheet's text gives
        String code = OnlineServices.data().drive.keySet().iterator().next();
        assertTrue(OnlineServices.data().drive.get(code).get("content").getAsString().contains("\"title\":\"Rock of Ages\""));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Amazing Grace (John Newton)\nRock of Ages (Augustus Toplady)\n\nCode: " + code + "\nhttps://share.example/mpl?" + code,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The web search screen, once it shows the results for the words. */
    private static Activity searchOnWeb(MainActivity activity, String words) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_lyrics_action_web_search);
        Activity search = Host.startNext(activity);
        ((EditText) search.findViewById(R.id.fragmentMusicEditTextSearch)).setText(words);
        search.findViewById(R.id.fragmentMusicImageButtonSearch).performClick();
        ExpandableListView list = search.findViewById(R.id.expandableListViewMusicWebSearch);
        Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0, 10000);
        return search;
    }

    @Test
    public void searchLyricsOnWebAndImport() throws Exception {
        MainActivity activity = Host.start();
        Activity search = searchOnWeb(activity, "abide eventide");
        ExpandableListView list = search.findViewById(R.id.expandableListViewMusicWebSearch);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Henry F. Lyte", Host.texts(row).get(1));
        // the user takes it and, asked once for the formatting, picks "super wide": two lines joined a slide line
        row.findViewById(R.id.buttonSelectMusicChooser).performClick();
        Host.waitFor(() -> latestAlert() != null && latestAlert().findViewById(R.id.buttonP2) != null, 10000);
        latestAlert().findViewById(R.id.buttonP2).performClick();
        Host.waitFor(search::isFinishing, 10000);
        assertEquals("P2", OnlineServices.lastReceived("web_search_download").get("formatting"));
        // the song opens in the editor as a new song
        shadowOf(activity).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Activity editor = Host.startNext(activity);
        assertEquals("Abide with Me", ((EditText) editor.findViewById(R.id.editTextTitle)).getText().toString());
        assertTrue(((EditText) editor.findViewById(R.id.editTextLyrics)).getText().toString()
                .startsWith("Abide with me; fast falls the eventide; The darkness deepens; Lord, with me abide.\nWhen other helpers"));
    }

    /** A found song that fails to download offers a retry, both at first and in the picked formatting. */
    @Test
    public void webSearchDownloadThatFailsOffersRetry() throws Exception {
        MainActivity activity = Host.start();
        Activity search = searchOnWeb(activity, "nearer my god");
        ExpandableListView list = search.findViewById(R.id.expandableListViewMusicWebSearch);
        List<OnlineData.Song> songs = OnlineServices.data().lyrics;
        OnlineData.Song song = songs.stream().filter(l -> l.title.equals("Nearer, My God, to Thee")).findFirst().get();
        // the service loses the song between the search and the download
        synchronized (OnlineServices.data()) {
            songs.remove(song);
        }
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.buttonSelectMusicChooser).performClick();
        Dialog retry = waitForRetry(search, null);
        synchronized (OnlineServices.data()) {
            songs.add(song);
        }
        retry.findViewById(android.R.id.button1).performClick();
        Host.waitFor(() -> latestAlert() != null && latestAlert().findViewById(R.id.buttonP2) != null, 10000);
        synchronized (OnlineServices.data()) {
            songs.remove(song);
        }
        latestAlert().findViewById(R.id.buttonP2).performClick();
        waitForRetry(search, retry);
        assertFalse(search.isFinishing());
    }

    /** The download error dialog, whose positive button tries again. */
    private static Dialog waitForRetry(Activity activity, Dialog before) throws InterruptedException {
        Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(activity.getString(R.string.msg_to_try_again));
        }, 15000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void spotifyPlaylistFromEventSongs() throws Exception {
        MainActivity activity = startWithWebSongs(false);
        Host.openDrawerItem(activity, R.id.nav_worship_and_events);
        // the month chooser: January 2030, the month of the account's Sunday service
        activity.findViewById(R.id.fragmentWorshipAndEventsDateTV).performClick();
        Host.idle(100);
        AlertDialog month = latestAlert();
        ((Spinner) month.findViewById(R.id.spinnerMonth)).setSelection(0);
        ((Spinner) month.findViewById(R.id.spinnerYear)).setSelection(30);
        month.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        ExpandableListView events = activity.findViewById(R.id.expandableListViewWorshipAndEvents);
        TextView details = events.getExpandableListAdapter().getChildView(0, 0, true, null, events).findViewById(R.id.expandableListViewWorshipAndEventsTextView);
        Spanned text = (Spanned) details.getText();
        assertTrue(text.toString().contains("It Is Well with My Soul"));
        // the phone has the Spotify app; the user taps the event's "Spotify (Backing track)" playlist link
        ComponentName spotify = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(spotify);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("spotify");
        packages.addIntentFilterForActivity(spotify, filter);
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals("Spotify\u00A0(Backing\u00A0track)")) {
                span.onClick(details);
            }
        }
        // the tracks are looked up: only "It Is Well" has a single match with a Spotify backing track
        Activity playlist = Host.startNext(activity);
        Host.waitFor(() -> playlist.findViewById(R.id.buttonCreate).isEnabled(), 20000);
        assertEquals(3, OnlineServices.received("song_info").size());
        LinearLayout tracks = playlist.findViewById(R.id.linearLayoutTracks);
        List<String> typed = List.of("https://open.spotify.com/track/0AmazingGraceStandIn01?si=x", "", "https://open.spotify.com/track/0BlessedAssuranceTrack");
        for (int i = 0; i < 3; i++) {
            EditText field = tracks.getChildAt(i).findViewById(R.id.editTextDefault);
            assertEquals(i == 1, field.getText().toString().equals("0ItIsWellStandIn00001"));
            if (i != 1) {
                field.setText(typed.get(i));
            }
        }
        shadowOf(activity).clearNextStartedActivities();
        playlist.findViewById(R.id.buttonCreate).performClick();
        Host.waitFor(playlist::isFinishing, 10000);
        // the playlist was made of the three track ids, and opens in the Spotify app
        Map.Entry<String, JsonObject> made = OnlineServices.data().playlists.entrySet().iterator().next();
        assertEquals("[\"0AmazingGraceStandIn01\",\"0ItIsWellStandIn00001\",\"0BlessedAssuranceTrack\"]", made.getValue().get("ids").toString());
        Intent open = shadowOf(playlist).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("spotify:playlist:" + made.getKey(), open.getDataString());
    }
}
