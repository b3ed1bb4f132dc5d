/*
 * Gson model of one live stream from player_api.php. Gson builds it with the implicit constructor,
 * so any key missing from the JSON leaves its field null, or 0 for the int fields.
 */
package com.fenvivan.fenvivan.m3u;

import com.google.gson.annotations.SerializedName;

public class XCLiveStream {
    @SerializedName("stream_type")
    private String streamType;
    @SerializedName("stream_id")
    private int streamId;
    /**
     * Kept as a string, like XCLiveCategory's id, so the two can be compared directly.
     */
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("epg_channel_id")
    private String epgChannelId;
    @SerializedName("name")
    private String name;
    @SerializedName("stream_icon")
    private String streamIcon;
    // Archive days
    @SerializedName("tv_archive_duration")
    private int archiveDuration;

    public String getStreamType() {
        return streamType;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public int getArchiveDuration() {
        return archiveDuration;
    }
}
