/*
 * Carries one parse result from the parser to its callers: the EPG address, the group names in
 * order and the kept channels, all set and read within this package.
 */
package com.fenvivan.fenvivan.m3u;

import com.fenvivan.fenvivan.f0.Channel;

import java.util.List;

class ParsedPlaylist {

    private String epgUrl;
    private List<String> groups;
    private List<Channel> channels;

    String getEpgUrl() {
        return epgUrl;
    }

    List<String> getGroups() {
        return groups;
    }

    List<Channel> getChannels() {
        return channels;
    }

    void setEpgUrl(String epgUrl) {
        this.epgUrl = epgUrl;
    }

    void setGroups(List<String> groups) {
        this.groups = groups;
    }

    void setChannels(List<Channel> channels) {
        this.channels = channels;
    }
}
