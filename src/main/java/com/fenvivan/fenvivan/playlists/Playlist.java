/*
 * Room entity for the playlists table, with the source's location, credentials, archive settings,
 * EPG choices and import bookkeeping. Builder writes straight into one instance and build returns
 * that same object without copying it. Both setSelectedEpgIds and the builder's setter copy the
 * incoming list, while getSelectedEpgIds returns the live list.
 */
package com.fenvivan.fenvivan.playlists;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: an M3U source (URL, or a file copied into the app folder) or an Xtream Codes account
 * (url = server, with username and password). Stored in PlaylistDatabase and kept as JSON in the
 * preferences.
 */
@Entity(tableName = "playlists")
public class Playlist {
    // Type of an Xtream Codes account; any other type is an M3U source
    public static final int TYPE_XC = 2;

    /**
     * Generated by Room on insert, so a built playlist has id 0 until it is stored;
     * PlaylistImporter keys every stored group, channel, archive and EPG row by this id.
     */
    @PrimaryKey(autoGenerate = true)
    private long playlistId;
    /**
     * A playlist made by the constructor or the builder starts with empty strings rather than
     * null, which is what the url.isEmpty checks in the importer and the groups screen call on.
     */
    private String name = "";
    private String url = "";
    /**
     * Compared against TYPE_XC; the default 0 therefore means an M3U source.
     */
    private int type;
    private String userAgent = "";
    // Same codes as Channel's catchup type: 0 auto, 1 XC, 2 flussonic, 3 append, 4 default
    private int archiveType;
    private int archiveDays;
    private int archiveDaysMax;
    private boolean isDefault;
    private boolean statusEnabled;
    private boolean selected;
    private String filter = "";
    /**
     * With the default 0, isImportDue imports only while lastUpdated is 0. Values above 5 count as
     * 5: for 9, min(9 - 2, 3) = 3 selects 168 hours.
     */
    private int updateFrequency;
    /**
     * Passed, together with useAllEpgs, to the EPG channel lookup in loadEpgForChannel.
     */
    private List<Long> selectedEpgIds = new ArrayList<>();
    private boolean useAllEpgs = true;
    /**
     * Seconds from AppUtils.nowSeconds at the last successful import; 0 makes isImportDue return
     * true whatever the update frequency.
     */
    private long lastUpdated;
    private String username = "";
    private String password = "";
    /**
     * Together with timezone, it may be set by the playlist loaders during an import, which is why
     * the importer re-reads the selected playlist before storing.
     */
    private String timeshiftUrl = "";
    /**
     * Copied onto every channel when the importer stores an import.
     */
    private String timezone = "";
    // 0 .ts, otherwise .m3u8
    private int streamFormat;
    private boolean vodEnabled;
    private boolean seriesEnabled;

    /**
     * Leaves every field at its initializer, for example useAllEpgs true and an empty EPG id list.
     */
    public Playlist() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * One instance per builder: each setter changes it, and build hands it out uncopied, so
         * setter calls made after build also change the returned playlist.
         */
        private final Playlist playlist = new Playlist();

        public Builder setName(String name) {
            playlist.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            playlist.url = url;
            return this;
        }

        public Builder setType(int type) {
            playlist.type = type;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            playlist.userAgent = userAgent;
            return this;
        }

        public Builder setArchiveType(int archiveType) {
            playlist.archiveType = archiveType;
            return this;
        }

        public Builder setArchiveDays(int archiveDays) {
            playlist.archiveDays = archiveDays;
            return this;
        }

        public Builder setArchiveDaysMax(int archiveDaysMax) {
            playlist.archiveDaysMax = archiveDaysMax;
            return this;
        }

        public Builder setDefault(boolean isDefault) {
            playlist.isDefault = isDefault;
            return this;
        }

        public Builder setStatusEnabled(boolean statusEnabled) {
            playlist.statusEnabled = statusEnabled;
            return this;
        }

        public Builder setFilter(String filter) {
            playlist.filter = filter;
            return this;
        }

        public Builder setUpdateFrequency(int updateFrequency) {
            playlist.updateFrequency = updateFrequency;
            return this;
        }

        public Builder setSelectedEpgIds(List<Long> selectedEpgIds) {
            // Copied, so later changes to the caller's list do not reach the playlist; a null list
            // throws NullPointerException from the ArrayList constructor.
            playlist.selectedEpgIds = new ArrayList<>(selectedEpgIds);
            return this;
        }

        public Builder setUseAllEpgs(boolean useAllEpgs) {
            playlist.useAllEpgs = useAllEpgs;
            return this;
        }

        public Playlist build() {
            return playlist;
        }
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getArchiveDaysMax() {
        return archiveDaysMax;
    }

    public void setArchiveDaysMax(int archiveDaysMax) {
        this.archiveDaysMax = archiveDaysMax;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(int updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    /**
     * Returns the stored list itself, so changes to the result change this playlist; the setter
     * below copies instead.
     */
    public List<Long> getSelectedEpgIds() {
        return selectedEpgIds;
    }

    public void setSelectedEpgIds(List<Long> selectedEpgIds) {
        // Same copy as the builder's setter: the caller keeps its own list, and null throws.
        this.selectedEpgIds = new ArrayList<>(selectedEpgIds);
    }

    public boolean isUseAllEpgs() {
        return useAllEpgs;
    }

    public void setUseAllEpgs(boolean useAllEpgs) {
        this.useAllEpgs = useAllEpgs;
    }

    /**
     * Read by isImportDue through the preferences copy, which the importer updates after each
     * successful store.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTimeshiftUrl() {
        return timeshiftUrl;
    }

    public void setTimeshiftUrl(String timeshiftUrl) {
        this.timeshiftUrl = timeshiftUrl;
    }

    /**
     * The importer copies this value onto each channel as it stores them.
     */
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getStreamFormat() {
        return streamFormat;
    }

    public void setStreamFormat(int streamFormat) {
        this.streamFormat = streamFormat;
    }

    public boolean isVodEnabled() {
        return vodEnabled;
    }

    public void setVodEnabled(boolean vodEnabled) {
        this.vodEnabled = vodEnabled;
    }

    public boolean isSeriesEnabled() {
        return seriesEnabled;
    }

    public void setSeriesEnabled(boolean seriesEnabled) {
        this.seriesEnabled = seriesEnabled;
    }
}
