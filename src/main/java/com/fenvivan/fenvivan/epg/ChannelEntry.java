/*
 * Room entity for an XMLTV channel row in epg_channels, keyed by a generated id. The unique index
 * on sourceId and channelId allows one row per channel id within each source. The separate
 * channelId index serves lookups across sources. names is a List column, so Room needs a type
 * converter for it.
 */
package com.fenvivan.fenvivan.epg;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * A channel of an XMLTV source: its lower-cased id, icon and lower-cased display names.
 */
@Entity(tableName = "epg_channels",
        indices = {@Index(value = {"sourceId", "channelId"}, unique = true), @Index("channelId")})
public class ChannelEntry {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String channelId;
    private long sourceId;
    private String iconUrl;
    private List<String> names;

    public ChannelEntry(String channelId, long sourceId, String iconUrl, List<String> names) {
        this.channelId = channelId;
        this.sourceId = sourceId;
        this.iconUrl = iconUrl;
        this.names = names;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getNames() {
        return names;
    }
}
