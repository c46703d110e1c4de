/*
 * Drives MainActivity under Robolectric through ad removal, the ad banner, settings, about and
 * closing the app. The billing tests follow the BillingClient through the "Billing" log tag and
 * the client's "owned" list, reached by reflection, and check the stored REMOVE_ADS keys, the
 * drawer's remove-ads entry and the banner together. The settings tests go from the drawer into
 * SettingsActivity via Host.startNext, and the dark theme is checked only on a later Host.start.
 * Each test starts its own activity; the Bible book language is set back to English at the end
 * because the book names stay cached across tests.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.activity.SettingsActivity;
import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.popup.PopupEditBibleBookLanguage;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** Remove ads, the ads' places, settings, about, close. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The remove-ads drawer entry being visible means the app counts ads as not removed.
     */
    private static boolean removeAdsVisible(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_remove_ads).isVisible();
    }

    @Test
    public void removeAdsOffersTheItemEndsUnpaidAndRestoresAPurchaseTheStoreHolds() throws Exception {
        // Clearing the log keeps lines from earlier tests from satisfying the wait below.
        ShadowLog.clear();
        MainActivity activity = Host.start();
        View banner = activity.findViewById(R.id.adView);
        Host.openDrawerItem(activity, R.id.nav_remove_ads);
        Host.waitFor(() -> ShadowLog.getLogsForTag("Billing").stream()
                .anyMatch(l -> l.msg.contains(AdsUtils.KEY_REMOVE_ADS + " ended with no purchase")), 5000);
        // The idle lets the UI apply the billing result before the ad state is asserted.
        Host.idle(300);
        assertFalse(AdsUtils.isRemoveAds(activity));
        assertTrue(removeAdsVisible(activity));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // the store account owns the item: set paid by test code alone
        BillingClient client = ReflectionHelpers.getField(activity, "billingClient");
        // The purchase carries the remove-ads product id and the token that must afterwards be
        // stored under REMOVE_ADS_TOKEN.
        Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class,
                ClassParameter.from(String.class, AdsUtils.KEY_REMOVE_ADS), ClassParameter.from(String.class, "token-74"));
        ReflectionHelpers.<List<Purchase>>getField(client, "owned").add(purchase);
        Host.openDrawerItem(activity, R.id.nav_remove_ads);
        Host.waitFor(purchase::isAcknowledged, 5000);
        Host.idle(300);
        assertEquals("token-74", Utils.EnumKeyList.REMOVE_ADS_TOKEN.getKey(activity, null));
        // Once restored, the drawer entry hides, the banner goes GONE and the restored message is
        // shown.
        assertFalse(removeAdsVisible(activity));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(activity.getString(R.string.msg_purchase_restored),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void storedPurchaseTheStoreLacksIsClearedAtStart() throws Exception {
        // stored by an earlier run and never checked since; the store holds no purchase
        Utils.EnumKeyList.REMOVE_ADS.setBooleanKey(RuntimeEnvironment.getApplication(), true);
        Utils.EnumKeyList.REMOVE_ADS_TOKEN.setKey(RuntimeEnvironment.getApplication(), "token-refunded");
        // Both keys are written before start, so only the check run at start can clear them and
        // show the entry again.
        MainActivity activity = Host.start();

        Host.waitFor(() -> removeAdsVisible(activity), 5000);
        assertFalse(AdsUtils.isRemoveAds(activity));
        assertNull(Utils.EnumKeyList.REMOVE_ADS_TOKEN.getKey(activity, null));
    }

    @Test
    public void adPlacesRequestAdsThatNeverFill() throws Exception {
        // Only this start's "failed to load" line counts; the banner stays VISIBLE even though no
        // ad fills it.
        ShadowLog.clear();
        MainActivity activity = Host.start();
        Host.waitFor(() -> ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.contains("failed to load")), 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void darkThemeSettingAppliesOnTheNextStart() throws Exception {
        MainActivity main = Host.start();
        Host.openDrawerItem(main, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Host.startNext(main);
        TextView darkTheme = settings.findViewById(R.id.textViewDarkTheme);
        // The dark theme starts off; one click turns the label to on and shows the restart toast,
        // with no theme change yet.
        assertTrue(darkTheme.getText().toString().contains(settings.getString(R.string.word_off)));

        darkTheme.performClick();
        Host.idle(100);
        assertTrue(darkTheme.getText().toString().contains(settings.getString(R.string.word_on)));
        assertEquals(settings.getString(R.string.msg_restart_apply_changes), ShadowToast.getTextOfLatestToast());

        MainActivity restarted = Host.start();
        // Both sides are cast to long so assertEquals compares numbers; the dark theme applies
        // only on this new start.
        assertEquals((long) R.style.AppTheme_Dark_NoActionBar, (long) shadowOf(restarted).callGetThemeResId());
    }

    @Test
    public void bibleBookLanguageSettingRenamesTheBooks() throws Exception {
        MainActivity main = Host.start();
        Host.openDrawerItem(main, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Host.startNext(main);
        settings.findViewById(R.id.textViewBibleBooks).performClick();
        android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Picking position EnumLang.PT.ordinal() relies on the dialog listing languages in enum
        // order.
        list.performItemClick(null, EnumLang.PT.ordinal(), 0);
        Host.idle(100);

        assertTrue(((TextView) settings.findViewById(R.id.textViewBibleBooks)).getText().toString().contains(EnumLang.PT.toString()));
        // The first book name comes back in Portuguese, showing the setting renamed the books.
        assertEquals("Gênesis", BibleUtils.getBooksName(settings)[0]);
        // the names are cached for the process, which outlives this test here
        PopupEditBibleBookLanguage.set(settings, EnumLang.EN);
    }

    @Test
    public void aboutShowsLinksThatOpenTheBrowser() throws Exception {
        MainActivity activity = Host.start();
        Host.openDrawerItem(activity, R.id.nav_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView text = dialog.findViewById(R.id.textView);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        assertTrue(links.length > 0);
        // Clicking the first link must start an ACTION_VIEW intent for the about page's address.
        links[0].onClick(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.app.example", intent.getDataString());
    }

    @Test
    public void backOnTheFirstScreenAsksThenCloses() throws Exception {
        MainActivity activity = Host.start();
        // The first back only asks; the negative button keeps the activity, and a second back
        // answered positively finishes it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_ask_close_the_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFromTheDrawerFinishes() throws Exception {
        MainActivity activity = Host.start();
        // The drawer's close entry finishes at once, with no confirmation as on back.
        Host.openDrawerItem(activity, R.id.nav_close);
        assertTrue(activity.isFinishing());
    }
}
