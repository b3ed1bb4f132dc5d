/*
 * Robolectric tests of the settings screen, all run against the one test application, whose shadow
 * records started activities and services and registered receivers. The first test checks the rows
 * and what two of them open. The second serves a playlist from a LocalServer and watches the guide
 * source list go from loading to empty to filled. The third turns launch on boot on and off,
 * following the intent into ForegroundService, its notification, a boot broadcast and the boot
 * receiver count.
 */
package com.fenvivan.fenvivan.settings;

import static com.fenvivan.fenvivan.ForegroundService.ForegroundServiceActions.ACTION_START_LAUNCH_ON_BOOT;
import static com.fenvivan.fenvivan.ForegroundService.ForegroundServiceActions.ACTION_STOP_LAUNCH_ON_BOOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.ForegroundService;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.SplashScreenActivity;
import com.fenvivan.fenvivan.playlists.PlaylistActivity;
import com.fenvivan.fenvivan.utils.AutoBootActivity;
import com.fenvivan.fenvivan.utils.AutoBootReceiver;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest recorded start from the activity's shadow, so each call consumes one intent,
     * and successive calls see starts in the order they happened.
     */
    private String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOffersTheScreensNothingElseOpensAndNoOtherSettings() throws Exception {
        Activity settings = Steps.openSettings(AppStart.launch(false));
        // The rows sit inside the first child of settings_rows, so counting that child's children
        // counts rows rather than the one wrapper.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.settings_rows)).getChildAt(0);
        int[] labels = {R.string.playlists_title, R.string.settings_epg_sources, R.string.parental_control_title,
                R.string.settings_app_language, R.string.settings_launch_on_boot, R.string.settings_start_from_last_channel,
                R.string.settings_start_from_favourites, R.string.item_support_us};
        // The count is checked before the loop, so an extra row fails even when the first eight
        // labels match.
        assertEquals(labels.length, rows.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(app.getString(labels[i]), Steps.text(rows.getChildAt(i)));
        }

        settings.findViewById(R.id.settings_playlists).performClick();
        assertEquals(PlaylistActivity.class.getName(), next(settings));
        settings.findViewById(R.id.settings_app_language).performClick();
        // The intent is kept rather than passed to next(), because its extra must be read too.
        Intent language = shadowOf(settings).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), language.getComponent().getClassName());
        // The default 0 differs from the expected 1, so a missing OptionsType extra fails instead
        // of passing.
        assertEquals(1, language.getIntExtra("OptionsType", 0));
        // Parental control and support us: ParentalControlTest, PremiumTest
    }

    @Test
    public void epgSourcesShowLoadingThenEmptyThenTheSourceAnImportAdded() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Activity main = AppStart.launch(false);
            Activity settings = Steps.openSettings(main);
            settings.findViewById(R.id.settings_epg_sources).performClick();
            View spinner = settings.findViewById(R.id.epg_source_loading_spinner);
            // Checked before settle(), while the load is still queued, so the spinner is caught in
            // its loading state.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            AppStart.settle();
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals(View.VISIBLE, settings.findViewById(R.id.epg_source_empty_view).getVisibility());
            settings.onBackPressed();

            // Back on the main screen the saved playlist is imported, its guide URL with it
            Steps.savePlaylist(server);
            AppStart.returnTo(main);
            // The same settings activity is clicked again, so the list is reloaded after the
            // import rather than read from the first visit.
            settings.findViewById(R.id.settings_epg_sources).performClick();
            AppStart.settle();
            RecyclerView list = settings.findViewById(R.id.epg_source_list);
            assertEquals(View.GONE, settings.findViewById(R.id.epg_source_empty_view).getVisibility());
            assertEquals(1, list.getChildCount());
            assertEquals("127.0.0.1", Steps.text(list.getChildAt(0).findViewById(R.id.epg_source_item_name)));
            assertEquals(server.url() + "/epg.xml", Steps.text(list.getChildAt(0).findViewById(R.id.epg_source_item_url)));
        }
    }

    /**
     * Counts only receivers registered at run time whose receiver is an AutoBootReceiver, so
     * receivers of other kinds do not change the figure.
     */
    private long bootReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof AutoBootReceiver).count();
    }

    @Test
    public void launchOnBootStartsTheServiceABootOpensTheAppTurningItOffStopsIt() throws Exception {
        Activity settings = Steps.openSettings(AppStart.launch(false));
        // A baseline taken before the toggle, so the later checks compare by difference and do not
        // depend on what app launch registered.
        long receivers = bootReceivers();
        // Drops the services started during launch, so the next read returns the one this click
        // starts.
        shadowOf(app).clearStartedServices();
        settings.findViewById(R.id.settings_launch_on_boot).performClick();
        assertTrue(PreferenceStore.isLaunchOnSystemStartup());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ACTION_START_LAUNCH_ON_BOOT, start.getAction());
        // Robolectric only records startService, so the service is built from the captured intent
        // and its start command is run by hand, with flags 0 and start id 1.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_launch_on_boot_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The service's boot receiver, besides the manifest's
        assertEquals(receivers + 1, bootReceivers());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast reach the receiver and the activity start it causes.
        AppStart.settle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoBootActivity.class.getName(), open.getComponent().getClassName());
        // AutoBootActivity is started from the captured intent and must in turn start the splash
        // screen.
        assertEquals(SplashScreenActivity.class.getName(), next(AppStart.start(open)));

        settings.findViewById(R.id.settings_launch_on_boot).performClick();
        assertFalse(PreferenceStore.isLaunchOnSystemStartup());
        Intent stop;
        // Earlier stop requests may be recorded, so stopped-service intents are skipped until the
        // one carrying the stop action.
        do stop = shadowOf(app).getNextStoppedService(); while (!ACTION_STOP_LAUNCH_ON_BOOT.equals(stop.getAction()));
        service.destroy();
        assertEquals(receivers, bootReceivers());

        // Nor does it leave one when destroyed with the option on, or after a stop action
        PreferenceStore.setLaunchOnSystemStartup(true);
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).destroy();
        PreferenceStore.setLaunchOnSystemStartup(false);
        // The same service gets a second command with the stop intent and start id 2 before it is
        // destroyed, covering a stop action on a running service.
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).withIntent(stop).startCommand(0, 2).destroy();
        assertEquals(receivers, bootReceivers());
    }
}
