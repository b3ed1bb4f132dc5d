/*
 * Gives static access to app state kept in the default MMKV store. This covers view modes, sorting
 * per group, startup flags, the current and last opened channel and group, the default playlist,
 * and sets of playlist URLs that are updating or were updated at start. Objects are stored as Gson
 * JSON and read back with a fallback to empty builder-made objects. Every accessor checks storage
 * first; when it is null, setters do nothing and getters return their defaults. getStreamUri
 * builds catch-up URIs: it shifts the start and end times by the channel's time zone, then picks a
 * timeshift, template, Xtream-style or utc-query format.
 */
package com.fenvivan.fenvivan.utils;

import android.content.Context;
import android.net.Uri;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import org.apache.commons.io.FilenameUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefsHelper {

    /**
     * No time zone is set on this formatter, so Xtream start times are formatted in the device's
     * default zone.
     */
    private static final SimpleDateFormat timeshiftDateFormat =
            new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss", Locale.ENGLISH);

    private static final Gson gson = new Gson();

    private static final MMKV storage = MMKV.defaultMMKV();

    /**
     * Each clear method removes one key. Later reads then fall back to their defaults: false, an
     * empty set or an empty object.
     */
    public static void clearCurrentChannel() {
        if (storage == null) return;
        storage.removeValueForKey("CurrentChannel");
    }

    public static void clearCurrentChannelLayoutPosition() {
        if (storage == null) return;
        storage.removeValueForKey("CurrentChannelLayoutPosition");
    }

    public static void clearCurrentGroup() {
        if (storage == null) return;
        storage.removeValueForKey("CurrentGroup");
    }

    public static void clearCurrentGroupLayoutPosition() {
        if (storage == null) return;
        storage.removeValueForKey("CurrentGroupLayoutPosition");
    }

    public static void clearDefaultPlaylist() {
        if (storage == null) return;
        storage.removeValueForKey("DefaultPlaylist");
    }

    public static void clearLastOpenedChannel() {
        if (storage == null) return;
        storage.removeValueForKey("LastOpenedChannel");
    }

    public static void clearLastOpenedGroup() {
        if (storage == null) return;
        storage.removeValueForKey("LastOpenedGroup");
    }

    public static void clearPlaylistsUpdatedOnAppStart() {
        if (storage == null) return;
        storage.removeValueForKey("PlaylistsUpdatedOnAppStart");
    }

    public static void clearUpdatingPlaylists() {
        if (storage == null) return;
        storage.removeValueForKey("UpdatingPlaylists");
    }

    public static void setChannelListSorting(String groupId, int sortingMode) {
        if (storage == null) return;
        String key;
        // "televizo-all" and "televizo-fav" have their own keys. Every other group id shares one
        // key, so a sorting set for one ordinary group applies to all of them.
        switch (groupId) {
            case "televizo-all":
                key = "ChannelListAllSorting";
                break;
            case "televizo-fav":
                key = "ChannelListFavouritesSorting";
                break;
            default:
                key = "ChannelListGroupsSorting";
        }
        storage.encode(key, sortingMode);
    }

    public static void setChannelListViewMode(int mode) {
        if (storage == null) return;
        storage.encode("ChannelListViewMode", mode);
    }

    public static void setCurrentChannel(Channel channel) {
        if (storage == null) return;
        // Channels, groups and playlists are saved as JSON and read back with Gson by the matching
        // getters.
        String json = gson.toJson(channel, Channel.class);
        storage.encode("CurrentChannel", json);
    }

    /**
     * Layout-position flags are only ever set to true. Clearing removes the key, so the flag reads
     * false again.
     */
    public static void setCurrentChannelLayoutPosition() {
        if (storage == null) return;
        storage.encode("CurrentChannelLayoutPosition", true);
    }

    public static void setCurrentGroup(ChannelGroup group) {
        if (storage == null) return;
        String json = gson.toJson(group, ChannelGroup.class);
        storage.encode("CurrentGroup", json);
    }

    public static void setCurrentGroupLayoutPosition() {
        if (storage == null) return;
        storage.encode("CurrentGroupLayoutPosition", true);
    }

    public static void setDefaultPlaylist(Playlist playlist) {
        if (storage == null) return;
        String json = gson.toJson(playlist, Playlist.class);
        storage.encode("DefaultPlaylist", json);
    }

    public static void setGroupViewMode(int mode) {
        if (storage == null) return;
        storage.encode("GroupViewMode", mode);
    }

    public static void setLastOpenedChannel(Channel channel) {
        if (storage == null) return;
        String json = gson.toJson(channel, Channel.class);
        storage.encode("LastOpenedChannel", json);
    }

    public static void setLastOpenedGroup(ChannelGroup group) {
        if (storage == null) return;
        String json = gson.toJson(group, ChannelGroup.class);
        storage.encode("LastOpenedGroup", json);
    }

    /**
     * Each startup flag is paired with a Completed flag. All are plain booleans that read false
     * when never set.
     */
    public static void setStartAppFromFavourites(boolean state) {
        if (storage == null) return;
        storage.encode("StartAppFromFavourites", state);
    }

    public static void setStartAppFromFavouritesCompleted(boolean state) {
        if (storage == null) return;
        storage.encode("StartAppFromFavouritesCompleted", state);
    }

    public static void setStartAppFromLastChannel(boolean state) {
        if (storage == null) return;
        storage.encode("StartAppFromLastChannel", state);
    }

    public static void setStartAppFromLastChannelCompleted(boolean state) {
        if (storage == null) return;
        storage.encode("StartAppFromLastChannelCompleted", state);
    }

    public static boolean isStartAppFromFavourites() {
        if (storage != null)
            return storage.decodeBool("StartAppFromFavourites", false);
        else
            return false;
    }

    public static boolean isStartAppFromFavouritesCompleted() {
        if (storage != null)
            return storage.decodeBool("StartAppFromFavouritesCompleted", false);
        else
            return false;
    }

    /**
     * Returns the stored flag only when the prfp preference is enabled and the security code
     * matches. In every other case it returns false, whatever was saved.
     */
    public static boolean isStartAppFromLastChannel() {
        if (storage == null) return false;
        boolean isPremium = false;
        if (PreferenceStore.isPrfpEnabled()) {
            // Premium applies only when the stored security code matches
            isPremium = PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
        }
        if (isPremium)
            return storage.decodeBool("StartAppFromLastChannel", false);
        else
            return false;
    }

    public static void addPlaylistUpdatedOnAppStart(Playlist playlist) {
        if (playlist == null) return;
        if (storage == null) return;
        // Read-modify-write of a set of URLs. Playlists are identified by URL alone, and adding a
        // URL already present leaves the set unchanged.
        Set<String> playlistIds = getPlaylistsUpdatedOnAppStart();
        playlistIds.add(playlist.getUrl());
        storage.encode("PlaylistsUpdatedOnAppStart", playlistIds);
    }

    public static boolean isStartAppFromLastChannelCompleted() {
        if (storage != null)
            return storage.decodeBool("StartAppFromLastChannelCompleted", false);
        else
            return false;
    }

    public static void addUpdatingPlaylist(Playlist playlist) {
        if (playlist == null) return;
        if (storage == null) return;
        Set<String> updatingPlaylists = getUpdatingPlaylists();
        updatingPlaylists.add(playlist.getUrl());
        storage.encode("UpdatingPlaylists", updatingPlaylists);
    }

    private static Uri buildTemplatedUri(String template, String fallbackUrl, long startTime, long endTime) {
        // The template is appended to the channel URL before substitution. Example: start 1000,
        // end 4600 and now 5000 give ${offset} 4000 and ${duration} 3600, while ${now} and
        // ${timestamp} both become the current seconds.
        String url = fallbackUrl.concat(template);
        url = url.replace("${now}", String.valueOf(AppUtils.nowSeconds()));
        url = url.replace("${start}", String.valueOf(startTime));
        url = url.replace("${end}", String.valueOf(endTime));
        url = url.replace("${timestamp}", String.valueOf(AppUtils.nowSeconds()));
        url = url.replace("${offset}", String.valueOf(AppUtils.nowSeconds() - startTime));
        url = url.replace("${duration}", String.valueOf(endTime - startTime));
        url = url.trim();
        return Uri.parse(url);
    }

    private static Uri buildTemplatedUriWithoutPrefix(String template, long startTime, long endTime) {
        // Uses the same placeholders as buildTemplatedUri, but the template is taken as the whole
        // URL, with no channel URL in front.
        String url = template;
        url = url.replace("${start}", String.valueOf(startTime));
        url = url.replace("${now}", String.valueOf(AppUtils.nowSeconds()));
        url = url.replace("${end}", String.valueOf(endTime));
        url = url.replace("${timestamp}", String.valueOf(AppUtils.nowSeconds()));
        url = url.replace("${offset}", String.valueOf(AppUtils.nowSeconds() - startTime));
        url = url.replace("${duration}", String.valueOf(endTime - startTime));
        url = url.trim();
        return Uri.parse(url);
    }

    private static Uri buildTimeshiftUri(String fallbackUrl, long startTime, long endTime) {
        // Splits the URL into its directory and its last path segment; only the segment is
        // rewritten.
        String baseUrl = FilenameUtils.getFullPath(fallbackUrl);
        String fileName = FilenameUtils.getName(fallbackUrl);
        String timeshiftUrl = "";
        if (fileName.contains(".m3u8?")) {
            String url = fileName.substring(fileName.indexOf(".m3u8?"));
            if (endTime > AppUtils.nowSeconds()) {
                timeshiftUrl = baseUrl + "video-" + startTime + "-now" + url;
            } else {
                long duration = endTime - startTime;
                // A zero or negative span is raised to one second, so the path never carries a
                // length below 1.
                if (duration < 1) duration = 1;
                timeshiftUrl = baseUrl + "video-" + startTime + "-" + duration + url;
            }
        } else if (fileName.contains("mpegts?")) {
            String url = fileName.replace("mpegts?", ".ts?");
            timeshiftUrl = baseUrl + "timeshift_abs-" + startTime + url;
        }
        timeshiftUrl = timeshiftUrl.trim();
        return Uri.parse(timeshiftUrl);
    }

    public static Uri getStreamUri(int type, String fallbackUrl,
                                   String template, long startTime, long endTime) {
        // The offset is the device zone's current offset minus the channel zone's, in
        // milliseconds. Both times are moved back by it after conversion with millisToSeconds.
        // Example: a device at UTC+3 and a channel at UTC+1 give 7200000 ms. An empty zone leaves
        // the times unchanged.
        String timeZone = getCurrentChannel().getTimeZone();
        if (!timeZone.isEmpty()) {
            TimeZone defaultTimeZone = TimeZone.getDefault();
            long offset = defaultTimeZone.getOffset(System.currentTimeMillis());
            long channelOffset = TimeZone.getTimeZone(timeZone)
                    .getOffset(System.currentTimeMillis());
            offset = offset - channelOffset;
            startTime = startTime - AppUtils.millisToSeconds(offset);
            endTime = endTime - AppUtils.millisToSeconds(offset);
        }
        // Type 1 always goes to buildFallbackUri, and type 2 to the timeshift path. With a
        // non-empty template, type 3 prefixes the channel URL and every other type, 5 included,
        // uses the template alone. Type 5 without a template goes to the Xtream builder, and
        // everything else falls back.
        if (type != 1) {
            if (type == 2) {
                return buildTimeshiftUri(fallbackUrl, startTime, endTime);
            }
            if (!template.isEmpty()) {
                if (type == 3) {
                    return buildTemplatedUri(template, fallbackUrl, startTime, endTime);
                } else {
                    return buildTemplatedUriWithoutPrefix(template, startTime, endTime);
                }
            }
            if (type == 5) {
                return buildXtreamTimeshiftUri(fallbackUrl, startTime, endTime);
            }
        }
        return buildFallbackUri(fallbackUrl, startTime, endTime);
    }

    private static Uri buildXtreamTimeshiftUri(String fallbackUrl, long startTime, long endTime) {
        String timeshiftUrl = "";
        try {
            if (fallbackUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")
                    || fallbackUrl.matches("^(.+[:]//[^/]+)/live/([^/]+)/([^/]+)/(\\d+[.].+)$")) {
                Date startDate = new Date(startTime * 1000);
                String startDateString = timeshiftDateFormat.format(startDate);
                // Duration is whole minutes plus one, by integer division: a span of 3600 s gives
                // 61 and a span of 3599 s gives 60.
                long duration = (endTime - startTime) / 60 + 1;
                String durationString = String.valueOf(duration);
                String regex;
                String streamType;
                // The plain shape gets a timeshift.php query; the live shape gets a
                // slash-separated timeshift path.
                if (fallbackUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")) {
                    regex = "^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$";
                    streamType = "streaming/timeshift.php?";
                } else {
                    regex = "^(.+[:]//[^/]+)/live/([^/]+)/([^/]+)/(\\d+[.].+)$";
                    streamType = "timeshift";
                }
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(fallbackUrl);
                String baseUrl = null;
                String username = null;
                String password = null;
                String streamId = null;
                if (matcher.find()) {
                    baseUrl = matcher.group(1);
                    username = matcher.group(2);
                    password = matcher.group(3);
                    streamId = matcher.group(4);
                }
                if (baseUrl != null && username != null && password != null && streamId != null) {
                    if (fallbackUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")) {
                        timeshiftUrl = baseUrl + "/"
                                + streamType
                                + "username=" + username + "&"
                                + "password=" + password + "&"
                                + "stream=" + streamId + "&"
                                + "start=" + startDateString + "&"
                                + "duration=" + durationString;
                    } else {
                        timeshiftUrl = baseUrl + "/"
                                + streamType + "/"
                                + username + "/"
                                + password + "/"
                                + durationString + "/"
                                + startDateString + "/"
                                + streamId;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; timeshiftUrl then stays empty and is still parsed into a
            // Uri.
            e.printStackTrace();
        }
        timeshiftUrl = timeshiftUrl.trim();
        return Uri.parse(timeshiftUrl);
    }

    private static Uri buildFallbackUri(String fallbackUrl, long startTime, long endTime) {
        // Xtream-shaped URLs get the timeshift form even on this path, so type 1 and unmatched
        // types also produce it for such URLs.
        if (fallbackUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")
                || fallbackUrl.matches("^(.+[:]//[^/]+)/live/([^/]+)/([^/]+)/(\\d+[.].+)$")) {
            return buildXtreamTimeshiftUri(fallbackUrl, startTime, endTime);
        } else {
            String url = fallbackUrl + "?utc=" + startTime + "&lutc=" + AppUtils.nowSeconds();
            url = url.trim();
            return Uri.parse(url);
        }
    }

    public static Uri parseUri(String url) {
        return Uri.parse(url.trim());
    }

    public static int getChannelListSorting(String groupId) {
        // The default sorting mode is 2, both when storage is null and when the key is absent.
        if (storage == null) return 2;
        String key;
        switch (groupId) {
            case "televizo-all":
                key = "ChannelListAllSorting";
                break;
            case "televizo-fav":
                key = "ChannelListFavouritesSorting";
                break;
            default:
                key = "ChannelListGroupsSorting";
        }
        return storage.decodeInt(key, 2);
    }

    public static int getChannelListViewMode(Context context) {
        // An unset view mode defaults to 1 on TV devices and 0 elsewhere; getGroupViewMode follows
        // the same rule.
        if (AppUtils.isTvDevice(context)) {
            if (storage != null)
                return storage.decodeInt("ChannelListViewMode", 1);
            else
                return 1;
        } else {
            if (storage != null)
                return storage.decodeInt("ChannelListViewMode", 0);
            else
                return 0;
        }
    }

    public static Channel getCurrentChannel() {
        if (storage != null) {
            String json = storage.decodeString("CurrentChannel");
            // Gson returns null for a null string, so a missing entry yields a builder-made
            // default object instead of null. The same holds for the other object getters.
            Channel result = gson.fromJson(json, Channel.class);
            if (result != null)
                return result;
        }
        return Channel.builder().build();
    }

    public static ChannelGroup getCurrentGroup() {
        if (storage != null) {
            String json = storage.decodeString("CurrentGroup");
            ChannelGroup result = gson.fromJson(json, ChannelGroup.class);
            if (result != null)
                return result;
        }
        return ChannelGroup.builder().build();
    }

    public static Playlist getDefaultPlaylist() {
        if (storage != null) {
            String json = storage.decodeString("DefaultPlaylist");
            Playlist result = gson.fromJson(json, Playlist.class);
            if (result != null)
                return result;
        }
        return Playlist.builder().build();
    }

    public static int getGroupViewMode(Context context) {
        if (AppUtils.isTvDevice(context)) {
            if (storage != null)
                return storage.decodeInt("GroupViewMode", 1);
            else
                return 1;
        } else {
            if (storage != null)
                return storage.decodeInt("GroupViewMode", 0);
            else
                return 0;
        }
    }

    public static Channel getLastOpenedChannel() {
        if (storage != null) {
            String json = storage.decodeString("LastOpenedChannel");
            Channel result = gson.fromJson(json, Channel.class);
            if (result != null)
                return result;
        }
        return Channel.builder().build();
    }

    public static ChannelGroup getLastOpenedGroup() {
        if (storage != null) {
            String json = storage.decodeString("LastOpenedGroup");
            ChannelGroup result = gson.fromJson(json, ChannelGroup.class);
            if (result != null)
                return result;
        }
        return ChannelGroup.builder().build();
    }

    public static String normalizeUrl(String url) {
        String normalizedUrl = url;
        if (!url.contains("http://") &&
                !url.contains("https://") &&
                !url.contains("ftp://") &&
                !url.contains("file://") &&
                !url.isEmpty())
            normalizedUrl = "file://".concat(url);

        // Empty input is returned as the literal text "null".
        if (normalizedUrl.isEmpty()) {
            normalizedUrl = "null";
        }

        return normalizedUrl;
    }

    private static Set<String> getPlaylistsUpdatedOnAppStart() {
        if (storage != null)
            return storage.decodeStringSet("PlaylistsUpdatedOnAppStart", new HashSet<>());
        else
            return new HashSet<>();
    }

    private static Set<String> getUpdatingPlaylists() {
        if (storage != null)
            return storage.decodeStringSet("UpdatingPlaylists", new HashSet<>());
        else
            return new HashSet<>();
    }

    public static boolean isCurrentChannelLayoutPosition() {
        if (storage != null)
            return storage.decodeBool("CurrentChannelLayoutPosition", false);
        else
            return false;
    }

    public static boolean isCurrentGroupLayoutPosition() {
        if (storage != null)
            return storage.decodeBool("CurrentGroupLayoutPosition", false);
        else
            return false;
    }

    public static boolean isPlaylistUpdatedOnAppStart(Playlist playlist) {
        Set<String> playlistIds = getPlaylistsUpdatedOnAppStart();
        // A playlist with an empty URL never counts as updated at start.
        return !playlist.getUrl().isEmpty() && playlistIds.contains(playlist.getUrl());
    }

    public static boolean isPlaylistUpdating() {
        // Checks only the stored default playlist against the updating set.
        Playlist defaultPlaylist = PrefsHelper.getDefaultPlaylist();
        String defaultPlaylistUrl = defaultPlaylist.getUrl();
        return !defaultPlaylistUrl.isEmpty() && getUpdatingPlaylists().contains(defaultPlaylistUrl);
    }

    public static boolean canReadSource(Context context, String source) {
        boolean canRead;
        // Network URLs count as readable without any request. Anything else must be a file that
        // AppUtils.getAppFile can read.
        if (source.contains("http://") ||
                source.contains("https://") ||
                source.contains("ftp://")) {
            canRead = true;
        } else {
            canRead = AppUtils.getAppFile(source, context).canRead();
        }
        return canRead;
    }

    public static void removeUpdatingPlaylist(Playlist playlist) {
        if (playlist == null) return;
        if (storage == null) return;
        Set<String> updatingPlaylists = getUpdatingPlaylists();
        // Removing a URL that is absent leaves the set unchanged, but the set is still written
        // back.
        updatingPlaylists.remove(playlist.getUrl());
        storage.encode("UpdatingPlaylists", updatingPlaylists);
    }
}
