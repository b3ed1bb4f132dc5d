package com.fenvivan.fenvivan.groups;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;

import com.fenvivan.fenvivan.playlists.Playlist;

/**
 * A group of the playlist's group list, in the parser's order. id is the entry of that list (the two
 * reserved ids first, then the group names, which channels hold as groupId); the name shown is
 * filled when groups are read.
 */
@Entity(tableName = "channel_groups", primaryKeys = {"playlist", "id"},
        foreignKeys = @ForeignKey(entity = Playlist.class, parentColumns = "playlistId",
                childColumns = "playlist", onDelete = ForeignKey.CASCADE))
public class ChannelGroup {
    private long playlist;
    @NonNull
    private String id = "";
    private int position;
    @Ignore
    private String name = "";

    public ChannelGroup() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ChannelGroup group = new ChannelGroup();

        public Builder playlist(long playlist) {
            group.playlist = playlist;
            return this;
        }

        public Builder position(int position) {
            group.position = position;
            return this;
        }

        public Builder id(String id) {
            group.id = id;
            return this;
        }

        public Builder name(String name) {
            group.name = name;
            return this;
        }

        public ChannelGroup build() {
            return group;
        }
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public long getPlaylist() {
        return playlist;
    }

    public void setPlaylist(long playlist) {
        this.playlist = playlist;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
