/*
 * Room entity for epg_aliases, mapping a display name to a channel row id. The unique index on
 * channelRowId and name stops the same name being stored twice for one row. The name index serves
 * lookups by name, and one name may still point at several rows.
 */
package com.fenvivan.fenvivan.epg;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A display name (lower-cased) under which an EPG channel row is found.
 */
@Entity(tableName = "epg_aliases",
        indices = {@Index(value = {"channelRowId", "name"}, unique = true), @Index("name")})
public class ProgrammeChannelLink {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long channelRowId;
    private String name;

    public ProgrammeChannelLink(long channelRowId, String name) {
        this.channelRowId = channelRowId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelRowId() {
        return channelRowId;
    }

    public String getName() {
        return name;
    }
}
