/*
 * Room entity for a playlist channel in the channels table, also carrying run-time EPG and
 * programme state in @Ignore fields that Room maps to no column. Its playlist column refers to a
 * Playlist row's playlistId. The foreign key deletes a playlist's channels along with it, and the
 * index on playlist and groupId covers reading channels by playlist and group. Strings default to
 * empty and groupNames to an empty list, so a new channel holds no nulls in them. equals and
 * hashCode use only playlist, name, groupId and url.
 */
package com.fenvivan.fenvivan.f0;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.fenvivan.fenvivan.playlists.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A playlist channel: stored per playlist in PlaylistDatabase and kept as JSON in the preferences.
 * The epg* and program* fields are filled at run time and are not stored in the database.
 */
@Entity(tableName = "channels",
        indices = {@Index({"playlist", "groupId"})},
        foreignKeys = @ForeignKey(entity = Playlist.class, parentColumns = "playlistId",
                childColumns = "playlist", onDelete = ForeignKey.CASCADE))
public class Channel {
    // Generated row id, not part of equals, so a stored channel equals an unsaved one with the
    // same four identity fields.
    @PrimaryKey(autoGenerate = true)
    private long id;
    // Row id of the playlist the channel belongs to
    private long playlist;
    // Stored columns, unlike the @Ignore fields further down.
    private String playlistUrl = "";
    private String playlistName = "";
    private int number;
    private String name = "";
    private String url = "";
    private String logo = "";
    private String groupId = "";
    private String groupName = "";
    // A List column, so Room needs a type converter for it; it starts as an empty list rather than
    // null.
    private List<String> groupNames = new ArrayList<>();
    private String tvgId = "";
    private int archiveDays;
    // 1 shift/XC, 2 flussonic, 3 append, 4 default, 5 XC stream
    private int catchupType;
    private String catchupSource = "";
    private String userAgent = "";
    private String referer = "";
    private String timeZone = "";

    // EPG channel row id (EpgDatabase) the programmes are read from
    @Ignore
    private long epgChannelId;
    // Room sets none of the @Ignore fields, so a channel read back from the database holds their
    // defaults (empty strings, 0, false) until they are set again.
    @Ignore
    private String epgName = "";
    @Ignore
    private String epgTitle = "";
    @Ignore
    private String epgDescription = "";
    @Ignore
    private long epgStart;
    @Ignore
    private long epgEnd;
    @Ignore
    private long epgDuration;
    // Title of the programme playing
    @Ignore
    private String title = "";

    // programTitle, programDescription, programStart and programEnd form a second set of programme
    // fields beside the epg* set; no method in this class copies values between the two sets.
    @Ignore
    private String programTitle = "";
    @Ignore
    private String programDescription = "";
    @Ignore
    private long programStart;
    @Ignore
    private long programEnd;
    @Ignore
    private int programDuration;

    // Run-time flags, never written to the database.
    @Ignore
    private boolean archiveRequested;
    @Ignore
    private boolean favorite;
    @Ignore
    private boolean tvgIdMissing;

    // The class's only constructor, used by Room for rows it reads and by Builder.
    public Channel() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder fills this one instance and build returns it, not a copy. It sets only
         * playlist, name, groupId and url, the four fields equals compares.
         */
        private final Channel channel = new Channel();

        public Builder playlist(long playlist) {
            channel.playlist = playlist;
            return this;
        }

        public Builder name(String name) {
            channel.name = name;
            return this;
        }

        public Builder groupId(String groupId) {
            channel.groupId = groupId;
            return this;
        }

        public Builder url(String url) {
            channel.url = url;
            return this;
        }

        public Channel build() {
            return channel;
        }
    }

    // Identity: the same channel of the same playlist and group
    @Override
    public boolean equals(Object o) {
        // Two channels of playlist 3 with the same name, group and url are equal even if their
        // ids, numbers or logos differ, so a collection lookup treats a re-parsed channel as the
        // one already held.
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel other = (Channel) o;
        return playlist == other.playlist && Objects.equals(name, other.name)
                && Objects.equals(groupId, other.groupId) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals; changing any of them while the channel is in a
        // HashSet or is a HashMap key leaves it under its old hash there.
        return Objects.hash(playlist, name, groupId, url);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlaylist() {
        return playlist;
    }

    public void setPlaylist(long playlist) {
        this.playlist = playlist;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    // Keeps the given list itself, so later changes the caller makes to it show through here.
    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public String getTvgId() {
        return tvgId;
    }

    public void setTvgId(String tvgId) {
        this.tvgId = tvgId;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getCatchupType() {
        return catchupType;
    }

    public void setCatchupType(int catchupType) {
        this.catchupType = catchupType;
    }

    public String getCatchupSource() {
        return catchupSource;
    }

    public void setCatchupSource(String catchupSource) {
        this.catchupSource = catchupSource;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public long getEpgChannelId() {
        return epgChannelId;
    }

    public void setEpgChannelId(long epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public String getEpgName() {
        return epgName;
    }

    public void setEpgName(String epgName) {
        this.epgName = epgName;
    }

    public String getEpgTitle() {
        return epgTitle;
    }

    public void setEpgTitle(String epgTitle) {
        this.epgTitle = epgTitle;
    }

    public String getEpgDescription() {
        return epgDescription;
    }

    public void setEpgDescription(String epgDescription) {
        this.epgDescription = epgDescription;
    }

    public long getEpgStart() {
        return epgStart;
    }

    public void setEpgStart(long epgStart) {
        this.epgStart = epgStart;
    }

    public long getEpgEnd() {
        return epgEnd;
    }

    public void setEpgEnd(long epgEnd) {
        this.epgEnd = epgEnd;
    }

    public long getEpgDuration() {
        return epgDuration;
    }

    public void setEpgDuration(long epgDuration) {
        this.epgDuration = epgDuration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
    }

    public String getProgramDescription() {
        return programDescription;
    }

    public void setProgramDescription(String programDescription) {
        this.programDescription = programDescription;
    }

    public long getProgramStart() {
        return programStart;
    }

    public void setProgramStart(long programStart) {
        this.programStart = programStart;
    }

    public long getProgramEnd() {
        return programEnd;
    }

    public void setProgramEnd(long programEnd) {
        this.programEnd = programEnd;
    }

    public void setProgramDuration(int programDuration) {
        this.programDuration = programDuration;
    }

    public boolean isArchiveRequested() {
        return archiveRequested;
    }

    public void setArchiveRequested(boolean archiveRequested) {
        this.archiveRequested = archiveRequested;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setTvgIdMissing(boolean tvgIdMissing) {
        this.tvgIdMissing = tvgIdMissing;
    }
}
