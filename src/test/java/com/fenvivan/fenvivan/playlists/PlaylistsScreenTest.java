/*
 * Checks the playlist list screen reached from settings: its loading, empty and filled states, the
 * add menu's two-form choice, and that the list follows database changes. For the loading state
 * the test swaps RxJava's io scheduler for a single thread it blocks with a latch, so the screen's
 * query cannot finish until the latch is released.
 */
package com.fenvivan.fenvivan.playlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.settings.SettingsActivity;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsScreenTest extends FormSteps {
    @After
    public void resetRx() {
        // Scheduler hooks set by a test stay in place for later tests in the same JVM. They are
        // reset after each test, even one that fails before its own reset.
        RxJavaPlugins.reset();
    }

    /**
     * Opens the screen the way a user does: it taps the playlists entry in settings and starts the
     * intent that tap produced.
     */
    private Activity openFromSettings() throws Exception {
        Activity settings = AppStart.start(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settings_playlists).performClick();
        return AppStart.start(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Joins, in fixed order, the resource names of whichever of the three state views are visible.
     * For example, "empty_view recycler_view" means the list is empty but shown.
     */
    private static String visible(Activity screen) {
        String shown = "";
        for (int id : new int[]{R.id.progress_bar, R.id.empty_view, R.id.recycler_view})
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) shown += screen.getResources().getResourceEntryName(id) + " ";
        return shown.trim();
    }

    @Test
    public void anEmptyListShowsLoadingThenEmptyAndAddOffersBothForms() throws Exception {
        // While the io scheduler is held, the screen shows its loading state
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService io = Executors.newSingleThreadExecutor();
        // The only worker thread is taken by a task that waits on the latch for up to 9 seconds,
        // so any io work queued behind it waits too.
        io.submit(() -> release.await(9, TimeUnit.SECONDS));
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        Activity screen = openFromSettings();
        // While the query is held, only the progress bar shows.
        assertEquals("progress_bar", visible(screen));
        release.countDown();
        // After the latch opens, settle lets the queued query and its main-thread result run.
        AppStart.settle();
        assertEquals("empty_view recycler_view", visible(screen));
        // Reset here so the rest of the test runs on the normal io scheduler.
        RxJavaPlugins.reset();

        menu(screen, R.id.add_button);
        // A null tag selects the untagged MultipleButtonsDialog. Button one is the M3U form and
        // button two the XC form.
        assertEquals(app.getString(R.string.playlist_create_m3u8), text(inDialog(screen, null, R.id.custom_dialog_button_one)));
        assertEquals(app.getString(R.string.playlist_create_xc), text(inDialog(screen, null, R.id.custom_dialog_button_two)));
        Intent m3u = tapInDialog(screen, null, R.id.custom_dialog_button_one);
        assertEquals(SrcPlaylistActivity.class.getName(), m3u.getComponent().getClassName());
        Intent xc = tapInDialog(screen, null, R.id.custom_dialog_button_two);
        assertEquals(XCPlaylistActivity.class.getName(), xc.getComponent().getClassName());
    }

    @Test
    public void savedPlaylistsAreListedAndFollowChanges() throws Exception {
        insert(m3u("Films", "http://127.0.0.1:9/films.m3u"));
        // The second row uses an ftp address; only its name is checked below.
        insert(m3u("Series", "ftp://127.0.0.1:9/series.m3u"));
        Activity screen = openFromSettings();
        assertEquals("recycler_view", visible(screen));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Rows appear in insertion order here: Films at 0, Series at 1.
        assertEquals("Films", text(row(list, 0).findViewById(R.id.playlist_item_name)));
        assertEquals("http://127.0.0.1:9/films.m3u", text(row(list, 0).findViewById(R.id.playlist_item_source)));
        assertEquals("Series", text(row(list, 1).findViewById(R.id.playlist_item_name)));

        // A playlist saved while the screen is open joins the list
        insert(m3u("Later", "http://127.0.0.1:9/later.m3u"));
        // settle lets the list's observed query deliver the new contents before the count is read.
        AppStart.settle();
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
