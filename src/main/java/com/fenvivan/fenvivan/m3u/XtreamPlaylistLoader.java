/*
 * Loads a panel account through player_api.php and turns it into a ParsedPlaylist of channels,
 * group names and an XMLTV guide URL. buildPlaylist drives the work: it asks for server info, then
 * live, VOD and series categories, then live and VOD streams, each through its own HTTP request
 * built from the Playlist's URL and credentials. Every fetch method follows one pattern: a 200
 * response is parsed with Gson, while any other status, an I/O error or bad JSON is printed and
 * becomes null. Categories are fetched before streams because each stream's group is looked up by
 * category id, and results also land in the playlist database, the saved default playlist and
 * AppSettings.
 */
package com.fenvivan.fenvivan.m3u;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.database.dao.PlaylistDao;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so one instance can serve any playlist; the public methods do blocking network
 * work (getResponseCode, reading the body), which Android refuses on the main thread, so callers
 * run them in the background.
 */
public class XtreamPlaylistLoader {
    private String normalizeBaseUrl(String url) {
        String normalized = url;
        if (!normalized.contains("https://") && !normalized.contains("http://") && !normalized.contains("ftp://")) {
            normalized = "http://" + normalized;
        }
        if (!normalized.endsWith("/")) {
            normalized = normalized + "/";
        }
        return normalized;
    }

    /**
     * Action codes: 0 live streams, 1 live categories, 2 VOD streams, 3 VOD categories, 4 series,
     * 5 series categories; any other code yields an empty string instead of a URL. Credentials go
     * through Uri.encode so spaces or & can't break the query: code 1 with user "a b" gives base +
     * "player_api.php?username=a%20b&password=...&action=get_live_categories".
     */
    private String buildApiUrl(int action, Playlist playlist) {
        String actionValue = "";
        switch (action) {
            case 0:
                actionValue = "get_live_streams";
                break;
            case 1:
                actionValue = "get_live_categories";
                break;
            case 2:
                actionValue = "get_vod_streams";
                break;
            case 3:
                actionValue = "get_vod_categories";
                break;
            case 4:
                actionValue = "get_series";
                break;
            case 5:
                actionValue = "get_series_categories";
                break;
            default:
                actionValue = "";
                break;
        }

        if (actionValue.isEmpty()) {
            return "";
        }

        String query = "player_api.php"
                .concat("?username=")
                .concat(Uri.encode(playlist.getUsername()))
                .concat("&password=")
                .concat(Uri.encode(playlist.getPassword()))
                .concat("&action=")
                .concat(actionValue);

        return normalizeBaseUrl(playlist.getUrl()).concat(query);
    }

    /**
     * Same query as buildApiUrl but with no action parameter; fetchServerInfo parses the answer
     * into XCInfo.
     */
    private String buildServerInfoUrl(Playlist playlist) {
        String query = "player_api.php"
                .concat("?username=")
                .concat(Uri.encode(playlist.getUsername()))
                .concat("&password=")
                .concat(Uri.encode(playlist.getPassword()));

        return normalizeBaseUrl(playlist.getUrl()).concat(query);
    }

    /**
     * Returns null when the status is not 200, any IOException occurs or the body is not the
     * expected JSON. The connection is closed either way.
     */
    public XCInfo fetchServerInfo(Context context, Playlist playlist) {
        XCInfo info = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildServerInfoUrl(playlist), 3);

            InputStream in = null;
            // Only HTTP 200 counts as success; any other status leaves in null, and the
            // IOException thrown below is caught by this method's own catch, so the caller gets
            // null, not an exception.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC server info is not available!");
            }

            // The body is read as UTF-8 whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            info = gson.fromJson(reader, new TypeToken<XCInfo>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            // Errors are only printed; info stays null unless parsing had already finished.
            e.printStackTrace();
        } finally {
            // Disconnecting again here releases the connection on error paths too, including when
            // getResponseCode itself throws.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return info;
    }

    /**
     * Action 1; same request, status check and error handling as fetchServerInfo, so any failure
     * returns null.
     */
    private List<XCLiveCategory> loadLiveCategories(Context context, Playlist playlist) {
        List<XCLiveCategory> categories = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildApiUrl(1, playlist), 3);
            InputStream in = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC live categories are not available!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List element type at runtime; with a raw
            // List Gson would build maps instead of XCLiveCategory objects.
            categories = gson.fromJson(reader, new TypeToken<List<XCLiveCategory>>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return categories;
    }

    /**
     * Action 3; buildPlaylist calls this only when the playlist has VOD enabled.
     */
    private List<XCVodCategory> loadVodCategories(Context context, Playlist playlist) {
        List<XCVodCategory> categories = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildApiUrl(3, playlist), 3);
            InputStream in = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC vod categories are not available!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            categories = gson.fromJson(reader, new TypeToken<List<XCVodCategory>>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return categories;
    }

    /**
     * Action 5; buildPlaylist calls this only when series are enabled.
     */
    private List<XCSeriesCategory> loadSeriesCategories(Context context, Playlist playlist) {
        List<XCSeriesCategory> categories = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildApiUrl(5, playlist), 3);
            InputStream in = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC series categories are not available!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            categories = gson.fromJson(reader, new TypeToken<List<XCSeriesCategory>>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return categories;
    }

    /**
     * Action 0; public, unlike the other list loaders, yet it too returns null on any failure
     * instead of throwing.
     */
    public List<XCLiveStream> loadLiveStreams(Context context, Playlist playlist) {
        List<XCLiveStream> streams = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildApiUrl(0, playlist), 3);
            InputStream in = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC live streams are not available!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            streams = gson.fromJson(reader, new TypeToken<List<XCLiveStream>>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return streams;
    }

    /**
     * Action 2; each item's container extension is later appended by buildVodStreamUrl.
     */
    private List<XCVodStream> loadVodStreams(Context context, Playlist playlist) {
        List<XCVodStream> streams = null;
        HttpURLConnection connection = null;

        try {
            connection = AppUtils.openConnectionFollowRedirects(context, buildApiUrl(2, playlist), 3);
            InputStream in = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            }

            if (in == null) {
                connection.disconnect();
                throw new IOException("XC vod streams are not available!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            streams = gson.fromJson(reader, new TypeToken<List<XCVodStream>>() {
            }.getType());
            reader.close();
            in.close();
            connection.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return streams;
    }

    /**
     * Builds a direct media path rather than an API call: base +
     * streamType/username/password/streamId + extension, with ".ts" when the stream format is 0
     * and ".m3u8" otherwise. Example: type "live", user "u", password "p", id 42, format 0 gives
     * base + "live/u/p/42.ts".
     */
    private String buildLiveStreamUrl(XCLiveStream stream, Playlist playlist) {
        String type = playlist.getStreamFormat() == 0 ? ".ts" : ".m3u8";
        String query = stream.getStreamType()
                .concat("/")
                .concat(playlist.getUsername())
                .concat("/")
                .concat(playlist.getPassword().concat("/"))
                .concat(Integer.toString(stream.getStreamId()))
                .concat(type);

        return normalizeBaseUrl(playlist.getUrl()).concat(query);
    }

    /**
     * Same path shape as live streams, but the extension comes from the stream itself: type
     * "movie", id 7 and extension "mkv" give base + "movie/u/p/7.mkv".
     */
    private String buildVodStreamUrl(XCVodStream stream, Playlist playlist) {
        String query = stream.getStreamType()
                .concat("/")
                .concat(playlist.getUsername())
                .concat("/")
                .concat(playlist.getPassword().concat("/"))
                .concat(Integer.toString(stream.getStreamId()))
                .concat(".")
                .concat(stream.getContainerExtension());

        return normalizeBaseUrl(playlist.getUrl()).concat(query);
    }

    /**
     * The guide URL uses xmltv.php with the same encoded credentials and no action.
     */
    private String buildEpgUrl(Playlist playlist) {
        String query = "xmltv.php"
                .concat("?username=")
                .concat(Uri.encode(playlist.getUsername()))
                .concat("&password=")
                .concat(Uri.encode(playlist.getPassword()));

        return normalizeBaseUrl(playlist.getUrl()).concat(query);
    }

    /**
     * Throws IOException only when no category of any enabled kind could be loaded; a failed
     * single request just leaves that part out. Streams come after categories because their group
     * names are looked up in the category maps.
     */
    public ParsedPlaylist buildPlaylist(Context context, Playlist playlist) throws IOException {
        ParsedPlaylist result = new ParsedPlaylist();
        List<Channel> channels = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        // These two fixed keys always lead the group list, in this order, before any category
        // name.
        groups.add("televizo-all");
        groups.add("televizo-fav");

        Map<String, String> liveCategories = new HashMap<>();
        Map<String, String> vodCategories = new HashMap<>();
        Map<String, String> seriesCategories = new HashMap<>();

        // Server info is optional: if it fails, the stored timezone is left alone and loading goes
        // on.
        XCInfo info = fetchServerInfo(context, playlist);
        if (info != null) {
            String timezone = AppUtils.trimOrEmpty(info.getServerInfo().getTimezone());
            PlaylistDatabase database = PlaylistDatabase.getInstance(context);
            database.playlistDao().updateTimezone(playlist.getPlaylistId(), timezone);

            // The default playlist kept by PrefsHelper gets the new timezone too when its id
            // matches, so it doesn't keep an old value; it is saved back in either case.
            Playlist selectedPlaylist = PrefsHelper.getDefaultPlaylist();
            if (selectedPlaylist.getPlaylistId() == playlist.getPlaylistId()) {
                selectedPlaylist.setTimezone(timezone);
            }
            PrefsHelper.setDefaultPlaylist(selectedPlaylist);
        }

        List<XCLiveCategory> liveCategoryList = loadLiveCategories(context, playlist);
        if (liveCategoryList != null) {
            for (XCLiveCategory category : liveCategoryList) {
                String name = AppUtils.trimOrEmpty(category.getCategoryName());
                // A repeated id keeps the last name. Names join groups once, in first-seen order
                // across live, VOD and series, so a VOD category named like a live one shares its
                // group; empty names are mapped but never become groups.
                liveCategories.put(AppUtils.trimOrEmpty(category.getCategoryId()), name);
                if (!name.isEmpty() && !groups.contains(name)) {
                    groups.add(name);
                }
            }
        }

        if (playlist.isVodEnabled()) {
            List<XCVodCategory> vodCategoryList = loadVodCategories(context, playlist);
            if (vodCategoryList != null) {
                for (XCVodCategory category : vodCategoryList) {
                    String name = AppUtils.trimOrEmpty(category.getCategoryName());
                    vodCategories.put(AppUtils.trimOrEmpty(category.getCategoryId()), name);
                    if (!name.isEmpty() && !groups.contains(name)) {
                        groups.add(name);
                    }
                }
            }
        }

        // Series categories only add group names and count toward the check below; no series
        // entries are loaded here.
        if (playlist.isSeriesEnabled()) {
            List<XCSeriesCategory> seriesCategoryList = loadSeriesCategories(context, playlist);
            if (seriesCategoryList != null) {
                for (XCSeriesCategory category : seriesCategoryList) {
                    String name = AppUtils.trimOrEmpty(category.getCategoryName());
                    seriesCategories.put(AppUtils.trimOrEmpty(category.getCategoryId()), name);
                    if (!name.isEmpty() && !groups.contains(name)) {
                        groups.add(name);
                    }
                }
            }
        }

        // Reached when every fetched category list was null or empty; the timezone may already
        // have been written by then.
        if (liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty()) {
            throw new IOException("\u0421ategories are empty!");
        }

        int maxArchiveDays = 0;
        List<XCLiveStream> liveStreams = loadLiveStreams(context, playlist);
        if (liveStreams != null) {
            for (XCLiveStream stream : liveStreams) {
                Channel channel = new Channel();
                // A category id with no entry in the map gives null, which goes through
                // trimOrEmpty like the other fields.
                channel.setGroupName(AppUtils.trimOrEmpty(liveCategories.get(stream.getCategoryId())));
                channel.setTvgId(AppUtils.trimOrEmpty(stream.getEpgChannelId()));
                channel.setName(AppUtils.trimOrEmpty(stream.getName()));
                channel.setUrl(AppUtils.trimOrEmpty(buildLiveStreamUrl(stream, playlist)));
                channel.setLogo(AppUtils.trimOrEmpty(stream.getStreamIcon()));
                // Every live channel gets catchup type 5, whatever its archive length.
                channel.setCatchupType(5);

                // maxArchiveDays starts at 0 and keeps the largest value seen: archive lengths 0,
                // 3 and 7 give 7; with no streams, or only zero or negative values, it stays 0. It
                // is counted before the name/URL filter, so a channel dropped below still counts.
                int archiveDays = stream.getArchiveDuration();
                channel.setArchiveDays(archiveDays);

                if (archiveDays > maxArchiveDays) {
                    maxArchiveDays = archiveDays;
                }

                // Entries without a name or URL are left out of the result.
                if (!channel.getName().isEmpty() && !channel.getUrl().isEmpty()) {
                    channels.add(channel);
                }
            }
        }

        if (playlist.isVodEnabled()) {
            List<XCVodStream> vodStreams = loadVodStreams(context, playlist);
            if (vodStreams != null) {
                for (XCVodStream stream : vodStreams) {
                    Channel channel = new Channel();
                    // VOD entries get only group, name, URL and logo: no tvg id, catchup type or
                    // archive days, and they don't affect maxArchiveDays.
                    channel.setGroupName(AppUtils.trimOrEmpty(vodCategories.get(stream.getCategoryId())));
                    channel.setName(AppUtils.trimOrEmpty(stream.getName()));
                    channel.setUrl(AppUtils.trimOrEmpty(buildVodStreamUrl(stream, playlist)));
                    channel.setLogo(AppUtils.trimOrEmpty(stream.getStreamIcon()));

                    if (!channel.getName().isEmpty() && !channel.getUrl().isEmpty()) {
                        channels.add(channel);
                    }
                }
            }
        }

        // Live entries come first, then VOD, each in server order.
        result.setChannels(channels);
        result.setGroups(groups);
        // The guide URL is set whether or not the server offers a guide.
        result.setEpgUrl(buildEpgUrl(playlist));

        PlaylistDatabase database = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = database.playlistDao();
        // Keyed by the playlist's id, like the timezone update above: accounts may share a server.
        playlistDao.updateMaxArchiveDays(playlist.getPlaylistId(), maxArchiveDays);
        // AppSettings gets the full list read back after both database updates, so its copy
        // carries the new timezone and archive days.
        AppSettings appSettings = AppSettings.getInstance(context);
        appSettings.setPlaylists(playlistDao.getAllPlaylists());

        return result;
    }
}
