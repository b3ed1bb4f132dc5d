/*
 * Checks the purchase sheet from real app starts, against a billing client whose purchases the
 * tests add and clear. Premium follows only what the store holds. A click on a buy button closes
 * the sheet and grants nothing. A start with a purchase in the store grants premium and its
 * security code, and a start after the store is cleared takes them back. The support sheet opened
 * from settings is checked for its three buttons and its three copyable donation links. The
 * free-hour offer is checked for its rewarded video, which is not available.
 */
package com.fenvivan.fenvivan.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.RewardedAdManager;
import com.fenvivan.fenvivan.settings.Steps;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.Keys;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The premium sheet as the player asks MainActivity to show it on its return, once its products are listed. */
    private static Dialog premiumSheet(Activity main) throws Exception {
        // The flag must be set before the return, since MainActivity shows the sheet when it comes
        // back. The sheet is then found as the showing SupportBottomSheet.
        AppSettings.getInstance(main).setShowPremiumDialog(true);
        AppStart.returnTo(main);
        return AppStart.dialog(main, SupportBottomSheet.class);
    }

    @Test
    public void unpaidTheFullscreenPurchaseEndsCanceledAndOnlyAPurchaseInTheStoreGrantsPremium() throws Exception {
        Activity main = AppStart.launch(false);
        Dialog sheet = premiumSheet(main);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.billing_view).getVisibility());
        // The paid button shows the purchase text filled with "—", and the second button shows the
        // free-hour offer.
        assertEquals(app.getString(R.string.billing_purchase, "—"), Steps.text(sheet.findViewById(R.id.billing_buy_button_1)));
        assertEquals(app.getString(R.string.billing_1_hour_free), Steps.text(sheet.findViewById(R.id.billing_buy_button_2)));
        sheet.findViewById(R.id.billing_buy_button_1).performClick();
        // Settling lets the purchase flow end. No purchase reached the store, so premium stays off
        // and the security code stays empty.
        AppStart.settle();
        assertFalse(sheet.isShowing());
        assertFalse(PreferenceStore.isPrfpEnabled());
        assertEquals("", PreferenceStore.getSecurityCode());

        // Only a start with a purchase in the store grants premium, sets the security code from
        // Keys and shows the thank-you toast.
        Steps.launchWithPurchase();
        assertTrue(PreferenceStore.isPrfpEnabled());
        assertEquals(Keys.premiumSecurityCode(), PreferenceStore.getSecurityCode());
        assertEquals(app.getString(R.string.billing_thank_you), ShadowToast.getTextOfLatestToast());

        // Clearing the store and starting MainActivity again takes premium and the code back, so
        // the grant is checked against the store on that start.
        BillingClient.clearPurchasesForTest();
        AppStart.start(new Intent(app, MainActivity.class));
        assertFalse(PreferenceStore.isPrfpEnabled());
        assertEquals("", PreferenceStore.getSecurityCode());
    }

    @Test
    public void supportUsShowsItsTextsCopyLinksAndThreePurchasesThatEndCanceled() throws Exception {
        Activity settings = Steps.openSettings(AppStart.launch(false));
        // Each click closes the sheet, so it is opened again from settings for each of the three
        // buttons. Every button shows "—", and none of them grants premium.
        for (int button : new int[]{R.id.billing_buy_button_1, R.id.billing_buy_button_2, R.id.billing_buy_button_3}) {
            settings.findViewById(R.id.settings_support_us).performClick();
            AppStart.settle();
            Dialog sheet = AppStart.dialog(settings, SupportBottomSheet.class);
            assertEquals(app.getString(R.string.support_us_description_part_2), Steps.text(sheet.findViewById(R.id.billing_description_part_2)));
            assertEquals(View.VISIBLE, sheet.findViewById(button).getVisibility());
            assertEquals("—", Steps.text(sheet.findViewById(button)));
            sheet.findViewById(button).performClick();
            AppStart.settle();
            assertFalse(sheet.isShowing());
            assertFalse(PreferenceStore.isPrfpEnabled());
        }
        settings.findViewById(R.id.settings_support_us).performClick();
        AppStart.settle();
        Dialog sheet = AppStart.dialog(settings, SupportBottomSheet.class);
        // The third description part holds three clickable spans. A click on each copies that
        // span's own text to the clipboard and shows the copied toast.
        TextView donation = sheet.findViewById(R.id.billing_description_part_3);
        Spanned spanned = (Spanned) donation.getText();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        for (ClickableSpan link : links) {
            link.onClick(donation);
            String linked = spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
            assertEquals(linked, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(app.getString(R.string.app_text_copied), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void oneHourFreeOffersTheVideoWhichLoadsThreeTimesThenIsNotAvailable() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch(false);
        // Reflection reads the rewarded-ad helper's load attempt count, which is 3 right after the
        // start.
        Field helper = MainActivity.class.getDeclaredField("rewardedAdHelper");
        helper.setAccessible(true);
        Field attempts = RewardedAdManager.class.getDeclaredField("loadAttempts");
        attempts.setAccessible(true);
        assertEquals(3, attempts.getInt(helper.get(main)));

        Dialog sheet = premiumSheet(main);
        sheet.findViewById(R.id.billing_buy_button_2).performClick();
        AppStart.settle();
        assertFalse(sheet.isShowing());
        // The free-hour button closes the sheet and opens a dialog, found by its tag, that asks
        // the user to watch the video.
        Dialog ask = AppStart.dialog(main, "show_rewarded_ad_message_tag");
        assertEquals(app.getString(R.string.support_us_video_please_watch), Steps.text(ask.findViewById(R.id.custom_dialog_title)));
        ask.findViewById(R.id.custom_dialog_positive_button).performClick();
        // The not-available toast appears at the click, before settling. The attempt count stays
        // at 3 and premium stays off.
        assertEquals(app.getString(R.string.support_us_video_not_available), ShadowToast.getTextOfLatestToast());
        AppStart.settle();
        assertEquals(3, attempts.getInt(helper.get(main)));
        assertFalse(PreferenceStore.isPrfpEnabled());
    }
}
