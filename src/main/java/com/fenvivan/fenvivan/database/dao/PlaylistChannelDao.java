/*
 * Reads and rewrites the channels and groups stored for one playlist, both keyed by the playlist
 * column.
 */
package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;

import java.util.List;

/**
 * Channels and groups of the playlists, in playlist order.
 */
@Dao
public interface PlaylistChannelDao {
    @Query("SELECT * FROM channels WHERE playlist = :playlistId AND groupId = :groupId ORDER BY number")
    List<Channel> getChannels(long playlistId, String groupId);

    @Query("SELECT * FROM channels WHERE playlist = :playlistId ORDER BY number")
    List<Channel> getAllChannels(long playlistId);

    /**
     * Uses Room's default ABORT conflict handling, so a row clashing with an existing key fails
     * the insert.
     */
    @Insert
    void insertAll(List<Channel> channels);

    /**
     * Removes only channels; groups are cleared separately by deleteGroupsByPlaylistId, so a full
     * rewrite of a playlist calls both before inserting.
     */
    @Query("DELETE FROM channels WHERE playlist = :playlistId")
    void deleteByPlaylistId(long playlistId);

    @Query("SELECT * FROM channel_groups WHERE playlist = :playlistId ORDER BY position")
    List<ChannelGroup> getGroups(long playlistId);

    @Insert
    void insertGroups(List<ChannelGroup> groups);

    @Query("DELETE FROM channel_groups WHERE playlist = :playlistId")
    void deleteGroupsByPlaylistId(long playlistId);
}
