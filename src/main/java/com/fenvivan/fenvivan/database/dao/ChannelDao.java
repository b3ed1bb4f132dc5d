package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenvivan.fenvivan.epg.ChannelEntry;

import java.util.List;

/**
 * XMLTV channels of EpgDatabase. A channel already stored for its source keeps its row id.
 */
@Dao
public interface ChannelDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<ChannelEntry> channels);

    @Query("SELECT * FROM epg_channels WHERE sourceId = :sourceId")
    List<ChannelEntry> getBySource(long sourceId);

    @Query("SELECT id FROM epg_channels WHERE channelId IN (:channelIds)")
    List<Long> findIdsByNames(List<String> channelIds);

    @Query("SELECT * FROM epg_channels WHERE id = :id")
    ChannelEntry getById(long id);

    // Rows whose id or a display name is the playlist channel's tvg id or name, tvg id matches first
    @Query("SELECT id FROM epg_channels WHERE (:allSources OR sourceId IN (:sourceIds))"
            + " AND (channelId IN (:tvgId, :name)"
            + " OR id IN (SELECT channelRowId FROM epg_aliases WHERE name IN (:tvgId, :name)))"
            + " ORDER BY channelId = :tvgId DESC, id DESC")
    List<Long> findIds(String tvgId, String name, boolean allSources, List<Long> sourceIds);
}
