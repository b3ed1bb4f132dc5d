/*
 * Feeds M3U text straight to PlaylistParser.parse for a saved playlist and checks the channels it
 * yields and how a read that fails partway surfaces. The parse helper flattens each channel to
 * name|group|url|user agent|referer, so a whole list compares with one assertEquals. io runs the
 * parse and, as the failing-read test asserts, hands its exception back wrapped in
 * ExecutionException.
 */
package com.fenvivan.fenvivan.m3u;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** The M3U attribute rules the import rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> parse(String m3u) throws Exception {
        // The parser takes a stored playlist, so one is saved first; every call saves another.
        Playlist playlist = AppStart.savePlaylist(Playlist.builder().setName("P").setUrl("p.m3u").build());
        ParsedPlaylist parsed = io(() -> new PlaylistParser().parse(app,
                new ByteArrayInputStream(m3u.getBytes(StandardCharsets.UTF_8)), playlist));
        List<String> out = new ArrayList<>();
        for (Channel c : parsed.getChannels()) {
            // A missing user agent or referer shows as nothing between the pipes, as the expected
            // rows ending in "||" show.
            out.add(String.join("|", c.getName(), c.getGroupName(), c.getUrl(), c.getUserAgent(), c.getReferer()));
        }
        return out;
    }

    @Test
    public void aReadFailingMidwayIsAnErrorThatKeepsTheArchiveDays() throws Exception {
        Playlist playlist = AppStart.savePlaylist(Playlist.builder().setName("P").setUrl("p.m3u").setArchiveDaysMax(3).build());
        // The first stream supplies a header and one #EXTINF line; the second throws on its first
        // read, like a connection dropped after partial data.
        InputStream dropped = new SequenceInputStream(new ByteArrayInputStream("#EXTM3U\n#EXTINF:-1,One\n".getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("Connection reset");
                    }
                });
        ExecutionException error = assertThrows(ExecutionException.class, () -> io(() -> new PlaylistParser().parse(app, dropped, playlist)));
        // The parser's IOException arrives as the cause of io's ExecutionException.
        assertTrue(error.getCause() instanceof IOException);
        // The archive-days maximum of 3 set on save must still be stored after the failed parse.
        assertEquals(3, io(() -> PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists()).get(0).getArchiveDaysMax());
    }

    @Test
    public void nameGroupAndUserAgentRules() throws Exception {
        // The comma inside tvg-name="A, B" must not split the name. The lowercase "films" is
        // expected as "Films", the spelling the later entries use.
        assertEquals(List.of(
                        // the name follows the last quote-comma (or quote-space-comma), else the first comma
                        "Name, with comma|Films|http://127.0.0.1/1.ts||",
                        "Spaced|Films|http://127.0.0.1/2.ts||",
                        "Plain, too||http://127.0.0.1/3.ts||",
                        // #EXTGRP wins over group-title; the URL line's user agent and referer over #EXTVLCOPT's
                        "Grouped|Sport|http://127.0.0.1/4.ts|Line/2|http://127.0.0.1/line",
                        "Vlc|Films|http://127.0.0.1/5.ts|Vlc/1|http://127.0.0.1/vlc"),
                parse("#EXTM3U\n"
                        + "#EXTINF:-1 tvg-name=\"A, B\" group-title=\"films\",Name, with comma\nhttp://127.0.0.1/1.ts\n"
                        + "#EXTINF:-1 group-title=\"Films\" ,Spaced\nhttp://127.0.0.1/2.ts\n"
                        + "#EXTINF:-1,Plain, too\nhttp://127.0.0.1/3.ts\n"
                        + "#EXTINF:-1 group-title=\"Films\",Grouped\n#EXTGRP:Sport\n#EXTVLCOPT:http-user-agent=Vlc/1\n"
                        + "#EXTVLCOPT:http-referrer=http://127.0.0.1/vlc\n"
                        + "http://127.0.0.1/4.ts|User-Agent=Line/2|Referer=http://127.0.0.1/line\n"
                        + "#EXTINF:-1 group-title=\"Films\",Vlc\n#EXTVLCOPT:http-user-agent=Vlc/1\n"
                        + "#EXTVLCOPT:http-referrer=http://127.0.0.1/vlc\nhttp://127.0.0.1/5.ts\n"));
    }
}
