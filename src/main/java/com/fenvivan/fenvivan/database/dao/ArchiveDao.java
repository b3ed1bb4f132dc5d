/*
 * Stores channel names and EPG ids per playlist and reports which of a given set already occur in
 * any playlist.
 */
package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenvivan.fenvivan.database.ArchiveEntry;

import java.util.List;
import java.util.Set;

@Dao
public interface ArchiveDao {
    /**
     * Matches across every playlist, not one; DISTINCT collapses a value stored by several
     * playlists to a single row.
     */
    @Query("SELECT DISTINCT name FROM archive WHERE name IN (:names)")
    List<String> findMatchingNames(Set<String> names);

    @Query("SELECT DISTINCT epgId FROM archive WHERE epgId IN (:epgIds)")
    List<String> findMatchingEpgIds(Set<String> epgIds);

    @Insert
    void insertAll(List<ArchiveEntry> entries);

    @Query("DELETE FROM archive WHERE playlistId = :playlistId")
    void deleteByPlaylistId(long playlistId);
}
