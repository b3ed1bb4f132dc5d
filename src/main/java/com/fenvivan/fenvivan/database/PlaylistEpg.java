package com.fenvivan.fenvivan.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The EPG URL a playlist names, as found by its last import.
 */
@Entity(tableName = "playlist_epg", indices = {@Index("playlistId")})
public class PlaylistEpg {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long playlistId;
    public String url;

    public PlaylistEpg(long playlistId, String url) {
        this.playlistId = playlistId;
        this.url = url;
    }
}
