package com.fenvivan.fenvivan.channelDetails;

import static com.fenvivan.fenvivan.channelDetails.PlayerFixture.text;
import static com.fenvivan.fenvivan.channelDetails.PlayerFixture.swipe;
import static com.fenvivan.fenvivan.channelDetails.PlayerFixture.touch;
import static com.fenvivan.fenvivan.channelDetails.PlayerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.PlayerService;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailsActivityTest {
    private final PlayerFixture fixture;

    public ChannelDetailsActivityTest() throws Exception {
        fixture = new PlayerFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
        // The billing stand-in's purchases and the premium flag outlive a test: drop what a test put in.
        java.lang.reflect.Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
        PreferenceStore.setPrfpEnabled(false);
        PreferenceStore.setSecurityCode("");
    }

    /** The fragment of the type shown on the screen, in dialogs' own fragments too. */
    private static <T extends Fragment> T shown(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T inner = shown(fragment.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static ListView openGuide(ChannelDetailsActivity activity) throws Exception {
        activity.findViewById(R.id.controls_epg).performClick();
        AppStart.settle();
        ListView guide = dialogView(activity.tabsDialog).findViewById(R.id.program_list);
        waitFor(() -> guide.getCount() == 2);
        return guide;
    }

    private static View dialogView(DialogFragment dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void liveChannelPlaysWithTheAppsAgentAndTheChannelsReferer_controlsShowIt_fullscreenIsPremiums() throws Exception {
        ChannelDetailsActivity activity = fixture.openPlayer(0).get();

        Map<String, List<String>> headers = fixture.request("/live/one.webm");
        assertEquals(AppSettings.getInstance(activity).getUserAgent(0), headers.get("User-agent").get(0));
        assertEquals("http://ref.example/", headers.get("Referer").get(0));
        assertEquals("One", text(activity.playerView, R.id.channel_name));
        assertEquals("Now show", text(activity.playerView, R.id.translation_name));
        assertEquals(AppUtils.formatTime(activity, fixture.currentStart), text(activity.playerView, R.id.channel_time_start));
        assertEquals(AppUtils.formatTime(activity, fixture.currentEnd), text(activity.playerView, R.id.channel_time_end));

        // Behind the gate the fullscreen button brings the premium offer on the main screen.
        View fullscreen = activity.findViewById(R.id.controls_fullscreen);
        View container = activity.findViewById(R.id.player_container);
        fullscreen.performClick();
        assertFalse(activity.isFullscreen);
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(AppSettings.getInstance(activity).shouldShowPremiumDialog());

        // Bought, as the main screen's billing callback grants it, the button toggles fullscreen.
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        AppStart.start(offer);
        fullscreen.performClick();
        assertTrue(activity.isFullscreen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        fullscreen.performClick();
        assertFalse(activity.isFullscreen);
        assertTrue(container.getLayoutParams().height > 0);
    }

    @Test
    public void controlsShowTheProgrammesProgressOrThatThereIsNoGuide() throws Exception {
        Activity list = fixture.openChannelList();
        ActivityController<ChannelDetailsActivity> player = fixture.openPlayer(list, 1);
        ChannelDetailsActivity activity = player.get();
        fixture.request("/live/two.webm");
        assertEquals("Two", text(activity.playerView, R.id.channel_name));
        assertEquals(activity.getString(R.string.epg_not_available), text(activity.playerView, R.id.translation_name));
        assertEquals("", text(activity.playerView, R.id.channel_time_start));
        assertEquals("", text(activity.playerView, R.id.channel_time_left));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.channel_progress_current)).getProgress());

        // Back in the list, the other channel: half of its programme has passed.
        activity.findViewById(R.id.controls_back_to_channels).performClick();
        player.pause().stop().destroy();
        activity = fixture.openPlayer(list, 0).get();
        int progress = ((ProgressBar) activity.findViewById(R.id.channel_progress_current)).getProgress();
        assertTrue("progress " + progress, progress >= 49 && progress <= 51);
        assertTrue(text(activity.playerView, R.id.channel_time_left).matches("(29|30) min left"));
    }

    @Test
    public void pastProgrammeAndTheAiringOneFromItsBeginningPlayTheCatchupUrlOfTheChannel() throws Exception {
        ChannelDetailsActivity activity = fixture.openPlayer(0).get();
        fixture.request("/live/one.webm");
        ListView guide = openGuide(activity);
        guide.performItemClick(guide.getChildAt(0), 0, 0);
        AppStart.settle();
        Map<String, List<String>> headers = fixture.request("/live/one.webm?from=" + fixture.pastStart + "&to=" + fixture.currentStart);
        assertEquals("http://ref.example/", headers.get("Referer").get(0));
        assertTrue(activity.archiveMode);
        assertFalse(activity.tabsDialog.isAdded());
        assertEquals("Earlier", text(activity.playerView, R.id.translation_name));

        guide = openGuide(activity);
        guide.performItemClick(guide.getChildAt(1), 1, 1);
        AppStart.settle();
        View choice = dialogView(shown(activity.getSupportFragmentManager(), MultipleButtonsDialog.class));
        Button fromBeginning = choice.findViewById(R.id.custom_dialog_button_one);
        assertEquals(activity.getString(R.string.archive_from_beginning), fromBeginning.getText().toString());
        fromBeginning.performClick();
        AppStart.settle();
        fixture.request("/live/one.webm?from=" + fixture.currentStart + "&to=" + fixture.currentEnd);
        assertEquals("Now show", text(activity.playerView, R.id.translation_name));
    }

    @Test
    public void swipesSwitchTheTabsAndAChannelPickedThereIsPlayedAndClosesThem() throws Exception {
        ChannelDetailsActivity activity = fixture.openPlayer(0).get();
        fixture.request("/live/one.webm");
        ListView guide = openGuide(activity);
        View tabs = dialogView(activity.tabsDialog);
        View guideTab = tabs.findViewById(R.id.tabs_guide_container);
        RecyclerView channels = tabs.findViewById(R.id.tabs_channel_list);
        swipe(guide, -200);
        assertEquals(View.VISIBLE, channels.getVisibility());
        assertEquals(View.GONE, guideTab.getVisibility());
        swipe(channels, 200);
        assertEquals(View.VISIBLE, guideTab.getVisibility());
        assertEquals(View.GONE, channels.getVisibility());
        swipe(guide, -200);
        waitFor(() -> channels.getChildCount() == 2);

        View two = channels.getChildAt(1);
        touch(channels, two.getLeft() + two.getWidth() / 2f, two.getTop() + two.getHeight() / 2f, 0);
        // Two has no referer: none is sent.
        assertNull(fixture.request("/live/two.webm").get("Referer"));
        assertFalse(activity.tabsDialog.isAdded());
        assertEquals("Two", text(activity.playerView, R.id.channel_name));
    }

    @Test
    public void detailsShowTheProgrammeAndForThePlayingOneItsTrackCountsAndFormats() throws Exception {
        ChannelDetailsActivity activity = fixture.openPlayer(0).get();
        waitFor(() -> activity.player.getVideoFormat() != null && activity.player.getAudioFormat() != null);
        activity.findViewById(R.id.controls_info).performClick();
        AppStart.settle();
        TranslationDetailsDialogView details = new TranslationDetailsDialogView(activity);
        assertEquals("Now show", details.text(R.id.popup_translation_name));
        assertEquals("Airing", details.text(R.id.popup_translation_description));
        String quality = details.text(R.id.popup_translation_quality_description);
        assertTrue(quality, quality.startsWith("Video: 320 × 240, audio: ") && quality.endsWith("; audio tracks: 1, subtitles: 1."));
        details.view.findViewById(R.id.popup_close).performClick();
        AppStart.settle();
        assertFalse(activity.dialogShowing);

        // A programme that is not the playing one: no stream details.
        openGuide(activity).getChildAt(0).performLongClick();
        AppStart.settle();
        details = new TranslationDetailsDialogView(activity);
        assertEquals("Earlier", details.text(R.id.popup_translation_name));
        assertEquals(View.GONE, details.view.findViewById(R.id.popup_translation_quality_description).getVisibility());
    }

    private static final class TranslationDetailsDialogView {
        final View view;

        TranslationDetailsDialogView(ChannelDetailsActivity activity) {
            view = dialogView(shown(activity.getSupportFragmentManager(), com.fenvivan.fenvivan.dialogs.TranslationDetailsDialog.class));
        }

        String text(int id) {
            return PlayerFixture.text(view, id);
        }
    }

    @Test
    public void aBlockedChannelAsksForTheParentalPasswordBeforeItPlays() throws Exception {
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        AppUtils.saveParentalPassword(fixture.app, "1234");
        Activity list = fixture.openChannelList();
        ActivityController<ChannelDetailsActivity> player = fixture.openPlayer(list, 0);
        ChannelDetailsActivity activity = player.get();
        fixture.request("/live/one.webm");
        activity.findViewById(R.id.controls_parental_control).performClick();
        AppStart.settle();
        View block = dialogView(shown(activity.getSupportFragmentManager(), ParentalControlDialog.class));
        assertEquals(activity.getString(R.string.app_block_button), ((Button) block.findViewById(R.id.activate_button)).getText().toString());
        ((EditText) block.findViewById(R.id.oldPassword)).setText("1234");
        block.findViewById(R.id.activate_button).performClick();
        AppStart.settle();

        activity.findViewById(R.id.controls_back_to_channels).performClick();
        player.pause().stop().destroy();
        fixture.server.requests.clear();
        ChannelDetailsActivity blocked = fixture.openPlayer(list, 0).get();
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.parental_control_view).getVisibility());
        View ask = dialogView(shown(blocked.getSupportFragmentManager(), ParentalControlDialog.class));
        Button watch = ask.findViewById(R.id.activate_button);
        assertEquals(blocked.getString(R.string.app_watch), watch.getText().toString());
        EditText password = ask.findViewById(R.id.oldPassword);
        password.setText("0000");
        watch.performClick();
        AppStart.settle();
        assertEquals(blocked.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(fixture.server.requests.contains("/live/one.webm"));

        password.setText("1234");
        watch.performClick();
        AppStart.settle();
        fixture.request("/live/one.webm");
        assertEquals(View.GONE, blocked.findViewById(R.id.parental_control_view).getVisibility());
    }

    @Test
    public void leavingThePlayingScreenPlaysOnWithANotificationThatOpensThePlayer() throws Exception {
        ActivityController<ChannelDetailsActivity> player = fixture.openPlayer(0);
        ChannelDetailsActivity activity = player.get();
        waitFor(() -> activity.player.isPlaying());
        shadowOf(fixture.app).clearStartedServices();
        player.pause().stop();
        Intent service = shadowOf(fixture.app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) fixture.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(12031) != null);
        Notification notification = shadowOf(notifications).getNotification(12031);
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Now show", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChannelDetailsActivity.class.getName(), open.getComponent().getClassName());

        // Opened from the notification, the screen (single task) goes on with the channel and ends the service.
        while (shadowOf(fixture.app).getNextStoppedService() != null) ;
        player.newIntent(open).restart().resume();
        assertEquals(PlayerService.class.getName(), shadowOf(fixture.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.player.isPlaying());
        assertEquals(1, java.util.Collections.frequency(fixture.server.requests, "/live/one.webm"));
    }
}
