/*
 * Gson model of one on-demand stream from player_api.php. It has the same type, id, category, name
 * and icon fields as a live stream, plus the container extension.
 */
package com.fenvivan.fenvivan.m3u;

import com.google.gson.annotations.SerializedName;

public class XCVodStream {
    @SerializedName("stream_type")
    private String streamType;
    @SerializedName("stream_id")
    private int streamId;
    /**
     * The extension as the server sends it; a missing key leaves it null.
     */
    @SerializedName("container_extension")
    private String containerExtension;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("name")
    private String name;
    @SerializedName("stream_icon")
    private String streamIcon;

    public String getStreamType() {
        return streamType;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }
}
