/*
 * Manages playlist rows and a selection flag. Callers clear every selection, then mark one row
 * either by id or by the default rule, and read it back with getSelected. Each update query
 * changes one column of a single playlist, addressed by playlistId.
 */
package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenvivan.fenvivan.playlists.Playlist;

import java.util.List;

@Dao
public interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY playlistId")
    List<Playlist> getAllPlaylists();

    @Insert
    void insert(Playlist playlist);

    @Update
    void update(Playlist playlist);

    @Delete
    void delete(Playlist playlist);

    @Query("SELECT COUNT(*) FROM playlists WHERE url = :url")
    long countByUrl(String url);

    /**
     * Must run before selectById or selectDefault, because those set the flag on one row without
     * clearing the others, and getSelected would then return any one of several.
     */
    @Query("UPDATE playlists SET selected = 0")
    void clearSelection();

    @Query("UPDATE playlists SET selected = 1 WHERE playlistId = :playlistId")
    void selectById(long playlistId);

    // The default playlist, else the first enabled one
    @Query("UPDATE playlists SET selected = 1 WHERE playlistId = (SELECT playlistId FROM playlists"
            + " WHERE statusEnabled = 1 ORDER BY isDefault DESC, playlistId LIMIT 1)")
    void selectDefault();

    /**
     * Returns null when no row is selected, for example after selectDefault found no enabled
     * playlist.
     */
    @Query("SELECT * FROM playlists WHERE selected = 1 LIMIT 1")
    Playlist getSelected();

    @Query("UPDATE playlists SET timeshiftUrl = :timeshiftUrl WHERE playlistId = :playlistId")
    void updateTimeshiftUrl(long playlistId, String timeshiftUrl);

    @Query("UPDATE playlists SET archiveDaysMax = :archiveDaysMax WHERE playlistId = :playlistId")
    void updateMaxArchiveDays(long playlistId, int archiveDaysMax);

    @Query("UPDATE playlists SET timezone = :timezone WHERE playlistId = :playlistId")
    void updateTimezone(long playlistId, String timezone);

    @Query("UPDATE playlists SET lastUpdated = :lastUpdated WHERE playlistId = :playlistId")
    void updateLastUpdated(long playlistId, long lastUpdated);
}
