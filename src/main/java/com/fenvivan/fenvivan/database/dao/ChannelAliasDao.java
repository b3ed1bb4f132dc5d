/*
 * Links extra display names to EPG channel rows and finds channel rows by those names.
 */
package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenvivan.fenvivan.epg.ProgrammeChannelLink;

import java.util.List;

@Dao
public interface ChannelAliasDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<ProgrammeChannelLink> links);

    /**
     * Has no DISTINCT, so a channel reached through two of the names comes back twice.
     */
    @Query("SELECT channelRowId FROM epg_aliases WHERE name IN (:names)")
    List<Long> findChannelIdsByNames(List<String> names);
}
