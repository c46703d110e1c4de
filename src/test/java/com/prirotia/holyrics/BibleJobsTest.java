/*
 * Drives the Bible remote screens of MainActivity under Robolectric against the PC side held by
 * PcStandIn, and checks both what the phone shows and which requests the PC recorded. Each test
 * starts the app with Host.start and waits until the PC has an appMessage request and
 * AppAccess.minVerRequired(2, 21, 0) holds. Most tests then call openBible, which connects and
 * starts the chooser activity. Activities the app starts are run with Host.startNext, and their
 * results go back through returnResult. Replies from the PC come in asynchronously, so most checks
 * poll with Host.waitFor, and settle idles after each test.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.fragment.RemoteControlBibleFragment;
import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.modelinterface.GridViewBook;
import com.prirotia.holyrics.util.PopUpBibleHistory;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.host.Host;
import com.prirotia.host.pc.PcData;
import com.prirotia.host.pc.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The Bible remote against the PC stand-in's Bible service. */
@RunWith(RobolectricTestRunner.class)
public class BibleJobsTest {

    /**
     * The main screen of the current test, replaced in freshStart, so no test sees another test's
     * activity.
     */
    private MainActivity activity;

    @Before
    public void freshStart() throws Exception {
        activity = Host.start();
        // Setup finishes only when both conditions hold: the app has reached the PC, since an
        // appMessage request was recorded, and the version check passes. Otherwise the wait gives
        // up after 10000 ms.
        Host.waitFor(() -> !PcStandIn.received("appMessage").isEmpty() && AppAccess.minVerRequired(2, 21, 0), 10000);
    }

    /** Lets replies still in flight land in this test, not in the next one's looper. */
    @After
    public void settle() throws Exception {
        Host.idle(500);
    }

    /** Opens the Bible screen from the drawer; the first open connects and starts the chooser. */
    private Activity openBible() throws Exception {
        // drop what the start-up asked for (a permission request)
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // The drawer item opens the Bible remote. Robolectric only records the chooser it starts,
        // so the chooser must be started by hand below.
        Host.openDrawerItem(activity, R.id.nav_remote_control_bible);
        // peek leaves the intent queued so that Host.startNext can take it.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        // Callers check the returned activity's type and look up their views in it.
        return Host.startNext(activity);
    }

    /**
     * Every step check compares only the start of this text, so a verse is matched by its opening
     * words.
     */
    private String verseText() {
        return ((TextView) activity.findViewById(R.id.textViewVerseOnDisplay)).getText().toString();
    }

    @Test
    public void remoteStepsShowsAndHides() throws Exception {
        // The first open must launch the chooser, show the connected toast and display the verse
        // starting "For God so loved", with the book button reading John.
        assertTrue(openBible() instanceof BibleChooserVerseActivity);
        assertEquals(activity.getString(R.string.word_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(verseText().startsWith("For God so loved"));
        assertEquals("John", ((TextView) activity.findViewById(R.id.buttonBook)).getText().toString());

        // The text changes only when the PC's reply has been shown, so the wait polls for the next
        // verse's opening words.
        activity.findViewById(R.id.buttonNextVerse).performClick();
        Host.waitFor(() -> verseText().startsWith("For God sent not"), 10000);
        // volume up steps back
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // After the volume key the remote must be back on the first verse.
        Host.waitFor(() -> verseText().startsWith("For God so loved"), 10000);

        // Show puts the current verse on the PC: bible.onAir turns true and the PC's screen text
        // holds that verse.
        activity.findViewById(R.id.toggleButtonShow).performClick();
        Host.waitFor(() -> PcStandIn.data().bible.onAir, 10000);
        assertTrue(PcStandIn.data().screen.startsWith("For God so loved"));
        // back while showing hides instead of leaving
        activity.onBackPressed();
        // The hide shows up as an exit request on the PC. After it the PC screen text is empty and
        // the Show toggle is unchecked.
        Host.waitFor(() -> !PcStandIn.received("exit").isEmpty(), 10000);
        assertEquals("", PcStandIn.data().screen);
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButtonShow)).isChecked());
    }

    @Test
    public void biblePasswordIsAskedThenConnects() throws Exception {
        // A bible password on the PC makes the connect attempt bring up a password prompt instead
        // of connecting.
        PcStandIn.data().passwords.put("bible", "amen");
        Host.openDrawerItem(activity, R.id.nav_remote_control_bible);
        // The prompt is an AlertDialog, so the wait compares its message rather than a toast.
        Host.waitFor(() -> activity.getString(R.string.msg_password_to_remote_control_the_Bible).equals(latestMessage()), 10000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the password field itself, so it is cast straight to
        // EditText.
        EditText input = (EditText) shadowOf(ask).getView();
        input.setText("amen");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.getString(R.string.word_connected).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The typed password arrives as arg0 of the connect request, which proves the prompt's
        // text was used.
        assertEquals("amen", PcStandIn.lastReceived("connect").get("arg0"));
        assertTrue(verseText().startsWith("For God so loved"));
    }

    @Test
    public void pickBookChapterVerseInColouredGrid() throws Exception {
        Activity chooser = openBible();
        ListView list = chooser.findViewById(R.id.listViewBookChooser);
        GridView grid = chooser.findViewById(R.id.gridViewBookChooser);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The book tab starts as a plain list whose first item is Genesis.
        assertEquals("Genesis", ((Book) list.getItemAtPosition(0)).name);
        // the book tab's settings: the coloured grid
        chooser.findViewById(R.id.imageButtonSettings).performClick();
        // Choosing the coloured grid in the settings dialog and confirming swaps the views: the
        // list goes GONE and the grid becomes VISIBLE once the looper has run.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.radioButtonListColoredGrid).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());

        // The grid position comes from book number 19 through indexOf instead of being assumed.
        click(grid, ((GridViewBook) grid.getAdapter()).indexOf(19));
        GridView chapters = chooser.findViewById(R.id.gridViewChapterChooser);
        // The chapter grid fills asynchronously. Position 22 below is its 23rd entry, which the
        // goTo request sends as chapter 23.
        Host.waitFor(() -> chapters.getAdapter().getCount() == 23, 10000);
        click(chapters, 22);
        GridView verses = chooser.findViewById(R.id.gridViewVerseChooser);
        Host.waitFor(() -> verses.getAdapter().getCount() == 6, 10000);
        // Position 1 is the second verse. History records it as 19023002: book 19, chapter 023 and
        // verse 002, padded to 2, 3 and 3 digits.
        click(verses, 1);
        // Picking a verse finishes the chooser, and the remote acts on the pick only after
        // returnResult hands the result back.
        Host.waitFor(chooser::isFinishing, 10000);
        returnResult(chooser);

        // The goTo values are checked in order: book 19, chapter 23, then a third value.
        assertEquals(Arrays.asList("19", "23", "1002"), new ArrayList<>(PcStandIn.lastReceived("goTo").values()));
        assertTrue(verseText().startsWith("He maketh me to lie down"));
        assertEquals("Psalms", ((TextView) activity.findViewById(R.id.buttonBook)).getText().toString());
        assertEquals("19023002", PopUpBibleHistory.getHistory().get(0));
    }

    /** Leaving the chooser while the chapter grid still loads closes it without a crash. */
    @Test
    public void leavingTheChooserWhileTheChaptersLoad() throws Exception {
        openBible();
        activity.findViewById(R.id.buttonBook).performClick();
        // The chooser is built from the intent the book button queued, and setup brings it to the
        // resumed state.
        ActivityController<BibleChooserVerseActivity> chooser = Robolectric.buildActivity(BibleChooserVerseActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ((ViewPager) chooser.get().findViewById(R.id.container)).setCurrentItem(1, false);
        // The chooser is torn down right after switching to the chapter page, while that request
        // is still out. The 2000 ms idle lets the late reply arrive after destroy, and the test
        // passes if nothing throws.
        chooser.pause().stop().destroy();
        Host.idle(2000);
    }

    @Test
    public void searchHighlightsAndShowsThePick() throws Exception {
        openBible();
        // Show is switched on first, so a pick from the search goes straight to the PC.
        activity.findViewById(R.id.toggleButtonShow).performClick();
        Host.waitFor(() -> PcStandIn.data().bible.onAir, 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_bible_remote_control_search_verse);
        Activity search = Host.startNext(activity);
        Spinner versions = search.findViewById(R.id.spinnerVersion);
        // The version spinner becomes visible only once the versions have loaded.
        Host.waitFor(() -> versions.getVisibility() == View.VISIBLE, 10000);
        // Index 2 is the version that the searchVerse request carries as en_web.
        versions.setSelection(2);
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("shepherd");
        search.findViewById(R.id.buttonSearch).performClick();
        ListView results = shownList();
        assertEquals("en_web", PcStandIn.lastReceived("searchVerse").get("bible-version"));
        // The first row is built from the adapter so its text and spans can be read.
        TextView row = results.getAdapter().getView(0, null, results).findViewById(android.R.id.text1);
        assertEquals("Ps 23:1 - Yahweh is my shepherd; I shall lack nothing.", row.getText().toString());
        Spanned text = (Spanned) row.getText();
        // The searched word is marked with a BackgroundColorSpan whose bounds must cover exactly
        // "shepherd".
        BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("shepherd", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());

        // showing is on: the pick goes on the PC at once
        results.performItemClick(row, 0, 0);
        // Once the search result reaches the main screen, the PC shows the picked verse and
        // history records it as 19023001.
        returnResult(search);
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("The LORD is my shepherd"), 10000);
        assertEquals("19023001", PopUpBibleHistory.getHistory().get(0));
    }

    @Test
    public void pcFavoritePicksVerseAndHistoryIsSent() throws Exception {
        openBible();
        activity.findViewById(R.id.buttonHistory).performClick();
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        // The PC favorites tab fills from the PC's reply, and its second row is Psalms 23:1.
        history.findViewById(R.id.imageButtonFavPC).performClick();
        ListView list = history.getListView();
        Host.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Psalms 23:1", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        // Tapping the row moves the remote to that verse.
        list.performItemClick(row, 1, 1);
        Host.waitFor(() -> verseText().startsWith("The LORD is my shepherd"), 10000);

        // the phone's own history tab: send it to the PC
        activity.findViewById(R.id.buttonHistory).performClick();
        history = ShadowAlertDialog.getLatestAlertDialog();
        // Sending the app history asks for confirmation in a second dialog, and its positive
        // button confirms.
        history.findViewById(R.id.imageButtonHistoryApp).performClick();
        history.findViewById(R.id.buttonSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> PcStandIn.lastReceived("sendHistory") != null, 10000);
        // The PC's Bible history then starts with the verse picked above, and a dialog reports the
        // list as sent.
        assertEquals("19023001", PcStandIn.data().bible.history.get(0));
        Host.waitFor(() -> activity.getString(R.string.msg_bible_history_list_sent).equals(latestMessage()), 10000);
    }

    /** A second tap on the PC favorites tab shows each favorite once. */
    @Test
    public void pcFavoritesTappedTwiceShowEachOnce() throws Exception {
        openBible();
        activity.findViewById(R.id.buttonHistory).performClick();
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        history.findViewById(R.id.imageButtonFavPC).performClick();
        // Two taps in a row send two getHistoryAndFavorites requests. The test waits for both and
        // idles so both replies have landed before it counts.
        history.findViewById(R.id.imageButtonFavPC).performClick();
        Host.waitFor(() -> PcStandIn.received("getHistoryAndFavorites").size() >= 2, 10000);
        Host.idle(1500);
        // Exactly the PC's two favorites must be listed, even after both replies.
        assertEquals(2, history.getListView().getAdapter().getCount());
    }

    @Test
    public void displaySettingsChangeThePcAndRefreshTheVerse() throws Exception {
        openBible();
        activity.findViewById(R.id.imageButtonSettings).performClick();
        // The wait needs the latest dialog to be the one holding the version grid.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridViewBibleVersion) != null, 10000);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        GridView versions = settings.findViewById(R.id.gridViewBibleVersion);
        // Position 2 of the grid is WEB, and the setDisplayedVersesAndVersion request sends it as
        // tab_version 3.
        assertEquals("WEB", versions.getAdapter().getItem(2).toString());
        settings.findViewById(R.id.radioButtonTwoVerses).performClick();
        click(versions, 2);
        settings.findViewById(R.id.checkBoxShowOnlyReference).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the confirm, the remote reloads the verse in the new wording. The PC records two
        // displayed verses and the only-reference flag.
        Host.waitFor(() -> verseText().startsWith("For God so loved the world, that he gave his one and only Son"), 10000);
        assertEquals("3", PcStandIn.lastReceived("setDisplayedVersesAndVersion").get("tab_version"));
        assertEquals(2, PcStandIn.data().bible.displayed);
        assertTrue(PcStandIn.data().bible.onlyReference);
    }

    @Test
    public void compareVersionsAndSwitch() throws Exception {
        openBible();
        shadowOf(activity).clickMenuItem(R.id.menu_bible_remote_control_compare_versions);
        // the reply is sealed with the code's placeholder key: getSHA256 gives "" (blanked
        // format), so getPass16 falls back to the key's first 16 characters on both sides
        ListView list = shownList();
        // Three versions are compared. Tapping row 2, WEB, sets the PC's first tab to en_web and
        // reloads the verse.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith("WEB\nFor God so loved"));
        list.performItemClick(row, 2, 2);

        Host.waitFor(() -> verseText().startsWith("For God so loved the world, that he gave his one and only Son"), 10000);
        assertEquals("en_web", PcStandIn.data().bible.tabs.get(0));
    }

    @Test
    public void changeTheBibleThemeOnThePc() throws Exception {
        openBible();
        shadowOf(activity).clickMenuItem(R.id.menu_bible_remote_control_change_theme);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Activity themes = Host.startNext(activity);
        GridView grid = themes.findViewById(R.id.gridViewThemeChooser);
        // Both the adapter and its count of 3 themes are polled, because the adapter may still be
        // null at first.
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000);
        grid.getAdapter().getView(1, null, grid).performClick();
        returnResult(themes);

        Host.waitFor(() -> PcStandIn.lastReceived("changeTheme") != null, 10000);
        // The changeTheme request arrives only after returnResult, and the PC's theme must then
        // read 102.
        assertEquals("102", PcStandIn.data().theme);
    }

    @Test
    public void blankThePcScreen() throws Exception {
        openBible();
        activity.findViewById(R.id.toggleButtonShow).performClick();
        Host.waitFor(() -> PcStandIn.data().screen.startsWith("For God so loved"), 10000);
        // Blank is used while a verse is on air: it sets bible.blank on the PC and empties its
        // screen text.
        shadowOf(activity).clickMenuItem(R.id.menu_bible_remote_control_blank);
        Host.waitFor(() -> PcStandIn.data().bible.blank, 10000);
        assertEquals("", PcStandIn.data().screen);
    }

    @Test
    public void pickAVerseFromTheChaptersText() throws Exception {
        openBible();
        shadowOf(activity).clickMenuItem(R.id.menu_bible_remote_control_list_chapter);
        // sealed with "KEY_PLACEHOLDER;43;3" thrice: getPass16 falls back to its first 16 characters
        ListView list = shownList();
        // Row 1 of the chapter list starts with verse number 17. Tapping it moves the remote
        // there, and history records it as 43003017.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        String text = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
        assertTrue(text, text.startsWith("17") && text.contains("For God sent not his Son"));
        list.performItemClick(row, 1, 1);
        Host.waitFor(() -> verseText().startsWith("For God sent not"), 10000);
        assertEquals("43003017", PopUpBibleHistory.getHistory().get(0));
    }

    @Test
    public void verseLinkInTheChatOpensTheRemoteOnIt() throws Exception {
        // someone at the PC posts a verse in the chat
        PcData.Chat post = new PcData.Chat();
        // The extra verse=19023002 is what the chat turns into the link text "Psalms 23:2".
        post.datetime = System.currentTimeMillis();
        post.userId = "pc";
        post.name = "PC";
        post.message = "Today's reading";
        post.extra = "verse=19023002";
        // The chat list is changed under PcData's monitor, as the other tests do when they change
        // PcData.
        synchronized (PcStandIn.data()) {
            PcStandIn.data().chat.add(post);
        }
        Host.openDrawerItem(activity, R.id.nav_chat);
        ListView chat = activity.findViewById(R.id.listViewAppMessage);
        // A one-slot array lets the lambda pass out the found view, because a captured local must
        // be effectively final.
        TextView[] message = new TextView[1];
        // The chat learns of the post only by polling the PC, which is why this wait is longer at
        // 15000 ms.
        Host.waitFor(() -> (message[0] = messageWith(chat, "Psalms 23:2")) != null, 15000);
        Spanned link = (Spanned) message[0].getText();
        // The link span is fired directly, as a tap on it would.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(message[0]);

        // Both conditions must hold together: the main frame shows RemoteControlBibleFragment, and
        // it has landed on Psalms 23:2.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main) instanceof RemoteControlBibleFragment
                && verseText().startsWith("He maketh me to lie down"), 10000);
        assertEquals("Psalms", ((TextView) activity.findViewById(R.id.buttonBook)).getText().toString());
    }

    /**
     * Builds each row from the adapter and returns the first message TextView whose text equals
     * text exactly. It returns null when there is no adapter yet or no match, so callers can poll
     * it.
     */
    private static TextView messageWith(ListView chat, String text) {
        for (int i = 0; chat.getAdapter() != null && i < chat.getAdapter().getCount(); i++) {
            TextView t = chat.getAdapter().getView(i, null, chat).findViewById(R.id.textViewMessage);
            if (t.getText().toString().equals(text)) {
                return t;
            }
        }
        return null;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet. String.valueOf turns a dialog without a
        // message into the string "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The list of the latest dialog once it shows (a waiting popup may come first). */
    private static ListView shownList() throws Exception {
        // All three conditions are checked on every poll, so a dismissed dialog or one without a
        // list keeps the wait going.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static void click(AbsListView view, int position) {
        // Builds the item's view from the adapter and passes position as both the position and the
        // id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** What Android does when a started activity finishes: its result goes back to the app's screen. */
    private void returnResult(Activity started) throws Exception {
        // Hands the started activity's own intent, result code and result data to the main
        // activity. The 300 ms idle lets the main activity's follow-up work run.
        shadowOf(activity).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        Host.idle(300);
    }
}
