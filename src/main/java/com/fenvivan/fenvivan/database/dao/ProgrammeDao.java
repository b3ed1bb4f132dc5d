package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenvivan.fenvivan.epg.EpgProgram;

import java.util.List;
import java.util.Set;

/**
 * Programmes of EpgDatabase. A programme imported again (same channel and start) replaces the
 * stored one.
 */
@Dao
public interface ProgrammeDao {
    @Query("SELECT COUNT(*) = 0 FROM programmes")
    boolean isEmpty();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EpgProgram> programmes);

    @Query("DELETE FROM programmes WHERE channelId IN (:channelIds) AND endTime > :cutoff")
    void deleteByChannels(long cutoff, Set<Long> channelIds);

    // Programmes starting in [from, to), or with includeAiring also the one airing at from;
    // with endedOnly only those ended by to
    @Query("SELECT * FROM programmes WHERE channelId = :channelId AND startTime < :to"
            + " AND (startTime >= :from OR (:includeAiring AND endTime > :from))"
            + " AND (NOT :endedOnly OR endTime <= :to) ORDER BY startTime")
    List<EpgProgram> getPrograms(long channelId, long from, long to, boolean endedOnly, boolean includeAiring);

    @Query("SELECT * FROM programmes WHERE channelId IN (:channelIds) AND startTime <= :now AND endTime > :now"
            + " ORDER BY startTime DESC LIMIT 1")
    EpgProgram getAiring(List<Long> channelIds, long now);
}
