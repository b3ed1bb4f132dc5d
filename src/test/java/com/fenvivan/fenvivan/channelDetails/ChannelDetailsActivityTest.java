/*
 * Drives the player screen through real app starts against a local HTTP server. The server serves
 * a two-channel playlist, a guide for the first channel and a small generated WebM stream, and a
 * VP8 decoder is registered in the shadowed codec list. Each test saves the playlist, launches the
 * app, opens the News group and taps a channel, then reads the player's stream requests and their
 * headers from the server's records. The player's thread follows the Robolectric clock, so waitFor
 * and touch advance the main looper and settle the app between steps. Each test instance builds
 * its own server, and the server is stopped after the test.
 */
package com.fenvivan.fenvivan.channelDetails;

import static com.fenvivan.fenvivan.channelList.ChannelListScreen.programme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.PlayerService;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.channelList.ChannelListScreen;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;
import com.fenvivan.fenvivan.dialogs.TranslationDetailsDialog;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the player does, from the app's start: group News (One: catch-up, referer, guide; Two: none), WebM streams. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with each test instance, so every test gets its own server on a free port, which
     * closeServer stops.
     */
    private final LocalServer server = new LocalServer();
    /**
     * Times are in seconds. The airing programme began 30 minutes ago and ends in 30, and the
     * earlier one ran for the 90 minutes before it. With the clock at 10,000 s, currentStart is
     * 8,200, pastStart is 2,800 and currentEnd is 11,800, which is why the controls show half of
     * it passed and 29 or 30 minutes left.
     */
    private final long currentStart = System.currentTimeMillis() / 1000 - 1800;
    private final long pastStart = currentStart - 5400;
    private final long currentEnd = currentStart + 3600;

    public ChannelDetailsActivityTest() throws Exception {
        String url = server.url();
        // Channel One has append catch-up with a ${start}/${end} template, so a programme from
        // 2,800 to 8,200 plays at /live/one.webm?from=2800&to=8200. The |referer= part of its URL
        // becomes the Referer header. Channel Two has neither, and url-tvg points the app at the
        // guide.
        server.put("/list.m3u", "#EXTM3U url-tvg=\"" + url + "/epg.xml\"\n#EXTINF:-1 tvg-id=\"one\" catchup=\"append\""
                + " catchup-source=\"?from=${start}&to=${end}\" catchup-days=\"3\" group-title=\"News\",One\n"
                + url + "/live/one.webm|referer=http://ref.example/\n#EXTINF:-1 group-title=\"News\",Two\n" + url + "/live/two.webm\n");
        // Only channel one is in the guide, with the earlier programme first and then the airing
        // one.
        server.put("/epg.xml", "<tv><channel id=\"one\"><display-name>One</display-name></channel>"
                + programme(pastStart, currentStart, "Earlier") + programme(currentStart, currentEnd, "Now show") + "</tv>");
        // Both channels serve the same generated stream. Catch-up URLs also get it, because the
        // server falls back to the path when the full URI has no body.
        server.put("/live/one.webm", webm()).put("/live/two.webm", webm());
        // Adds a VP8 decoder for 320 × 240 video to the shadowed codec list, so the player can
        // take the video track. The stream details checked later show this size.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vp8").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 320, 240))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The decoder under that name has 1000-byte input and output buffers and a callback that
        // writes nothing, so decoding only moves buffers along.
        ShadowMediaCodec.addDecoder("test.vp8", new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> { }));
    }

    @After
    public void closeServer() {
        // Stops the server after each test, so its port and thread do not outlive the test.
        server.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The window of the showing dialog of the type. */
    private static View dialog(Activity activity, Class<?> type) {
        return AppStart.dialog(activity, type).getWindow().getDecorView();
    }

    /**
     * Clicks and then settles, so any dialog or screen the click opens is in place for the next
     * lookup.
     */
    private static void tap(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        AppStart.settle();
    }

    /**
     * Opens the guide from the player's EPG control and waits until both programmes are listed, so
     * it only fits channel One.
     */
    private static ListView openGuide(ChannelDetailsActivity activity) throws Exception {
        tap(activity.playerView, R.id.controls_epg);
        ListView guide = dialog(activity, ChannelTabsDialog.class).findViewById(R.id.program_list);
        waitFor(() -> guide.getCount() == 2);
        return guide;
    }

    /**
     * fromX sets the starting point as a fraction of the width, at mid height. The tests start at
     * 0.25 for brightness and 0.75 for volume.
     */
    private static void swipe(View view, float fromX, float dx, float dy) throws Exception {
        touch(view, view.getWidth() * fromX, view.getHeight() / 2f, dx, dy);
    }

    @Test
    public void livePlaysWithAppAgentAndChannelReferer_controlsShowIt_fullscreenIsPremium() throws Exception {
        // Position 0 is One. request waits for the live stream's request and returns the headers
        // it carried; the server stores header names with only their first letter capital, hence
        // "User-agent".
        ChannelDetailsActivity activity = openPlayer(0).get();
        Map<String, List<String>> headers = request("/live/one.webm");
        assertEquals(AppSettings.getInstance(activity).getUserAgent(0), headers.get("User-agent").get(0));
        assertEquals("http://ref.example/", headers.get("Referer").get(0));
        // The controls show the channel, the airing programme and its start and end, formatted as
        // the app formats times.
        View controls = activity.playerView;
        assertEquals("One", text(controls, R.id.channel_name));
        assertEquals("Now show", text(controls, R.id.translation_name));
        assertEquals(AppUtils.formatTime(activity, currentStart), text(controls, R.id.channel_time_start));
        assertEquals(AppUtils.formatTime(activity, currentEnd), text(controls, R.id.channel_time_end));

        // Behind the gate the fullscreen button brings the main screen forward with the premium offer.
        View fullscreen = activity.findViewById(R.id.controls_fullscreen);
        fullscreen.performClick();
        assertFalse(activity.isFullscreen);
        // The next started screen is MainActivity, and the premium sheet flag is set.
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(AppSettings.getInstance(activity).shouldShowPremiumDialog());

        // Bought, as the main screen's billing callback grants it, the button toggles fullscreen.
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        // Starting the saved intent runs the main screen with the purchase in the store. After
        // that the same button enters fullscreen, where the container fills the height, and leaves
        // it again, back to a positive fixed height.
        AppStart.start(offer);
        fullscreen.performClick();
        assertTrue(activity.isFullscreen);
        View container = activity.findViewById(R.id.player_container);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        fullscreen.performClick();
        assertFalse(activity.isFullscreen);
        assertTrue(container.getLayoutParams().height > 0);
    }

    @Test
    public void controlsShowProgrammeProgressOrNoGuide() throws Exception {
        Activity list = openChannelList();
        // Position 1 is Two, which has no guide, so there is no programme, no time left and an
        // empty progress bar.
        ActivityController<ChannelDetailsActivity> player = openPlayer(list, 1);
        ChannelDetailsActivity activity = player.get();
        request("/live/two.webm");
        assertEquals(activity.getString(R.string.epg_not_available), text(activity.playerView, R.id.translation_name));
        assertEquals("", text(activity.playerView, R.id.channel_time_left));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.channel_progress_current)).getProgress());

        // Back in the list, the other channel: half of its programme has passed.
        activity.findViewById(R.id.controls_back_to_channels).performClick();
        // The old player is torn down before One is opened from the same list, which stays in
        // place while only the player is replaced.
        player.pause().stop().destroy();
        activity = openPlayer(list, 0).get();
        // With 30 of the programme's 60 minutes gone, progress is about 50. The ranges allow for
        // the time that passes between setting the fields and the check.
        int progress = ((ProgressBar) activity.findViewById(R.id.channel_progress_current)).getProgress();
        assertTrue("progress " + progress, progress >= 49 && progress <= 51);
        assertTrue(text(activity.playerView, R.id.channel_time_left).matches("(29|30) min left"));
    }

    @Test
    public void pastProgrammeAndAiringOneFromItsBeginningPlayTheCatchupUrl() throws Exception {
        ChannelDetailsActivity activity = openPlayer(0).get();
        request("/live/one.webm");
        ListView guide = openGuide(activity);
        // Row 0 is the earlier programme. Picking it plays its catch-up URL with the channel's
        // Referer, switches to archive mode and closes the tabs.
        guide.performItemClick(guide.getChildAt(0), 0, 0);
        AppStart.settle();
        Map<String, List<String>> headers = request("/live/one.webm?from=" + pastStart + "&to=" + currentStart);
        assertEquals("http://ref.example/", headers.get("Referer").get(0));
        assertTrue(activity.archiveMode);
        assertFalse(activity.tabsDialog.isAdded());
        assertEquals("Earlier", text(activity.playerView, R.id.translation_name));

        guide = openGuide(activity);
        // Row 1 is the airing programme, so the app asks how to play it. Its first button plays
        // the catch-up URL from the programme's start to its end.
        guide.performItemClick(guide.getChildAt(1), 1, 1);
        AppStart.settle();
        View choice = dialog(activity, MultipleButtonsDialog.class);
        assertEquals(activity.getString(R.string.archive_from_beginning), text(choice, R.id.custom_dialog_button_one));
        tap(choice, R.id.custom_dialog_button_one);
        request("/live/one.webm?from=" + currentStart + "&to=" + currentEnd);
        assertEquals("Now show", text(activity.playerView, R.id.translation_name));
    }

    @Test
    public void swipesSwitchTabs_pickedChannelPlaysAndClosesThem() throws Exception {
        ChannelDetailsActivity activity = openPlayer(0).get();
        request("/live/one.webm");
        ListView guide = openGuide(activity);
        View tabs = dialog(activity, ChannelTabsDialog.class);
        View guideTab = tabs.findViewById(R.id.tabs_guide_container);
        RecyclerView channels = tabs.findViewById(R.id.tabs_channel_list);
        // A leftward 200-pixel drag on the guide shows the channel list, and a rightward one
        // brings the guide back. One more leftward drag shows the channels again, and the test
        // waits for both rows to be laid out.
        swipe(guide, 0.5f, -200, 0);
        assertEquals(View.VISIBLE, channels.getVisibility());
        swipe(channels, 0.5f, 200, 0);
        assertEquals(View.VISIBLE, guideTab.getVisibility());
        swipe(guide, 0.5f, -200, 0);
        waitFor(() -> channels.getChildCount() == 2);

        View two = channels.getChildAt(1);
        // A touch with no movement is a tap, here on the middle of the second row.
        touch(channels, two.getLeft() + two.getWidth() / 2f, two.getTop() + two.getHeight() / 2f, 0, 0);
        // Two has no referer.
        assertNull(request("/live/two.webm").get("Referer"));
        // Playing the picked channel closes the tabs, and the controls show its name.
        assertFalse(activity.tabsDialog.isAdded());
        assertEquals("Two", text(activity.playerView, R.id.channel_name));
    }

    @Test
    public void detailsShowProgrammeAndForThePlayingOneTrackCountsAndFormats() throws Exception {
        ChannelDetailsActivity activity = openPlayer(0).get();
        // Details need the formats of both tracks, which are known only after the player has read
        // the stream.
        waitFor(() -> activity.player.getVideoFormat() != null && activity.player.getAudioFormat() != null);
        tap(activity.playerView, R.id.controls_info);
        View details = dialog(activity, TranslationDetailsDialog.class);
        assertEquals("Now show", text(details, R.id.popup_translation_name));
        String quality = text(details, R.id.popup_translation_quality_description);
        // The video size comes from the stream and the registered decoder. The generated stream
        // has one audio track and one text track, counted as audio tracks 1 and subtitles 1. The
        // playback state is added to the failure message.
        assertTrue(quality + activity.player.getPlaybackState(), quality.startsWith("Video: 320 × 240, audio: ") && quality.endsWith("; audio tracks: 1, subtitles: 1."));
        tap(details, R.id.popup_close);
        // Closing the details clears the activity's dialog flag.
        assertFalse(activity.dialogShowing);

        // A programme that is not the playing one: no stream details.
        openGuide(activity).getChildAt(0).performLongClick();
        AppStart.settle();
        details = dialog(activity, TranslationDetailsDialog.class);
        assertEquals("Earlier", text(details, R.id.popup_translation_name));
        assertEquals(View.GONE, details.findViewById(R.id.popup_translation_quality_description).getVisibility());
    }

    /** Opens the player's parental control, which offers this action, and gives the password. */
    private static void parentalControl(ChannelDetailsActivity activity, int action) throws Exception {
        tap(activity.playerView, R.id.controls_parental_control);
        View dialog = dialog(activity, ParentalControlDialog.class);
        // The activate button's label tells which action the dialog offers, block or unblock, so a
        // wrong state fails here before the password is entered.
        assertEquals(activity.getString(action), text(dialog, R.id.activate_button));
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText("1234");
        tap(dialog, R.id.activate_button);
    }

    @Test
    public void aChannelBlockedFromThePlayerIsMarkedAsksThePasswordBeforeItPlaysAndIsUnblockedWithIt() throws Exception {
        // The purchase is in the store and the password 1234 is saved before the app starts.
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        AppUtils.saveParentalPassword(app, "1234");
        Activity list = openChannelList();
        ActivityController<ChannelDetailsActivity> player = openPlayer(list, 0);
        ChannelDetailsActivity activity = player.get();
        request("/live/one.webm");
        // Blocking from the player applies to the channel the app holds as current.
        parentalControl(activity, R.string.app_block_button);
        assertTrue(PreferenceStore.isBlocked(PrefsHelper.getCurrentChannel()));

        activity.findViewById(R.id.controls_back_to_channels).performClick();
        player.pause().stop().destroy();
        // The list marks it
        GridView grid = AppStart.start(new Intent(app, ChannelListActivity.class)).findViewById(R.id.channel_list_grid);
        View cell = grid.getChildAt(0).findViewById(R.id.channel_item_background_view);
        assertEquals(R.drawable.cell_background_red, shadowOf(cell.getBackground()).getCreatedFromResId());
        // Clearing the records makes the later check see only requests made after the channel is
        // opened again.
        server.requests.clear();
        activity = openPlayer(list, 0).get();
        // A blocked channel opens behind the parental overlay, with the password dialog offering
        // to watch. A wrong password sets an error on the field, and no stream is requested.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parental_control_view).getVisibility());
        View ask = dialog(activity, ParentalControlDialog.class);
        assertEquals(activity.getString(R.string.app_watch), text(ask, R.id.activate_button));
        EditText password = ask.findViewById(R.id.oldPassword);
        password.setText("0000");
        tap(ask, R.id.activate_button);
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(server.requests.contains("/live/one.webm"));

        // The right password starts the stream and hides the overlay. The same dialog then offers
        // unblocking, which lifts the block.
        password.setText("1234");
        tap(ask, R.id.activate_button);
        request("/live/one.webm");
        assertEquals(View.GONE, activity.findViewById(R.id.parental_control_view).getVisibility());
        parentalControl(activity, R.string.app_unblock_button);
        assertFalse(PreferenceStore.isBlocked(PrefsHelper.getCurrentChannel()));
    }

    @Test
    public void leavingWhilePlayingPlaysOnWithNotificationThatOpensThePlayer() throws Exception {
        ActivityController<ChannelDetailsActivity> player = openPlayer(0);
        ChannelDetailsActivity activity = player.get();
        waitFor(() -> activity.player.isPlaying());
        // Started services are cleared first, so the next one read is the one that stopping the
        // player starts.
        shadowOf(app).clearStartedServices();
        player.pause().stop();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());

        // The service is built from that very intent and given a start command. It then posts
        // notification 12031 with the channel and the airing programme.
        Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(12031) != null);
        Notification notification = shadowOf(notifications).getNotification(12031);
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Now show", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens the player screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChannelDetailsActivity.class.getName(), open.getComponent().getClassName());

        // Opened from the notification, the screen (single task) goes on with the channel and ends the service.
        while (shadowOf(app).getNextStoppedService() != null) ;
        player.newIntent(open).restart().resume();
        // The while loop emptied the stopped-service queue, so the next stopped service is the one
        // the return ends. A single request for the stream shows that playback went on without
        // fetching it again.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.player.isPlaying());
        assertEquals(1, Collections.frequency(server.requests, "/live/one.webm"));
    }

    @Test
    public void dragsSetVolumeBrightnessOrSeekArchive_pauseShowsPlayButton() throws Exception {
        ChannelDetailsActivity activity = openPlayer(0).get();
        waitFor(() -> activity.player.isPlaying());
        View video = activity.playerView;
        View level = activity.findViewById(R.id.volume_brightness_view);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is read before the drag. An upward 300-pixel drag at three quarters of the width
        // raises it and shows the level view.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipe(video, 0.75f, 0, -300);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertEquals(View.VISIBLE, level.getVisibility());
        // A downward drag on the left quarter lowers the window brightness to between zero and one
        // half. The label shows it as a rounded percentage, so 0.3 reads "30%".
        swipe(video, 0.25f, 0, 300);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue("brightness " + brightness, brightness > 0 && brightness < 0.5f);
        assertEquals(Math.round(brightness * 100) + "%", text(level, R.id.text_view_volume_brightness));
        // A second of idle looper time hides the level view.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, level.getVisibility());

        // In the archive a sideways drag (away from the play button in the middle) seeks.
        ListView guide = openGuide(activity);
        // Picking the earlier programme puts the player in archive mode, where drags seek.
        guide.performItemClick(guide.getChildAt(0), 0, 0);
        AppStart.settle();
        long[] seekedTo = {-1};
        // Keeps the target position of the latest seek, which stays -1 until a seek happens.
        activity.player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seekedTo[0] = to.positionMs;
            }
        });
        // A 200-pixel rightward drag seeks forward by at least 10 s without opening the tabs. The
        // seek-minutes view is gone once the touch ends.
        swipe(video, 0.25f, 200, 0);
        assertFalse(activity.tabsDialog.isAdded());
        assertTrue("seeked to " + seekedTo[0], seekedTo[0] >= 10_000);
        assertEquals(View.GONE, activity.findViewById(R.id.seek_minutes_view).getVisibility());

        View playButton = activity.findViewById(R.id.play_button_view);
        // Pausing shows the play button, and a click on it resumes playback and hides the button.
        activity.player.pause();
        assertEquals(View.VISIBLE, playButton.getVisibility());
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(View.GONE, playButton.getVisibility());
    }

    /** Saves the playlist as its form does, starts the app and opens the group News. */
    private Activity openChannelList() throws Exception {
        // The playlist is saved enabled before the launch, which then downloads it and the guide
        // it names.
        AppStart.savePlaylist(Playlist.builder().setName("Local").setUrl(server.url() + "/list.m3u").setStatusEnabled(true)
                .setUpdateFrequency(3).build());
        Activity main = AppStart.launch(false);
        // The guide request shows the download started, and awaitEpgUpdate then waits until the
        // guide update is done.
        waitFor(() -> server.requests.contains("/epg.xml"));
        AppStart.awaitEpgUpdate();
        Activity list = ChannelListScreen.openGroup(main, 2);
        GridView grid = list.findViewById(R.id.channel_list_grid);
        // Waits for both channels and for One's programme title, so guide data is in the list
        // before a channel is tapped.
        waitFor(() -> grid.getChildCount() == 2 && !((Channel) grid.getItemAtPosition(0)).getEpgTitle().isEmpty());
        return list;
    }

    private ActivityController<ChannelDetailsActivity> openPlayer(int position) throws Exception {
        return openPlayer(openChannelList(), position);
    }

    /** Taps the channel, starts the player with the intent sent. */
    private ActivityController<ChannelDetailsActivity> openPlayer(Activity list, int position) throws Exception {
        GridView grid = list.findViewById(R.id.channel_list_grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The tap only starts an intent. The player is built from that intent by hand, set up
        // through resume and then settled.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ChannelDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChannelDetailsActivity> player = Robolectric.buildActivity(ChannelDetailsActivity.class, intent).setup();
        AppStart.settle();
        return player;
    }

    private Map<String, List<String>> request(String path) throws Exception {
        // Waits for the first request to exactly this URI and returns its headers. The handler
        // appends one entry to each list per request, so the same index pairs a URI with its
        // headers.
        waitFor(() -> server.requests.contains(path));
        return server.headers.get(server.requests.indexOf(path));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The player's thread works by the clock, which only moves when moved.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            // Runs at most 60 rounds of 10 ms, 600 ms of looper time. If the condition stays false
            // the method returns quietly, and the caller's asserts fail.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            AppStart.settle();
        }
    }

    /** A finger's tap on the view at (x, y), or a quick swipe from there by (dx, dy). */
    private static void touch(View view, float x, float y, float dx, float dy) throws Exception {
        long time = SystemClock.uptimeMillis();
        // A swipe takes one move per 10 pixels, at least 4, spaced 10 ms apart. A 200-pixel drag
        // gives 20 moves and lifts at 210 ms, while a tap has no moves and lifts after 10 ms.
        int moves = dx != 0 || dy != 0 ? (int) Math.max(4, Math.hypot(dx, dy) / 10) : 0;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            // Each move is an even fraction of the offset, so the last move and the lift land
            // exactly at (x + dx, y + dy).
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + moves * 10 + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppStart.settle();
    }

    // VP8 (320x240, stand-in decoder), PCM, text: a frame every 10 s for 10 min, sound only at first (so the play
    // position follows the test's clock, not the stand-in audio track's).
    private static byte[] webm() {
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        // Makes 60 groups, one every 10 s from 0 to 590,000 ms, each with its time in three bytes
        // and a 64-byte block. Only the first group also carries a 1600-byte block. For example,
        // 10,000 ms is written as 0x00 0x27 0x10.
        for (int ms = 0; ms < 600_000; ms += 10_000) {
            clusters.writeBytes(el(0x1F43B675, el(0xE7, b(ms >> 16, ms >> 8, ms)), el(0xA3, b(0x81, 0, 0, 0x80), new byte[64]),
                    ms == 0 ? el(0xA3, b(0x82, 0, 0, 0x80), new byte[1600]) : new byte[0]));
        }
        // The stream is a header element followed by one element that holds the settings, the
        // three track entries and then the time groups in order.
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes())), el(0x18538067, el(0x1549A966, el(0x2AD7B1, b(0x0F, 0x42, 0x40))),
                el(0x1654AE6B, track(1, 1, "V_VP8", el(0xE0, el(0xB0, b(1, 0x40)), el(0xBA, b(0, 0xF0)))),
                        track(2, 2, "A_PCM/INT/LIT", el(0xE1, el(0xB5, b(0x45, 0xFA, 0, 0)), el(0x9F, b(1)), el(0x6264, b(16)))),
                        track(3, 0x11, "S_TEXT/UTF8")),
                clusters.toByteArray()));
    }

    private static byte[] track(int number, int type, String codec, byte[]... settings) {
        // Writes the number twice, then the type, the codec name and any settings; the subtitle
        // track has no settings.
        return el(0xAE, el(0xD7, b(number)), el(0x73C5, b(number)), el(0x83, b(type)), el(0x86, codec.getBytes()), cat(settings));
    }

    /** An EBML element: its id, a 4-byte size, then the parts. */
    private static byte[] el(int id, byte[]... parts) {
        byte[] body = cat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // OutputStream.write keeps only the low 8 bits, so each step writes one id byte, starting
        // at the highest nonzero one. For example, 0x4282 gives 0x42 0x82, and 0xE7 stays one
        // byte.
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) out.write(id >>> shift);
        // The size is 0x10 followed by the body length in three bytes, so a body must stay below
        // 16,777,216 bytes. A 1600-byte body gives 0x10 0x00 0x06 0x40.
        out.writeBytes(b(0x10, body.length >> 16, body.length >> 8, body.length));
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static byte[] b(int... values) {
        // Keeps the low 8 bits of each value, so b(ms >> 16, ms >> 8, ms) gives a big-endian
        // 24-bit number.
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] cat(byte[]... parts) {
        // Joins the parts in order. An empty array adds nothing, which is how the groups after the
        // first leave out the extra block.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
