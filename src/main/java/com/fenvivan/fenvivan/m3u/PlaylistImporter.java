/*
 * Imports the selected playlist and answers the app's queries about what was stored.
 * importSelectedPlaylist holds the singleton's monitor for the whole import. It loads an Xtream
 * Codes account through XtreamPlaylistLoader and any other source through parseSource.
 * storePlaylist then swaps the playlist's rows in one transaction and stamps lastUpdated both in
 * the database and in the preferences copy. The remaining static methods read the result back:
 * getGroups and getChannels from PlaylistDatabase, keyed by the selected playlist's id, and
 * getPrograms and loadEpgForChannel from EpgDatabase.
 */
package com.fenvivan.fenvivan.m3u;

import android.content.Context;

import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.database.ArchiveEntry;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.database.PlaylistEpg;
import com.fenvivan.fenvivan.database.dao.PlaylistChannelDao;
import com.fenvivan.fenvivan.epg.ChannelEntry;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.ChannelQueries;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.apache.commons.net.ftp.FTPClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Imports the selected playlist into PlaylistDatabase and reads its groups, channels and their EPG.
 */
public class PlaylistImporter {
    /**
     * Created lazily in getInstance; it holds no state and serves as the lock object that
     * importSelectedPlaylist synchronizes on.
     */
    private static PlaylistImporter instance;

    /**
     * Private, so getInstance's instance is the only one, and every import locks on the same
     * object.
     */
    private PlaylistImporter() {
    }

    // Imports run one at a time on this instance
    public static synchronized PlaylistImporter getInstance(Context context) {
        // getInstance is synchronized, so two threads racing here still end up with one instance
        // and therefore one lock.
        if (instance == null) {
            instance = new PlaylistImporter();
        }
        return instance;
    }

    /**
     * Fetches and parses the selected playlist, replaces its stored groups and channels, adds its
     * EPG URL as a source and starts the EPG update. Blocks; throws when the source cannot be read.
     */
    public static void importSelectedPlaylist(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        // Imports wait for each other here, whichever playlist they target; adding the EPG source
        // and starting the EPG update also run under this lock.
        synchronized (getInstance(appContext)) {
            Playlist playlist = PrefsHelper.getDefaultPlaylist();
            // An empty url would otherwise fall through every scheme check in parseSource and be
            // opened as an app file.
            if (playlist.getUrl().isEmpty()) {
                throw new IOException("No playlist is selected");
            }

            // Marks the playlist as updating before any network work; the finally below removes
            // the mark whether fetching, parsing or storing succeeds or throws.
            PrefsHelper.addUpdatingPlaylist(playlist);
            ParsedPlaylist parsed;
            try {
                if (playlist.getType() == Playlist.TYPE_XC) {
                    parsed = new XtreamPlaylistLoader().buildPlaylist(appContext, playlist);
                } else {
                    parsed = parseSource(appContext, playlist);
                }
                // The loaders may have updated the selected playlist (time zone, timeshift URL)
                storePlaylist(appContext, PrefsHelper.getDefaultPlaylist(), parsed);
                // Recorded only after a successful store, so with update frequency 1 a failed
                // import is tried again on the next reload, because isImportDue still finds no
                // mark.
                PrefsHelper.addPlaylistUpdatedOnAppStart(playlist);
            } finally {
                PrefsHelper.removeUpdatingPlaylist(playlist);
            }

            // Reached only when storing succeeded, since an exception leaves through the finally;
            // a malformed EPG URL is only logged, and the EPG update starts either way.
            if (!parsed.getEpgUrl().isEmpty()) {
                try {
                    EpgSourceManager.addEpgSource(appContext, parsed.getEpgUrl());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            EpgUpdater.getInstance(appContext).start();
        }
    }

    /**
     * Picks the transport by searching for the scheme text anywhere in the url: http or https
     * through a connection that follows redirects, ftp through an FTP client, and anything else as
     * a file resolved inside the app.
     */
    private static ParsedPlaylist parseSource(Context context, Playlist playlist) throws IOException {
        String url = playlist.getUrl();
        if (url.contains("http://") || url.contains("https://")) {
            HttpURLConnection connection = AppUtils.openConnectionFollowRedirects(context, url, 1);
            try {
                // Any status other than 200 fails the import, including other 2xx codes such as
                // 204, and the code is put into the message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Playlist is not available: HTTP " + connection.getResponseCode());
                }
                // Parsing finishes before the finally disconnects, so the whole body is read while
                // the connection is still open.
                return new PlaylistParser().parse(context, connection.getInputStream(), playlist);
            } finally {
                connection.disconnect();
            }
        } else if (url.contains("ftp://")) {
            FTPClient ftpClient = AppUtils.createFtpClient(url);
            try {
                // Only the path part of the URL is requested here; the client itself was built
                // from the full url.
                InputStream input = ftpClient.retrieveFileStream(new URL(url).getPath());
                // Apache Commons Net returns null when the transfer cannot be opened, so the
                // server's last reply text becomes the error message.
                if (input == null) {
                    throw new IOException("Playlist is not available: " + ftpClient.getReplyString());
                }
                return new PlaylistParser().parse(context, input, playlist);
            } finally {
                ftpClient.disconnect();
            }
        }
        // Reached by a url with none of the three schemes, which is taken as a file name for
        // AppUtils.getAppFile.
        return new PlaylistParser().parse(context, new FileInputStream(AppUtils.getAppFile(url, context)), playlist);
    }

    /**
     * Tags the parsed groups and channels with the playlist's id, then deletes and inserts inside
     * one Room transaction, so the old rows and the new ones are replaced together or not at all.
     */
    private static void storePlaylist(Context context, Playlist playlist, ParsedPlaylist parsed) {
        long playlistId = playlist.getPlaylistId();

        List<ChannelGroup> groups = new ArrayList<>();
        for (int i = 0; i < parsed.getGroups().size(); i++) {
            // A group's position is its index in parse order and its id is the parsed group
            // string; for example, parsed groups [News, Sport] become (News, 0) and (Sport, 1).
            groups.add(ChannelGroup.builder().playlist(playlistId).position(i).id(parsed.getGroups().get(i)).build());
        }

        List<Channel> channels = parsed.getChannels();
        List<ArchiveEntry> archive = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            channel.setPlaylist(playlistId);
            channel.setPlaylistUrl(playlist.getUrl());
            channel.setPlaylistName(playlist.getName());
            // Channel numbers are 1-based in parse order, so the third parsed channel gets number
            // 3.
            channel.setNumber(i + 1);
            // The group name doubles as the group id, matching the ids given to the group rows
            // above.
            channel.setGroupId(channel.getGroupName());
            channel.setGroupNames(Collections.singletonList(channel.getGroupName()));
            channel.setTimeZone(playlist.getTimezone());
            // One archive entry per channel, with the name and tvg id lowercased;
            // loadEpgForChannel lowercases the same two values before its lookup.
            archive.add(new ArchiveEntry(playlistId, channel.getName().toLowerCase(), channel.getTvgId().toLowerCase()));
        }

        PlaylistDatabase database = PlaylistDatabase.getInstance(context);
        PlaylistChannelDao channelDao = database.channelDao();
        // Taken once, so the database row and the preferences copy get the same timestamp.
        long now = AppUtils.nowSeconds();
        database.runInTransaction(() -> {
            // Old rows are deleted first so a re-import does not duplicate them; the EPG link row
            // is dropped and is added again only when the new parse carries an EPG url.
            channelDao.deleteByPlaylistId(playlistId);
            channelDao.deleteGroupsByPlaylistId(playlistId);
            database.archiveDao().deleteByPlaylistId(playlistId);
            database.epgDao().deleteByPlaylistId(playlistId);
            channelDao.insertGroups(groups);
            channelDao.insertAll(channels);
            database.archiveDao().insertAll(archive);
            if (!parsed.getEpgUrl().isEmpty()) {
                database.epgDao().insert(new PlaylistEpg(playlistId, parsed.getEpgUrl()));
            }
            database.playlistDao().updateLastUpdated(playlistId, now);
        });

        // Re-read from the preferences, whose lastUpdated is what isImportDue checks; the id
        // comparison leaves the copy alone if another playlist was selected during the import.
        Playlist selectedPlaylist = PrefsHelper.getDefaultPlaylist();
        if (selectedPlaylist.getPlaylistId() == playlistId) {
            selectedPlaylist.setLastUpdated(now);
            PrefsHelper.setDefaultPlaylist(selectedPlaylist);
        }
    }

    // Groups of the selected playlist; the reserved ones get their labels
    public static List<ChannelGroup> getGroups(Context context) {
        // getChannels treats the first two entries of this same DAO query as all channels and
        // favourites, so the query's order matters to both methods.
        List<ChannelGroup> groups = PlaylistDatabase.getInstance(context).channelDao()
                .getGroups(PrefsHelper.getDefaultPlaylist().getPlaylistId());
        for (ChannelGroup group : groups) {
            // Names are rebuilt from the id on every call, replacing whatever name the stored row
            // holds.
            group.setName(AppUtils.resolveGroupName(context, group.getId()));
        }
        return groups;
    }

    /**
     * Channels of a group of the selected playlist. The first stored group id means all channels,
     * the second the favourites of this playlist; any other group's channels come through
     * ChannelQueries, which adds its favourites when they are shown in groups.
     */
    public static List<Channel> getChannels(Context context, String groupId) {
        long playlistId = PrefsHelper.getDefaultPlaylist().getPlaylistId();
        PlaylistChannelDao channelDao = PlaylistDatabase.getInstance(context).channelDao();
        // Queried on every call, only to learn which ids occupy the first two positions.
        List<ChannelGroup> groups = channelDao.getGroups(playlistId);

        // The size checks keep a playlist with zero or one stored group from throwing; in that
        // case every groupId falls through to ChannelQueries.
        if (groups.size() > 0 && groups.get(0).getId().equals(groupId)) {
            return channelDao.getAllChannels(playlistId);
        }
        if (groups.size() > 1 && groups.get(1).getId().equals(groupId)) {
            List<Channel> favourites = new ArrayList<>();
            // The favourites in the preference store cover all playlists, so they are filtered
            // down to channels of this playlist's id.
            for (Channel channel : PreferenceStore.getFavourites()) {
                if (channel.getPlaylist() == playlistId) {
                    favourites.add(channel);
                }
            }
            return favourites;
        }
        return ChannelQueries.getMergedChannels(context, groupId);
    }

    /**
     * Programmes of an EPG channel starting in [from, to); includeAiring 1 adds the one airing at
     * from, endedOnly keeps only those ended by to.
     */
    public static List<EpgProgram> getPrograms(Context context, long epgChannelId, long from, long to,
                                               boolean endedOnly, int archiveDays, int includeAiring) {
        // Any includeAiring other than 1, such as 0 or 2, is passed on as false.
        return EpgDatabase.getInstance(context).programmeDao()
                .getPrograms(epgChannelId, from, to, endedOnly, includeAiring == 1);
    }

    /**
     * Finds the channel's EPG channel (by tvg id, then by name, in the selected playlist's EPG
     * sources) and returns a channel holding its id, name, icon and the programme airing now.
     */
    public static Channel loadEpgForChannel(Context context, Channel channel) {
        Playlist playlist = PrefsHelper.getDefaultPlaylist();
        EpgDatabase database = EpgDatabase.getInstance(context);
        Channel result = Channel.builder().build();

        // Both keys are lowercased; the playlist's useAllEpgs flag and its selected EPG ids are
        // passed along to narrow the sources searched.
        List<Long> ids = database.channelDao().findIds(channel.getTvgId().toLowerCase(),
                channel.getName().toLowerCase(), playlist.isUseAllEpgs(), playlist.getSelectedEpgIds());
        if (ids.isEmpty()) {
            // With no match, the freshly built empty channel is returned, so callers get a channel
            // without EPG fields rather than null.
            return result;
        }

        // The first id is the fallback when nothing is airing; when a programme airs now, its own
        // channel id replaces it, and that may be a later id in the list.
        long epgChannelId = ids.get(0);
        EpgProgram program = database.programmeDao().getAiring(ids, AppUtils.nowSeconds());
        if (program != null) {
            epgChannelId = program.getChannelId();
            result.setEpgTitle(AppUtils.trimOrEmpty(program.getTitle()));
            result.setTitle(result.getEpgTitle());
            result.setEpgDescription(AppUtils.trimOrEmpty(program.getDescription()));
            result.setEpgStart(program.getStartTime());
            result.setEpgEnd(program.getEndTime());
            // Duration is end minus start, in the same unit; for example, start 1000 and end 4600
            // give 3600.
            result.setEpgDuration(program.getEndTime() - program.getStartTime());
        }
        result.setEpgChannelId(epgChannelId);

        ChannelEntry entry = database.channelDao().getById(epgChannelId);
        if (entry != null) {
            // The first listed name is used, and an entry with no names falls back to its channel
            // id string.
            result.setEpgName(entry.getNames().isEmpty() ? entry.getChannelId() : entry.getNames().get(0));
            result.setLogo(AppUtils.trimOrEmpty(entry.getIconUrl()));
        }
        return result;
    }
}
