/*
 * Drives the app's main screen under Robolectric, starting each case from launch. Covered: the
 * splash delay and premium last-channel preview, start-from-last-channel and
 * start-from-favourites, group list and grid views with search, the playlist selector, the
 * one-time what's-new dialog, the don't-keep-activities warning and double back to exit. Playlists
 * are entered through SrcPlaylistActivity by save and served from a LocalServer closed by
 * try-with-resources. Screens opened by a click are checked through Robolectric's record of the
 * next started activity. MigrationTest reuses m3u and shownGroups.
 */
package com.fenvivan.fenvivan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.SplashScreenActivity;
import com.fenvivan.fenvivan.SplashScreenTvActivity;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.channelList.ChannelListScreen;
import com.fenvivan.fenvivan.dialogs.WhatsNewDialog;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.SrcPlaylistActivity;
import com.fenvivan.fenvivan.settings.Steps;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the main screen does, each from the launcher's start, with playlists saved through their form. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds one channel per group, named after the group plus " 1", with a URL on port 1 of
     * 127.0.0.1. For example, m3u("News", "Sport") gives "News 1" in News and "Sport 1" in Sport.
     */
    static String m3u(String... groups) {
        StringBuilder body = new StringBuilder("#EXTM3U\n");
        for (String group : groups) {
            body.append("#EXTINF:-1 group-title=\"").append(group).append("\",").append(group).append(" 1\n")
                    .append("http://127.0.0.1:1/live/").append(group).append(".m3u8\n");
        }
        return body.toString();
    }

    /** Fills and saves the M3U form, as the user does. */
    private void save(String name, String url) throws Exception {
        // A fresh form each call; the save menu item stores the playlist.
        Activity activity = AppStart.start(new Intent(app, SrcPlaylistActivity.class));
        ((TextView) activity.findViewById(R.id.name_input)).setText(name);
        ((TextView) activity.findViewById(R.id.url_input)).setText(url);
        shadowOf(activity).clickMenuItem(R.id.save);
        // settle lets the save's pending work run. The form finishing afterwards shows the save
        // was accepted rather than rejected by validation.
        AppStart.settle();
        assertTrue(activity.isFinishing());
    }

    static List<String> shownGroups(MainActivity main) {
        // Reads only the rows currently attached to the RecyclerView, in display order.
        RecyclerView list = main.findViewById(R.id.group_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((TextView) list.getChildAt(i)).getText().toString());
        return labels;
    }

    private static String nextScreen(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so a later call sees
        // the next start or null. The tests below rely on that null after returnTo.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static int icon(Menu menu, int id) {
        // Compares icons by the drawable resource id they were created from.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void splashShowsThePremiumLastChannelOptionAndOpensTheMainScreenAfterOneAndAHalfSeconds() throws Exception {
        // These preferences are set before any purchase. The unpaid splash keeps its layout hidden
        // yet still opens the main screen after 1500 ms.
        PrefsHelper.setStartAppFromLastChannel(true);
        PrefsHelper.setLastOpenedChannel(Channel.builder().name("Last news").url("http://127.0.0.1:1/last").build());
        Activity unpaid = AppStart.start(new Intent(app, SplashScreenActivity.class));
        assertEquals(View.GONE, unpaid.findViewById(R.id.splash_screen_layout).getVisibility());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen(unpaid));

        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        AppStart.launch(false);
        // Both the phone and TV splash screens must show the last channel's title once purchased.
        for (Class<?> type : Arrays.asList(SplashScreenActivity.class, SplashScreenTvActivity.class)) {
            Activity splash = AppStart.start(new Intent(app, type));
            assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_screen_layout).getVisibility());
            assertEquals("Last news", ((TextView) splash.findViewById(R.id.splash_screen_title)).getText().toString());
            // The 1400 ms and 100 ms steps sum to 1500 ms, showing the main screen starts no
            // earlier than that.
            ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
            assertNull(shadowOf(splash).getNextStartedActivity());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(MainActivity.class.getName(), nextScreen(splash));
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void withPremiumStartFromTheLastChannelOpensThePlayerOnTheChannelLastPlayedOnceALaunch() throws Exception {
        try (LocalServer server = new LocalServer().put("/tv.m3u", m3u("News", "Sport"))) {
            save("Home", server.url() + "/tv.m3u");
            Activity main = Steps.launchWithPurchase();
            Steps.openSettings(main).findViewById(R.id.settings_start_from_last_channel).performClick();
            // The shown groups are All channels, Favourites, News and Sport, so index 3 opens
            // Sport, whose grid holds only "Sport 1".
            Activity list = ChannelListScreen.openGroup(main, 3);
            GridView grid = list.findViewById(R.id.channel_list_grid);
            ChannelListScreen.until(() -> grid.getChildCount() == 1);
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            // Running the player started by the click is what records "Sport 1" as the channel
            // last played.
            AppStart.start(shadowOf(list).getNextStartedActivity());

            // Two launches show the player opens again on every new launch.
            for (int launch = 0; launch < 2; launch++) {
                // The current channel is cleared first, so the player's channel must come from the
                // last-played record.
                PrefsHelper.setCurrentChannel(Channel.builder().build());
                main = AppStart.launch(false);
                assertEquals(ChannelDetailsActivity.class.getName(), nextScreen(main));
                assertEquals("Sport 1", PrefsHelper.getCurrentChannel().getName());
                // Returning to the same activity must not start the player a second time.
                AppStart.returnTo(main);
                assertNull(shadowOf(main).getNextStartedActivity());
            }
        }
    }

    @Test
    public void startFromFavouritesOpensTheFavouritesOnceALaunch() throws Exception {
        try (LocalServer server = new LocalServer().put("/tv.m3u", m3u("News", "Sport"))) {
            save("Home", server.url() + "/tv.m3u");
            Activity main = AppStart.launch(false);
            // Without the setting, launch starts no other screen.
            assertNull(shadowOf(main).getNextStartedActivity());
            Steps.openSettings(main).findViewById(R.id.settings_start_from_favourites).performClick();
            main = AppStart.launch(false);
            assertEquals(ChannelListActivity.class.getName(), nextScreen(main));
            assertEquals("Favourites", PrefsHelper.getCurrentGroup().getName());
            AppStart.returnTo(main);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void groupsShowAsListOrGridFilterAsTypedAndOpenTheirChannelList() throws Exception {
        try (LocalServer server = new LocalServer().put("/tv.m3u", m3u("News", "Sport"))) {
            save("Home", server.url() + "/tv.m3u");
            MainActivity main = (MainActivity) AppStart.launch(false);
            // The two fixed entries come first, then the imported groups in playlist order.
            assertEquals(Arrays.asList("All channels", "Favourites", "News", "Sport"), shownGroups(main));
            RecyclerView list = main.findViewById(R.id.group_list);
            assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

            // Switching to grid swaps the layout manager and the accept icons of the two view
            // items.
            shadowOf(main).clickMenuItem(R.id.change_view_grid);
            assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
            Menu menu = main.binding.toolbar.getMenu();
            assertEquals(R.drawable.ic_24_accept, icon(menu, R.id.change_view_grid));
            assertEquals(R.drawable.ic_24_accept_off, icon(menu, R.id.change_view_list));

            // A new launch must keep the grid choice.
            main = (MainActivity) AppStart.launch(false);
            list = main.findViewById(R.id.group_list);
            assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
            assertEquals(R.drawable.ic_24_accept, icon(main.binding.toolbar.getMenu(), R.id.change_view_grid));

            // The search item is expanded and settled before a query is set.
            main.binding.toolbar.getMenu().findItem(R.id.search_group).expandActionView();
            AppStart.settle();
            // "SPO" is expected to match "Sport", so filtering ignores case.
            main.searchView.setQuery("SPO", false);
            AppStart.settle();
            assertEquals(Arrays.asList("Sport"), shownGroups(main));

            // After filtering, row 0 is Sport, and clicking it stores Sport as the current group.
            list.getChildAt(0).performClick();
            assertEquals(ChannelListActivity.class.getName(), nextScreen(main));
            assertEquals("Sport", PrefsHelper.getCurrentGroup().getId());
        }
    }

    @Test
    public void selectorListsPlaylistsWithAnAvailableSourceAndPickingOneReloadsItsGroups() throws Exception {
        try (LocalServer server = new LocalServer().put("/a.m3u", m3u("News")).put("/b.m3u", m3u("Movies"))) {
            save("A", server.url() + "/a.m3u");
            // "missing.m3u" names no app file, so this playlist has no available source. With only
            // A available, the selector stays hidden.
            save("Missing file", "missing.m3u");
            MainActivity main = (MainActivity) AppStart.launch(false);
            assertEquals(View.GONE, main.binding.playlistSelector.getVisibility());

            // B is a second available playlist, so the selector shows after returning to the main
            // screen and lists 2 rows, A and B.
            save("B", server.url() + "/b.m3u");
            AppStart.returnTo(main);
            assertEquals(View.VISIBLE, main.binding.playlistSelector.getVisibility());
            main.binding.playlistSelector.performClick();
            assertTrue(main.popupWindow.isShowing());
            RecyclerView rows = main.binding.playlistList;
            assertEquals(2, rows.getAdapter().getItemCount());
            // Measuring and laying out the list attaches its row views, so the second row can be
            // clicked.
            rows.measure(0, 0);
            rows.layout(0, 0, 800, 800);
            // Row 1 is B. Picking it closes the popup, makes B the default playlist and reloads
            // the groups to B's Movies.
            rows.getChildAt(1).performClick();
            AppStart.settle();

            assertFalse(main.popupWindow.isShowing());
            assertEquals("B", PrefsHelper.getDefaultPlaylist().getName());
            assertEquals("B", ((TextView) main.findViewById(R.id.playlist_list_name)).getText().toString());
            assertEquals(Arrays.asList("All channels", "Favourites", "Movies"), shownGroups(main));
        }
    }

    @Test
    public void whatsNewShowsOnce() throws Exception {
        // The first launch shows the dialog, and any later launch does not.
        assertNotNull(AppStart.dialog(AppStart.launch(false), WhatsNewDialog.class));
        assertNull(AppStart.dialog(AppStart.launch(false), WhatsNewDialog.class));
    }

    @Test
    public void dontKeepActivitiesWarningOpensTheDeveloperSettingsOrSaysItCannot() throws Exception {
        // With ALWAYS_FINISH_ACTIVITIES set to 1, launch shows the warning dialog under its tag.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        MainActivity main = (MainActivity) AppStart.launch(false);
        Dialog warning = AppStart.dialog(main, "always_finish_activities_tag");
        assertEquals(app.getString(R.string.error_finish_activities),
                ((TextView) warning.findViewById(R.id.custom_dialog_title)).getText().toString());
        warning.findViewById(R.id.custom_dialog_positive_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // After checkActivities(true), Robolectric throws when no activity resolves an intent. The
        // positive button then starts nothing and shows the generic error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main = (MainActivity) AppStart.launch(false);
        AppStart.dialog(main, "always_finish_activities_tag").findViewById(R.id.custom_dialog_positive_button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnceShowsTheToastAndTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch(false);
        main.onBackPressed();
        assertEquals(app.getString(R.string.app_double_press_to_exit), ShadowToast.getTextOfLatestToast());
        // After 2000 ms the first press no longer counts, so the next press only shows the toast
        // again. The third press, right after, finishes the activity.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

}
