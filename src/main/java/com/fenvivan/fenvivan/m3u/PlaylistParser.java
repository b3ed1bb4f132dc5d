/*
 * Turns M3U playlist text into a ParsedPlaylist. parse reads the whole stream into one string and
 * splits it on each #EXTINF: marker. A chunk containing #EXTM3U is treated as a header, whose
 * archive days, catchup source, catchup type and EPG address become defaults for the channel
 * chunks. Each channel chunk is read by the small parse and isCatchup helpers, which find quoted
 * attributes by plain substring search and fall back through other attribute names. On the first
 * channel chunk, loadXcStreamIds may query the Xtream server behind its URL for per-stream archive
 * durations and store a timeshift address; after the loop, overrides from the saved default
 * playlist are applied and the largest archive day count is written to the database.
 */
package com.fenvivan.fenvivan.m3u;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvivan.fenvivan.R;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps no fields; all parse state lives in locals of parse, and the only shared state touched is
 * the database and the saved settings.
 */
class PlaylistParser {

    /**
     * Looks for url-tvg=", then tvg-url=", then x-tvg-url=", moving to the next name only when the
     * previous one is absent, unclosed (end -1) or empty (start == end). The offsets 9 and 11 are
     * the marker lengths, so for url-tvg="a.xml" start lands on a and end on the closing quote,
     * giving a.xml. Because tvg-url=" also occurs inside x-tvg-url=", the second search already
     * finds the x- form; the third matters only when the first tvg-url=" value found is empty or
     * unclosed.
     */
    private String parseEpgUrl(String content) {
        String epg_url = "";
        int start=-1, end=-1, i;
        if (content.contains("url-tvg=\"")) {
            i = content.indexOf("url-tvg=\"");
            start = i + 9;
            end = content.indexOf("\"", start);
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("tvg-url=\"")) {
                i = content.indexOf("tvg-url=\"");
                start = i + 9;
                end = content.indexOf("\"", start);
            }
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("x-tvg-url=\"")) {
                i = content.indexOf("x-tvg-url=\"");
                start = i + 11;
                end = content.indexOf("\"", start);
            }
        }
        if (start >= 0 && end >= 1 && start != end) {
            epg_url = content.substring(start, end).trim();
        }
        return epg_url;
    }

    /**
     * Reads only the first line of the chunk, the #EXTINF attribute line, and takes the text after
     * the last quote-comma, else after the last quote-space-comma, else after the first comma. For
     * -1 tvg-id="a" group-title="News",News 24 the last ", is followed by News 24, so commas
     * inside attribute values do not cut the name; with no quoted attributes, -1,A, B gives A, B.
     */
    private String parseName(String content) {
        String name;
        int innerStart;
        int start=-1, end=-1;
        //First-line
        int newLine = content.indexOf(System.lineSeparator());
        String innerContent = content.substring(0, newLine);
        //GET NAME
        int spacedStart;
        innerStart = innerContent.lastIndexOf("\",");
        spacedStart = innerContent.lastIndexOf("\" ,");
        if (innerStart != -1)
        {
            start = innerStart + 2;
            end = innerContent.length();
        }else if (spacedStart!=-1)
        {
            start = spacedStart + 3;
            end = innerContent.length();
        }else {
            innerStart = innerContent.indexOf(",");
            if (innerStart != -1)
            {
                start = innerStart + 1;
                end = innerContent.length();
            }
        }
        if (start >= 0 && end >= 1 && start != end) {
            name = innerContent.substring(start, end).trim();
        } else name = "";
        return name;
    }

    /**
     * Returns the first tvg-logo value in the chunk (10 is the marker length), or an empty string
     * when it is missing, unclosed or empty.
     */
    private String parseLogo(String content) {
        String logo;
        int innerStart;
        int start=-1, end=-1;
        if (content.contains("tvg-logo=\"")) {
            innerStart = content.indexOf("tvg-logo=\"");
            start = innerStart + 10;
            end = content.indexOf("\"", start);
        }
        if (start >= 0 && end >= 1 && start != end) {
            logo = content.substring(start, end).trim();
        } else logo = "";
        return logo;
    }

    /**
     * Falls back from tvg-id to tvg-ID to tvg-name; contains is case-sensitive, hence the separate
     * capitalised form. The result is lower-cased, so tvg-name="News HD" yields news hd.
     */
    private String parseTvgId(String content) {
        String id;
        int innerStart;
        int start=-1, end=-1;
        if (content.contains("tvg-id=\"")) {
            innerStart = content.indexOf("tvg-id=\"");
            start = innerStart + 8;
            end = content.indexOf("\"", start);
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("tvg-ID=\"")) {
                innerStart = content.indexOf("tvg-ID=\"");
                start = innerStart + 8;
                end = content.indexOf("\"", start);
            }
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("tvg-name=\"")) {
                innerStart = content.indexOf("tvg-name=\"");
                start = innerStart + 10;
                end = content.indexOf("\"", start);
            }
        }
        if (start >= 0 && end >= 1 && start != end) {
            id = content.substring(start, end).trim();
        } else id = "";
        return id.toLowerCase();
    }

    /**
     * Prefers an #EXTGRP: line, whose value runs to the next line separator; if that line is the
     * chunk's last, no separator follows, end is -1, and group-title then tvg-group are tried
     * instead. A found value is trimmed and passed through AppUtils.formatGroupName; nothing found
     * gives an empty string, which parse leaves out of the group list.
     */
    private String parseGroup(String content) {
        String group;
        int innerStart;
        int start=-1, end=-1;
        if (content.contains("#EXTGRP:")) {
            innerStart = content.indexOf("#EXTGRP:");
            start = innerStart + 8;
            end = content.indexOf(System.lineSeparator(), start);
        }
        if (start<0 || end<1 || start==end)
        {
            if (content.contains("group-title=\"")) {
                innerStart = content.indexOf("group-title=\"");
                start = innerStart + 13;
                end = content.indexOf("\"", start);
            }
        }
        if (start<0 || end<1 || start==end)
        {
            if (content.contains("tvg-group=\"")) {
                innerStart = content.indexOf("tvg-group=\"");
                start = innerStart + 11;
                end = content.indexOf("\"", start);
            }
        }
        if (start >= 0 && end >= 1 && start != end) {
            group = content.substring(start, end).trim();
            group = AppUtils.formatGroupName(group);
        } else group = "";
        return group;
    }

    /**
     * Takes the last line of the trimmed chunk. Trimming removes the separator that ends every
     * chunk but the last, because each line read is preceded by one, so the URL line comes last. A
     * chunk of a single line yields an empty URL.
     */
    private String parseStreamUrl(String content) {
        String stream_url;
        int start;
        if (!content.trim().isEmpty())
        {
            start = content.trim().lastIndexOf(System.lineSeparator());
            if (start!=-1)
            {
                stream_url = content.trim().substring(start + System.lineSeparator().length());
            }else stream_url = "";
        }else stream_url = "";
        // URLs on this one host get a fixed download prefix placed in front of the whole original
        // URL.
        if (stream_url.startsWith("http://yadi.sk/") ||
                stream_url.startsWith("https://yadi.sk/"))
        {
            stream_url = "https://getfile.dokpub.com/yandex/get/" + stream_url;
        }
        // drop the parameters that follow |
        if (stream_url.contains("|"))
        {
            // A last line s.m3u8|user-agent=ua1 keeps only s.m3u8; parseUserAgent and parseReferer
            // read the dropped part from the raw chunk.
            stream_url = stream_url.substring(0, stream_url.indexOf("|"));
        }
        return stream_url.trim();
    }

    /**
     * Lower-cases the whole chunk, so attribute names and values match in any case; catchup and
     * catchup-type are both accepted with the xc and shift values, which parse maps to type 1.
     */
    private boolean isCatchupShift(String content) {
        return content.toLowerCase().contains("catchup=\"xc\"")
                || content.toLowerCase().contains("catchup-type=\"xc\"")
                || content.toLowerCase().contains("catchup=\"shift\"")
                || content.toLowerCase().contains("catchup-type=\"shift\"");
    }

    /**
     * Matches the flussonic, flussonic-ts and flussonic-hls values under either attribute name;
     * parse maps them to type 2.
     */
    private boolean isCatchupFlussonic(String content) {
        return content.toLowerCase().contains("catchup=\"flussonic\"")
                || content.toLowerCase().contains("catchup=\"flussonic-ts\"")
                || content.toLowerCase().contains("catchup=\"flussonic-hls\"")
                || content.toLowerCase().contains("catchup-type=\"flussonic\"")
                || content.toLowerCase().contains("catchup-type=\"flussonic-ts\"")
                || content.toLowerCase().contains("catchup-type=\"flussonic-hls\"");
    }

    /**
     * Matches the value default under either attribute name; parse maps it to type 4.
     */
    private boolean isCatchupDefault(String content) {
        return content.toLowerCase().contains("catchup=\"default\"")
                || content.toLowerCase().contains("catchup-type=\"default\"");
    }

    /**
     * Matches the value append under either attribute name; parse maps it to type 3.
     */
    private boolean isCatchupAppend(String content) {
        return content.toLowerCase().contains("catchup=\"append\"")
                || content.toLowerCase().contains("catchup-type=\"append\"");
    }

    /**
     * Returns the first catchup-source value in the chunk (16 is the marker length), or an empty
     * string; parse uses the header's value for channels that have none.
     */
    private String parseCatchupSource(String content) {
        String catchup_source;
        int innerStart;
        int start=-1, end=-1;
        if (content.contains("catchup-source=\"")) {
            innerStart = content.indexOf("catchup-source=\"");
            start = innerStart + 16;
            end = content.indexOf("\"", start);
        }
        if (start >= 0 && end >= 1 && start != end) {
            catchup_source = content.substring(start, end).trim();
        } else catchup_source = "";
        return catchup_source;
    }

    /**
     * Tries timeshift, then catchup-days, then tvg-rec, moving on only when a marker is absent,
     * unclosed or empty. A value that is present but not an integer, such as "7d", is logged and
     * gives 0 without trying the later names; 0 means no archive.
     */
    private int parseArchiveDays(String content) {
        int archive_days = 0;
        int innerStart;
        int start=-1, end=-1;
        if (content.contains("timeshift=\"")) {
            innerStart = content.indexOf("timeshift=\"");
            start = innerStart + 11;
            end = content.indexOf("\"", start);
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("catchup-days=\"")) {
                innerStart = content.indexOf("catchup-days=\"");
                start = innerStart + 14;
                end = content.indexOf("\"", start);
            }
        }
        if (start<0 || end<1 || start == end)
        {
            if (content.contains("tvg-rec=\"")) {
                innerStart = content.indexOf("tvg-rec=\"");
                start = innerStart + 9;
                end = content.indexOf("\"", start);
            }
        }
        if (start >= 0 && end >= 1 && start != end) {
            try
            {
                archive_days = Integer.parseInt(content.substring(start, end).trim());
            }catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return archive_days;
    }

    /**
     * Looks for a |user-agent= or |User-Agent= parameter on the chunk's last line and takes its
     * value up to the next | or the line end, so s.m3u8|user-agent=ua1|referer=r gives ua1. Only
     * when neither form is there does it fall back to an #EXTVLCOPT:http-user-agent= line anywhere
     * in the chunk, read to the next separator. The offsets 12 and 27 are the marker lengths.
     */
    private String parseUserAgent(String content) {
        String user_agent;
        int start;
        if (!content.trim().isEmpty())
        {
            start = content.trim().lastIndexOf(System.lineSeparator());
            if (start!=-1)
            {
                // last_line is cut from the untrimmed chunk, so it can still end with the chunk's
                // trailing separator; with no further |, that separator becomes part of the value
                // until the final trim.
                String last_line = content.substring(start + System.lineSeparator().length());
                if (last_line.contains("|user-agent="))
                {
                    start = last_line.indexOf("|user-agent=") + 12;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    user_agent = last_line.substring(start, end);
                }else if (last_line.contains("|User-Agent="))
                {
                    start = last_line.indexOf("|User-Agent=") + 12;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    user_agent = last_line.substring(start, end);
                }else
                {
                    if (content.contains("#EXTVLCOPT:http-user-agent="))
                    {
                        start = content.indexOf("#EXTVLCOPT:http-user-agent=") + 27;
                        int end = content.indexOf(System.lineSeparator(), start);
                        if (end < 0) end = content.length();
                        user_agent = content.substring(start, end);
                    }
                    else user_agent = "";
                }
            }else user_agent = "";
        }else user_agent = "";
        // Trimming also drops the line separator the value picks up when the parameter is the last
        // one on the chunk's closing line.
        return user_agent.trim();
    }

    /**
     * Uses the same search as parseUserAgent, with four spellings on the last line tried in this
     * order: |referer=, |referrer=, |Referer= and |Referrer=. It then tries the
     * #EXTVLCOPT:http-referer= and http-referrer= lines. The first spelling found wins even when a
     * later one is also present.
     */
    private String parseReferer(String content) {
        String refer;
        int start;
        if (!content.trim().isEmpty())
        {
            start = content.trim().lastIndexOf(System.lineSeparator());
            if (start!=-1)
            {
                String last_line = content.substring(start + System.lineSeparator().length());
                if (last_line.contains("|referer="))
                {
                    start = last_line.indexOf("|referer=") + 9;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    refer = last_line.substring(start, end);
                }else if (last_line.contains("|referrer="))
                {
                    start = last_line.indexOf("|referrer=") + 10;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    refer = last_line.substring(start, end);
                }else if (last_line.contains("|Referer="))
                {
                    start = last_line.indexOf("|Referer=") + 9;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    refer = last_line.substring(start, end);
                }
                else if (last_line.contains("|Referrer="))
                {
                    start = last_line.indexOf("|Referrer=") + 10;
                    int end = last_line.indexOf("|", start);
                    if (end < 0) end = last_line.length();
                    refer = last_line.substring(start, end);
                }else
                {
                    if (content.contains("#EXTVLCOPT:http-referer="))
                    {
                        start = content.indexOf("#EXTVLCOPT:http-referer=") + 24;
                        int end = content.indexOf(System.lineSeparator(), start);
                        if (end < 0) end = content.length();
                        refer = content.substring(start, end);
                    }else if (content.contains("#EXTVLCOPT:http-referrer="))
                    {
                        start = content.indexOf("#EXTVLCOPT:http-referrer=") + 25;
                        int end = content.indexOf(System.lineSeparator(), start);
                        if (end < 0) end = content.length();
                        refer = content.substring(start, end);
                    }
                    else refer = "";
                }
            }else refer = "";
        }else refer = "";
        return refer.trim();
    }

    // Maps the XC stream ids of the server behind the channel URL to their archive duration
    private Map<Integer, Integer> loadXcStreamIds(Context appContext, String channelUrl, long playlistId) {
        // Only two URL shapes are accepted: host/user/pass/digits, and
        // host/live/user/pass/digits.ext. For a URL ending in :8080/u/p/123, group 1 is everything
        // up to the port, user is u and pass is p. Any other URL returns an empty map without
        // calling the loader.
        Map<Integer, Integer> streamIds = new HashMap<>();
        try {
            if (channelUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")
                    || channelUrl.matches("^(.+[:]//[^/]+)/live/([^/]+)/([^/]+)/(\\d+[.].+)$")
            ) {
                Pattern pattern;
                if (channelUrl.matches("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$")) {
                    pattern = Pattern.compile("^(.+[:]//[^/]+)/([^/]+)/([^/]+)/(\\d+)$");
                } else {
                    pattern = Pattern.compile("^(.+[:]//[^/]+)/live/([^/]+)/([^/]+)/(\\d+[.].+)$");
                }

                Matcher matcher = pattern.matcher(channelUrl);
                String host = null;
                String user = null;
                String pass = null;
                if (matcher.find()) {
                    host = matcher.group(1);
                    // Path segments are decoded here; the loader encodes them for its query.
                    user = Uri.decode(matcher.group(2));
                    pass = Uri.decode(matcher.group(3));
                }

                if (host != null && user != null && pass != null) {
                    // A local Playlist built only to carry the host and credentials into the
                    // loader.
                    Playlist p = Playlist.builder().build();
                    p.setUrl(host);
                    p.setUsername(user);
                    p.setPassword(pass);

                    XtreamPlaylistLoader xcloader = new XtreamPlaylistLoader();
                    XCInfo loadInfo = xcloader.fetchServerInfo(appContext, p);
                    // When server info comes back, the derived timeshift URL is stored in the
                    // database for the playlist being parsed, and in the saved settings if that is
                    // the default playlist; the default playlist is written back in either case.
                    if (loadInfo != null) {
                        String timeshiftUrl = AppUtils.buildTimeshiftUrl(loadInfo.getServerInfo().getUrl());

                        // save to database
                        PlaylistDatabase database = PlaylistDatabase.getInstance(appContext);
                        database.playlistDao().updateTimeshiftUrl(playlistId, timeshiftUrl);

                        // update the current playlist in the settings
                        Playlist playlist = PrefsHelper.getDefaultPlaylist();
                        if (playlist.getPlaylistId() == playlistId) {
                            playlist.setTimeshiftUrl(timeshiftUrl);
                        }
                        PrefsHelper.setDefaultPlaylist(playlist);
                    }

                    List<XCLiveStream> xcLiveStreamList = xcloader.loadLiveStreams(appContext, p);
                    if (xcLiveStreamList != null) {
                        // Only streams with an archive duration above 0 enter the map, keyed by
                        // stream id, so parse treats an absent id as having no XC archive.
                        for (XCLiveStream xcLiveStream : xcLiveStreamList) {
                            if (xcLiveStream.getArchiveDuration() > 0) {
                                streamIds.put(xcLiveStream.getStreamId(), xcLiveStream.getArchiveDuration());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including in the loader calls, is logged, and the map built so far is
            // returned, so parsing goes on with whatever archive data was collected.
            e.printStackTrace();
        }
        return streamIds;
    }

    /**
     * Reads the stream as UTF-8 line by line and puts a platform line separator before each line,
     * so the text begins with a separator and has none at the end. The helpers rely on
     * System.lineSeparator() as the only line break, whatever the file used. Both the reader and
     * the stream are closed even when reading throws.
     */
    private String readStreamText(InputStream inputStream) throws IOException, OutOfMemoryError {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        String newLine = System.lineSeparator();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(newLine);
                out.append(line);
            }
        } finally {
            reader.close();
            inputStream.close();
        }
        return out.toString();
    }

    /**
     * Needs a non-null playlist for its id, but reads the archive and catchup overrides from the
     * saved default playlist rather than from that argument; it writes to the database before
     * returning.
     */
    ParsedPlaylist parse(Context appContext, InputStream inputStream, Playlist playlist) throws IOException, OutOfMemoryError {
        ParsedPlaylist result = new ParsedPlaylist();
        List<Channel> channelList = new ArrayList<>();
        List<String> groupList = new ArrayList<>();
        // The two fixed group keys always head the group list, ahead of any parsed group.
        groupList.add("televizo-all");
        groupList.add("televizo-fav");

        // Both come from the default playlist in settings; a nonzero value turns on the override
        // pass after the loop.
        int playlistCatchupType = PrefsHelper.getDefaultPlaylist().getArchiveType();
        int playlistArchiveDays = PrefsHelper.getDefaultPlaylist().getArchiveDays();

        String content = "";
        try {
            content = readStreamText(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // A read that fails is the caller's error, not an empty playlist.
            throw e;
        }
        catch (OutOfMemoryError e)
        {
            // After an out-of-memory error, the toast is posted to the main thread and parsing
            // continues with empty content. split then gives one empty chunk, parseName throws on
            // it and the exception is caught, so the result has no channels and only the two fixed
            // groups, and maxArchive 0 is still written.
            e.printStackTrace();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> AppUtils.showToast(appContext, appContext.getString(R.string.playlist_file_out_of_memory), Toast.LENGTH_LONG));
        }

        // Everything before the first #EXTINF: becomes the first chunk, which holds #EXTM3U in a
        // normal file; each later chunk starts with one entry's attribute text and runs up to the
        // next entry.
        String[] channels = content.split("#EXTINF:");

        // These flags are set once any channel chunk, even one later skipped for lacking a name or
        // URL, gets archive days or a catchup type; they decide how the override pass applies.
        boolean hasArchiveDays = false;
        boolean hasCatchupType = false;
        String epgUrl = "";
        Map<Integer, Integer> xcStreamIds = new HashMap<>();
        // The XC lookup runs once, against the URL of the first channel chunk, whether or not it
        // finds anything.
        boolean parsedStreamIds = false;
        String archiveUrl = "";
        int archiveDays = 0;
        int catchupShift = 0; //1-shift XC, //2-flussonic, //3-append, //4-default
        // Holds the largest archive day count given to any channel chunk before the override pass;
        // it is stored per playlist at the end.
        int maxArchive = 0;
        //parse playlist
        for (String chan : channels) {
            try {
                // Any chunk containing #EXTM3U is handled as a header and yields no channel.
                // Archive days, catchup source and EPG address are kept from the first header that
                // supplies them, while a later header can still change the catchup type; the chain
                // checks shift, flussonic, default and append in that order.
                if (chan.contains("#EXTM3U")) {
                    if (chan.contains("#EXTM3U")) {
                        if (archiveDays<1)
                            archiveDays = parseArchiveDays(chan);
                        if (archiveUrl.isEmpty())
                            archiveUrl = parseCatchupSource(chan);
                        if (catchupShift != 1 && isCatchupShift(chan)) {
                            catchupShift = 1;
                        } else if (catchupShift != 2 && isCatchupFlussonic(chan)) {
                            catchupShift = 2;
                        } else if (catchupShift != 4 && isCatchupDefault(chan)) {
                            catchupShift = 4;
                        } else if (catchupShift != 3 && isCatchupAppend(chan)) {
                            catchupShift = 3;
                        }
                        if (epgUrl.isEmpty())
                            epgUrl = parseEpgUrl(chan);
                    }
                    continue;
                }

                Channel newChannel = new Channel();
                newChannel.setGroupName(parseGroup(chan));
                newChannel.setTvgId(parseTvgId(chan));
                newChannel.setName(parseName(chan));
                newChannel.setUrl(parseStreamUrl(chan));
                newChannel.setLogo(parseLogo(chan));
                newChannel.setUserAgent(parseUserAgent(chan));
                newChannel.setReferer(parseReferer(chan));

                // Uses the URL after the | parameters are stripped; this call can reach the server
                // and update the database and settings.
                if (!parsedStreamIds) {
                    xcStreamIds = loadXcStreamIds(appContext, newChannel.getUrl(), playlist.getPlaylistId());
                    parsedStreamIds = true;
                }

                // tvgId first holds the stream id parsed from the URL's base name and is then
                // reused for its archive duration. For a URL ending in /u/p/123.ts, the base name
                // 123 mapped to 7 gives 7 and catchup type 5. An id without an archive resets it
                // to 0, and a base name that is not a number is logged and leaves 0.
                int tvgId = 0;
                if (!xcStreamIds.isEmpty()) {
                    try {
                        tvgId = Integer.parseInt(FilenameUtils.getBaseName(newChannel.getUrl()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (tvgId > 0) {
                        Integer archiveDuration = xcStreamIds.get(tvgId);
                        if (archiveDuration != null && archiveDuration > 0) {
                            tvgId = archiveDuration;
                            // Type 5 is set before the catchup checks below, which replace it
                            // whenever the chunk or the header names a catchup type.
                            newChannel.setCatchupType(5); // catchup type: XC stream
                        } else {
                            tvgId = 0;
                        }
                    }
                }

                // Archive days come from the XC duration first, then from the chunk's own
                // timeshift, catchup-days or tvg-rec, then from the header value; maxArchive
                // follows whichever is stored.
                int tvgRec = tvgId;
                if (tvgRec<1)
                    tvgRec = parseArchiveDays(chan);
                if (tvgRec<1) {
                    newChannel.setArchiveDays(archiveDays);
                    if (archiveDays>maxArchive) {
                        maxArchive = archiveDays;
                    }
                }else {
                    newChannel.setArchiveDays(tvgRec);
                    if (tvgRec>maxArchive) {
                        maxArchive = tvgRec;
                    }
                }

                // A channel's own catchup-source wins over the header's.
                String catchupUrl = parseCatchupSource(chan);
                if (catchupUrl.isEmpty()) {
                    newChannel.setCatchupSource(archiveUrl);
                } else {
                    newChannel.setCatchupSource(catchupUrl);
                }

                // Uses the chunk's own type or the header type, checked in the same order as for
                // the header, so a chunk saying append under a header saying shift still gets 1.
                if (isCatchupShift(chan) || catchupShift == 1) {
                    newChannel.setCatchupType(1);
                } else if (isCatchupFlussonic(chan) || catchupShift == 2) {
                    newChannel.setCatchupType(2);
                } else if (isCatchupDefault(chan) || catchupShift == 4) {
                    newChannel.setCatchupType(4);
                } else if (isCatchupAppend(chan) || catchupShift == 3) {
                    newChannel.setCatchupType(3);
                }

                // With no EPG address found so far, a stream URL whose path is
                // iptv/<name>/<digits>/index.<ext> selects a fixed EPG address; once set, it stays
                // for the rest of the parse, and a header later in the file can no longer replace
                // it.
                if (epgUrl.isEmpty() && parseStreamUrl(chan).matches("^(.+[:]//[^/]+/)(iptv/[^/]+/\\d+/index[.].+)$")) {
                    epgUrl = "http://epg.it999.ru/epg.xml.gz";
                }

                // channels without name or url are skipped, their group is still collected
                if (!newChannel.getName().isEmpty() && !newChannel.getUrl().isEmpty()) {
                    channelList.add(newChannel);
                }

                // Groups are kept once each, in order of first appearance; an empty group is not
                // listed.
                if (!newChannel.getGroupName().isEmpty() && !groupList.contains(newChannel.getGroupName())) {
                    groupList.add(newChannel.getGroupName());
                }

                if (!hasArchiveDays) {
                    hasArchiveDays = newChannel.getArchiveDays() > 0;
                }
                if (!hasCatchupType) {
                    hasCatchupType = newChannel.getCatchupType() > 0;
                }
            } catch (StringIndexOutOfBoundsException e) {
                // Only a StringIndexOutOfBoundsException, for example from a chunk of a single
                // line, drops just that chunk, along with anything it had not yet recorded, such
                // as its group. Other runtime exceptions leave parse.
                e.printStackTrace();
            }
        }
        result.setChannels(channelList);
        result.setGroups(groupList);
        result.setEpgUrl(epgUrl);

        // The overrides touch only the kept channels; the group list and the EPG address are
        // unchanged.
        if (playlistArchiveDays != 0 || playlistCatchupType != 0) {
            // Apply the archive days and catchup type set for the current playlist
            for (Channel ch: result.getChannels()) {
                // With no channel having archive days, every channel gets playlistArchiveDays.
                // Otherwise only channels with days > 0 are overwritten. Catchup type follows the
                // same rule.
                if (playlistArchiveDays != 0 &&
                        (!hasArchiveDays || ch.getArchiveDays() > 0)) {
                    // With playlistArchiveDays 7 and at least one chunk having days, a channel at
                    // 3 becomes 7 and a channel at 0 stays 0.
                    ch.setArchiveDays(playlistArchiveDays);
                }
                if (playlistCatchupType != 0 &&
                        (!hasCatchupType || ch.getCatchupType() > 0)) {
                    ch.setCatchupType(playlistCatchupType);
                }
            }
        }

        // Runs on every parse, including the empty one after an out-of-memory error.
        PlaylistDatabase database = PlaylistDatabase.getInstance(appContext);
        PlaylistDao playlistDao = database.playlistDao();
        // Written per playlist, from the parsed values before the overrides above. The cached
        // playlist list in AppSettings is then reloaded so it matches the database.
        playlistDao.updateMaxArchiveDays(playlist.getPlaylistId(), maxArchive);
        AppSettings.getInstance(appContext).setPlaylists(playlistDao.getAllPlaylists());
        return result;
    }

}
