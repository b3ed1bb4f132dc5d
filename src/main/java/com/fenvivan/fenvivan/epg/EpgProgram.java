/*
 * Room entity for one programme in the programmes table. It is built either through the no-arg
 * constructor and setters or through Builder. The unique index on channelId and startTime allows
 * only one programme per channel and start time. equals and hashCode compare content but leave out
 * the generated id.
 */
package com.fenvivan.fenvivan.epg;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A programme of an EPG channel (channelId is the ChannelEntry row id); times in epoch seconds.
 */
@Entity(tableName = "programmes", indices = {@Index(value = {"channelId", "startTime"}, unique = true)})
public class EpgProgram {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long channelId;
    private long startTime;
    private long endTime;
    // Both default to empty, so a programme built without them holds "" rather than null.
    private String title = "";
    private String description = "";

    public EpgProgram() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder fills this one instance and build returns that same object, not a copy, so
         * setters called after build still change it; use a fresh builder for each programme.
         */
        private final EpgProgram program = new EpgProgram();

        public Builder setChannelId(long channelId) {
            program.channelId = channelId;
            return this;
        }

        public Builder setStart(long start) {
            program.startTime = start;
            return this;
        }

        public Builder setEnd(long end) {
            program.endTime = end;
            return this;
        }

        public Builder setTitle(String title) {
            program.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            program.description = description;
            return this;
        }

        public EpgProgram build() {
            return program;
        }
    }

    // Equal when channel, start, end, title and description all match; the row id is not compared,
    // e.g. an unsaved programme with id 0 equals a stored row with id 57 and the same five fields.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpgProgram)) return false;
        EpgProgram other = (EpgProgram) o;
        return channelId == other.channelId && startTime == other.startTime && endTime == other.endTime
                && Objects.equals(title, other.title) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, keeping the two consistent.
        return Objects.hash(channelId, startTime, endTime, title, description);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
