/*
 * Writes rows into the old playlist.db and epg_source.db through their SQLite helpers, plus one
 * row already in the Room EPG database, then launches the app. The test expects both old database
 * files deleted and the old fields trimmed and mapped to the Room ones. It also expects the
 * existing Room source's last update reset to 0. A second launch must neither reset that again nor
 * add playlists.
 */
package com.fenvivan.fenvivan.main;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.epg.EpgDatabaseHelper;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.playlists.PlaylistDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The first start after the update: the old playlist.db and epg_source.db rows move to the Room databases. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Uses column names of the old playlists table. Each insert opens the helper's writable
     * database and closes it.
     */
    private void oldPlaylist(String name, String src, String agent, int type, int days, int daysMax, int isDefault) {
        ContentValues row = new ContentValues();
        row.put("playlist_name", name);
        row.put("playlist_src", src);
        row.put("playlist_user_agent", agent);
        row.put("playlist_archive_type", type);
        row.put("playlist_archive_days", days);
        row.put("playlist_archive_days_max", daysMax);
        row.put("isDefault", isDefault);
        SQLiteDatabase db = PlaylistDatabaseHelper.getInstance(app).getWritableDatabase();
        db.insert("playlists", null, row);
        db.close();
    }

    private void oldEpgSource(String name, String src, int updateDays, int status) {
        ContentValues row = new ContentValues();
        row.put("epg_name", name);
        row.put("epg_source", src);
        row.put("epg_update_days", updateDays);
        row.put("epg_status", status);
        SQLiteDatabase db = EpgDatabaseHelper.getInstance(app).getWritableDatabase();
        db.insert("epg_source", null, row);
        db.close();
    }

    private List<EpgSource> epgSources() throws Exception {
        return io(() -> EpgDatabase.getInstance(app).epgSourceDao().getSources());
    }

    @Test
    public void firstStartMovesTheOldRowsToTheNewFieldsDeletesTheOldFilesAndClearsEpgDataOnce() throws Exception {
        try (LocalServer server = new LocalServer().put("/old.m3u", MainScreenTest.m3u("News"))) {
            // The spaces around each value are expected to be trimmed. isDefault 0 maps to false.
            oldPlaylist(" First ", " http://127.0.0.1:1/first.m3u ", " Agent/1 ", 2, 3, 7, 0);
            // The null agent is expected as an empty string. isDefault 1 makes this the default
            // playlist, whose News group shows after launch.
            oldPlaylist("Old", server.url() + "/old.m3u", null, 0, 0, 0, 1);
            // epg_status 1 is expected to become enabled true, and 0 enabled false.
            oldEpgSource(" Guide ", " http://127.0.0.1:1/guide.xml ", 4, 1);
            oldEpgSource("Off", "http://127.0.0.1:1/off.xml", 2, 0);
            // An EPG source that an earlier version already downloaded
            io(() -> {
                // This Room row comes first in the source list, and the first launch should clear
                // its last update to 0.
                EpgDatabase.getInstance(app).epgSourceDao().insert(new EpgSource("Done", "http://127.0.0.1:1/done.xml", 100, 3, false));
                return null;
            });

            MainActivity main = (MainActivity) AppStart.launch(false);
            assertFalse(app.getDatabasePath("playlist.db").exists());
            assertFalse(app.getDatabasePath("epg_source.db").exists());
            assertEquals(Arrays.asList("All channels", "Favourites", "News"), MainScreenTest.shownGroups(main));
            List<Playlist> playlists = io(() -> PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists());
            assertEquals(2, playlists.size());
            Playlist first = playlists.get(0);
            // The migrated row is also expected to be enabled and of type 3.
            assertEquals(Arrays.asList("First", "http://127.0.0.1:1/first.m3u", "Agent/1", 2, 3, 7, false, true, 3),
                    Arrays.asList(first.getName(), first.getUrl(), first.getUserAgent(), first.getArchiveType(),
                            first.getArchiveDays(), first.getArchiveDaysMax(), first.isDefault(), first.isStatusEnabled(), first.getType()));
            Playlist old = playlists.get(1);
            assertEquals(Arrays.asList(server.url() + "/old.m3u", "", true), Arrays.asList(old.getUrl(), old.getUserAgent(), old.isDefault()));
            List<EpgSource> sources = epgSources();
            // Three sources: the Room row first, then the two old rows in insert order.
            assertEquals(3, sources.size());
            assertEquals(0, sources.get(0).lastUpdate);
            assertEquals(Arrays.asList("Guide", "http://127.0.0.1:1/guide.xml", 4, true, "Off", false),
                    Arrays.asList(sources.get(1).name, sources.get(1).url, sources.get(1).updateInterval, sources.get(1).enabled,
                            sources.get(2).name, sources.get(2).enabled));

            io(() -> {
                // After setting the last update to 100, a second launch must leave it at 100 and
                // still hold 2 playlists. This shows the clearing and the row move happen only
                // once.
                EpgDatabase.getInstance(app).epgSourceDao().updateLastUpdate(sources.get(0).id, 100);
                return null;
            });
            AppStart.launch(false);
            assertEquals(100, epgSources().get(0).lastUpdate);
            assertEquals(2, io(() -> PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists()).size());
        }
    }
}
