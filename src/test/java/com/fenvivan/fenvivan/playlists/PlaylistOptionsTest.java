/*
 * Drives the option pickers that the playlist form and the settings screen open, and checks what
 * each pick shows and what ends up stored. The form is held in an ActivityController so it can be
 * stopped while the options screen runs and brought back afterwards, the same lifecycle a real
 * return takes. The helper pick chains these steps for one form row.
 */
package com.fenvivan.fenvivan.playlists;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.dao.EpgSourceDao;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.settings.OptionsActivity;
import com.fenvivan.fenvivan.settings.SettingsActivity;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistOptionsTest extends FormSteps {
    /** Taps the form's row, picks in the OptionsActivity it opens, and returns what the row shows back on the form. */
    private String pick(ActivityController<SrcPlaylistActivity> form, int rowId, int optionsType, int choice) throws Exception {
        // The tappable view is the inner R.id.row inside each form row, not the row container
        // itself.
        form.get().findViewById(rowId).findViewById(R.id.row).performClick();
        Intent intent = shadowOf(form.get()).getNextStartedActivity();
        // The options screen learns which list to show from the OptionsType extra. 0 is the
        // default when the extra is missing, so a row that started no typed picker fails here.
        assertEquals(optionsType, intent.getIntExtra("OptionsType", 0));
        // Stopping the form before starting the options screen mirrors the real stack order, so
        // the form's restart path runs when it comes back.
        form.pause().stop();
        Activity options = AppStart.start(intent);
        choose(options, choice);
        // Only for type 17 does the test press back to leave the options screen. For the other
        // types the pick alone must leave it finishing, as the next assertion requires.
        if (optionsType == 17) options.onBackPressed();
        assertTrue(options.isFinishing());
        // Restarting and resuming brings the form back to the foreground, so the row's value text
        // read below reflects the pick.
        form.restart().start().resume();
        return text(form.get().findViewById(rowId).findViewById(R.id.value));
    }

    @Test
    public void choicesPickedForTheFormShowOnReturnAndAreSaved() throws Exception {
        // Two enabled EPG sources are stored. The id of the second one, in getEnabled order, is
        // the one that option 1 of the selected-EPG list should map to.
        long second = io(() -> {
            EpgSourceDao sources = EpgDatabase.getInstance(app).epgSourceDao();
            for (String name : new String[]{"A", "B"}) sources.insert(new EpgSource(name, "http://127.0.0.1:9/" + name, 0, 0, true));
            return sources.getEnabled().get(1).id;
        });
        // The form is built through a controller, not AppStart.start, because pick needs to pause,
        // stop and restart it.
        ActivityController<SrcPlaylistActivity> form = Robolectric.buildActivity(SrcPlaylistActivity.class,
                new Intent(app, SrcPlaylistActivity.class)).setup();
        type(form.get(), R.id.name_input, "Options");
        type(form.get(), R.id.url_input, "http://127.0.0.1:9/options.m3u");

        // Archive type option 2 shows the flussonic label and is saved as 2 below, so list
        // position and stored code coincide here.
        assertEquals(app.getString(R.string.playlist_archive_type_flussonic), pick(form, R.id.archive_type_row, 3, 2));
        // Picking 5 days reads back as "5 " followed by entry 5 of suffix_days, so the suffix
        // array is indexed by the count.
        assertEquals("5 " + app.getResources().getStringArray(R.array.suffix_days)[5], pick(form, R.id.archive_days_row, 4, 5));
        assertEquals(app.getResources().getStringArray(R.array.suffix_playlist_update_frequency)[1],
                pick(form, R.id.frequency_row, 6, 1));
        // Tapping the all-EPGs row turns use-all off before single sources are chosen. The save
        // below checks that isUseAllEpgs is false.
        form.get().findViewById(R.id.epg_all_row).findViewById(R.id.row).performClick();
        pick(form, R.id.epg_selected_row, 17, 1);
        // Saving goes through the toolbar menu, and menu waits for the work it starts, so saved()
        // sees the row.
        menu(form.get(), R.id.save);

        Playlist playlist = saved().get(0);
        assertEquals(2, playlist.getArchiveType());
        assertEquals(5, playlist.getArchiveDays());
        assertEquals(1, playlist.getUpdateFrequency());
        assertFalse(playlist.isUseAllEpgs());
        // Picking position 1 in the EPG list selects only the second source, so the stored id list
        // holds just that id.
        assertEquals(Collections.singletonList(second), playlist.getSelectedEpgIds());
    }

    @Test
    public void theAppLanguagePickedInSettingsIsStoredAndApplied() throws Exception {
        // Settings opens the language chooser as a separate activity, whose intent is captured and
        // started by hand.
        Activity settings = AppStart.start(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settings_app_language).performClick();
        Activity options = AppStart.start(shadowOf(settings).getNextStartedActivity());
        // Position 2 of the language list maps to "de" through OptionsActivity.LANGUAGE_CODES, as
        // the next check reads back.
        choose(options, 2);

        assertTrue(options.isFinishing());
        assertEquals("de", OptionsActivity.LANGUAGE_CODES.get(PreferenceStore.getAppLanguage()));
        // The application resources' locale changes too, so the choice is applied at once and not
        // only stored.
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
