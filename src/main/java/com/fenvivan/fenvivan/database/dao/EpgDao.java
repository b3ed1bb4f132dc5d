/*
 * Records each playlist's EPG URL; replacing it means deleting by playlist id and inserting anew.
 */
package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenvivan.fenvivan.database.PlaylistEpg;

@Dao
public interface EpgDao {
    @Insert
    void insert(PlaylistEpg playlistEpg);

    @Query("DELETE FROM playlist_epg WHERE playlistId = :playlistId")
    void deleteByPlaylistId(long playlistId);
}
