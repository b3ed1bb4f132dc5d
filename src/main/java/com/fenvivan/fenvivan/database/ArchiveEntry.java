package com.fenvivan.fenvivan.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A channel of a playlist as the EPG import matches it: lower-cased name and EPG (tvg) id.
 */
@Entity(tableName = "archive", indices = {@Index("playlistId"), @Index("name"), @Index("epgId")})
public class ArchiveEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long playlistId;
    public String name;
    public String epgId;

    public ArchiveEntry(long playlistId, String name, String epgId) {
        this.playlistId = playlistId;
        this.name = name;
        this.epgId = epgId;
    }
}
