package com.fenvivan.fenvivan.epg;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An XMLTV source. lastUpdate is in epoch seconds (0 = never imported); updateInterval 1..9 means
 * 6 h, 12 h, 1 to 7 days, anything else follows the remote file.
 */
@Entity(tableName = "epg_source")
public class EpgSource {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String url;
    public long lastUpdate;
    public int updateInterval;
    public boolean enabled;

    public EpgSource(String name, String url, long lastUpdate, int updateInterval, boolean enabled) {
        this.name = name;
        this.url = url;
        this.lastUpdate = lastUpdate;
        this.updateInterval = updateInterval;
        this.enabled = enabled;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
