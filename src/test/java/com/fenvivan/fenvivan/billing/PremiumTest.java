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

    @Test
    public void aPurchaseInTheStoreGrantsPremiumAndARestoreThatFindsNoneTakesItBack() throws Exception {
        Steps.launchWithPurchase();
        assertTrue(PreferenceStore.isPrfpEnabled());
        assertEquals(Keys.premiumSecurityCode(), PreferenceStore.getSecurityCode());
        assertEquals(app.getString(R.string.billing_thank_you), ShadowToast.getTextOfLatestToast());

        BillingClient.clearPurchasesForTest();
        AppStart.start(new Intent(app, MainActivity.class));
        assertFalse(PreferenceStore.isPrfpEnabled());
        assertEquals("", PreferenceStore.getSecurityCode());
    }

    @Test
    public void premiumDialogSaysPurchasesAreNotAvailableAndSupportUsShowsItsTextsAndCopyLinks() throws Exception {
        Activity main = AppStart.launch(false);
        // MainActivity asked to show it on its return
        AppSettings.getInstance(app).setShowPremiumDialog(true);
        AppStart.returnTo(main);
        Dialog sheet = AppStart.dialog(main, SupportBottomSheet.class);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.billing_error_view).getVisibility());
        assertEquals(app.getString(R.string.billing_not_available), Steps.text(sheet.findViewById(R.id.billing_error_view)));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.billing_view).getVisibility());

        Activity settings = Steps.openSettings(main);
        settings.findViewById(R.id.settings_support_us).performClick();
        AppStart.settle();
        sheet = AppStart.dialog(settings, SupportBottomSheet.class);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.billing_view).getVisibility());
        assertEquals(app.getString(R.string.support_us_description_part_2), Steps.text(sheet.findViewById(R.id.billing_description_part_2)));
        for (int button : new int[]{R.id.billing_buy_button_1, R.id.billing_buy_button_2, R.id.billing_buy_button_3}) {
            assertEquals(View.GONE, sheet.findViewById(button).getVisibility());
        }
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
    public void watchAVideoLoadsThreeTimesThenSaysTheVideoIsNotAvailable() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch(false);
        Field helper = MainActivity.class.getDeclaredField("rewardedAdHelper");
        helper.setAccessible(true);
        Field attempts = RewardedAdManager.class.getDeclaredField("loadAttempts");
        attempts.setAccessible(true);
        assertEquals(3, attempts.getInt(helper.get(main)));

        main.showRewardedAdDialog();
        AppStart.settle();
        Dialog ask = AppStart.dialog(main, "show_rewarded_ad_message_tag");
        assertEquals(app.getString(R.string.support_us_video_please_watch), Steps.text(ask.findViewById(R.id.custom_dialog_title)));
        ask.findViewById(R.id.custom_dialog_positive_button).performClick();
        assertEquals(app.getString(R.string.support_us_video_not_available), ShadowToast.getTextOfLatestToast());
        AppStart.settle();
        assertEquals(3, attempts.getInt(helper.get(main)));
        assertFalse(PreferenceStore.isPrfpEnabled());
    }
}
