/*
 * Builds the channel and programme lists the UI shows. The programme queries take the current
 * channel from PrefsHelper and ask PlaylistImporter for a time window around now. The channel
 * queries read the default playlist's channels for one group and can merge the favorites into
 * them. All results come back as lists from the delegated calls.
 */
package com.fenvivan.fenvivan.utils;

import android.content.Context;

import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.groups.ChannelGroup;

import java.util.ArrayList;
import java.util.List;

public class ChannelQueries {
    public static List<EpgProgram> getPastDaysPrograms(final Context context) {
        // The lookback covers archiveDays × 86,400 seconds before now. For example, 3 archive days
        // reach back 259,200 seconds.
        final int pastDaysCount = PrefsHelper.getCurrentChannel().getArchiveDays();
        final long now = AppUtils.nowSeconds();
        return com.fenvivan.fenvivan.m3u.PlaylistImporter.getPrograms(
                context,
                PrefsHelper.getCurrentChannel().getEpgChannelId(),
                now - (86400 * pastDaysCount),
                now,
                true,
                pastDaysCount,
                0
        );
    }

    public static List<EpgProgram> getUpcomingPrograms(final Context context) {
        // The window starts now and has no upper bound (Long.MAX_VALUE), so every later programme
        // of the current channel qualifies.
        return com.fenvivan.fenvivan.m3u.PlaylistImporter.getPrograms(
                context,
                PrefsHelper.getCurrentChannel().getEpgChannelId(),
                AppUtils.nowSeconds(),
                Long.MAX_VALUE,
                false,
                0,
                1
        );
    }

    public static List<com.fenvivan.fenvivan.f0.Channel> getChannelsByGroup(
            final Context context,
            final String groupTitle
    ) {
        return PlaylistDatabase
                .getInstance(context)
                .channelDao()
                .getChannels(
                        PrefsHelper.getDefaultPlaylist().getPlaylistId(),
                        groupTitle
                );
    }

    public static List<com.fenvivan.fenvivan.f0.Channel> getPlaylistChannels(
            final Context context,
            final String groupId
    ) {
        return com.fenvivan.fenvivan.m3u.PlaylistImporter.getChannels(
                context,
                groupId
        );
    }

    /**
     * Returns the group's channels with the favorites marked and placed after the others. A
     * channel already listed in the group is removed before its favorite copy is appended, by
     * Channel equality. Favorites from other groups are then dropped by the groupId filter.
     */
    public static List<com.fenvivan.fenvivan.f0.Channel> getMergedChannels(
            final Context context,
            final String groupTitle
    ) {
        List<com.fenvivan.fenvivan.f0.Channel> channelsListDb = getChannelsByGroup(context, groupTitle);
        List<com.fenvivan.fenvivan.f0.Channel> channelsListFav = new ArrayList<>();
        if (PreferenceStore.isFavoritesInGroupsEnabled()) {
            channelsListFav = getPlaylistChannels(context, "televizo-fav");
        }
        // With favorites in groups disabled, the favorites list is empty rather than null, so the
        // merge below still runs.
        if (channelsListDb == null || channelsListFav == null) {
            return channelsListDb != null ? channelsListDb : channelsListFav;
        }

        channelsListDb.removeAll(channelsListFav);
        for (com.fenvivan.fenvivan.f0.Channel fav : channelsListFav) fav.setFavorite(true);
        channelsListDb.addAll(channelsListFav);

        List<com.fenvivan.fenvivan.f0.Channel> processedChannelsList = new ArrayList<>();
        for (com.fenvivan.fenvivan.f0.Channel channel : channelsListDb) {
            if (channel.getGroupId().equals(groupTitle)) {
                // The "N/A" tvg id is flagged as missing on the channel object itself.
                if (channel.getTvgId().equals("N/A")) {
                    channel.setTvgIdMissing(true);
                }
                processedChannelsList.add(channel);
            }
        }

        return processedChannelsList;
    }

    public static List<ChannelGroup> getGroups(final Context context) {
        return com.fenvivan.fenvivan.m3u.PlaylistImporter.getGroups(context);
    }
}
