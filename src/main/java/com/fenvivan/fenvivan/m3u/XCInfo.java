package com.fenvivan.fenvivan.m3u;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of player_api.php without an action; only the server info is read.
 */
public class XCInfo {
    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static class ServerInfo {
        @SerializedName("url")
        private String url;
        @SerializedName("timezone")
        private String timezone;

        public String getUrl() {
            return url;
        }

        public String getTimezone() {
            return timezone;
        }
    }
}
