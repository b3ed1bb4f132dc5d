package com.fenvivan.fenvivan.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.fenvivan.fenvivan.epg.EpgSource;

import java.util.List;

@Dao
public abstract class EpgSourceDao {
    // Drops the downloaded EPG data; the sources stay and count as never imported
    @Transaction
    public void clearAll() {
        deleteProgrammes();
        deleteAliases();
        deleteChannels();
        resetUpdateTimes();
    }

    @Query("DELETE FROM programmes")
    protected abstract void deleteProgrammes();

    @Query("DELETE FROM epg_aliases")
    protected abstract void deleteAliases();

    @Query("DELETE FROM epg_channels")
    protected abstract void deleteChannels();

    @Insert
    public abstract void insert(EpgSource epgSource);

    @Query("UPDATE epg_source SET lastUpdate = 0")
    public abstract void resetUpdateTimes();

    // The sources the updater runs over
    @Query("SELECT * FROM epg_source WHERE enabled = 1 ORDER BY id")
    public abstract List<EpgSource> getEnabled();

    @Query("SELECT * FROM epg_source ORDER BY id")
    public abstract List<EpgSource> getSources();

    @Query("UPDATE epg_source SET enabled = 0 WHERE id = :id")
    public abstract void disable(long id);

    @Query("SELECT id FROM epg_source WHERE url = :url LIMIT 1")
    public abstract long getIdByUrl(String url);

    // Hours from now after which a re-imported channel's stored programmes are replaced; none are
    // kept ahead of now
    @Query("SELECT 0")
    public abstract int getKeepDays();

    @Query("UPDATE epg_source SET lastUpdate = :lastUpdate WHERE id = :id")
    public abstract void updateLastUpdate(long id, long lastUpdate);

    @Query("SELECT COUNT(*) FROM epg_source WHERE url = :url")
    public abstract int countByUrl(String url);
}
