/*
 * Checks that launching the main screen with a saved, selected playlist imports it into stored
 * groups, channels and EPG sources. It covers an M3U list served over HTTP, an M3U file in app
 * storage, an unreachable host and an Xtream Codes account. Each test gets a fresh LocalServer in
 * setUp, closed in tearDown, and puts its answers on it. The test then calls launchAndListGroups,
 * which saves the playlist, launches, waits for the EPG update and returns the stored group ids.
 * Assertions read channels per group and the stored EPG source URLs through io.
 */
package com.fenvivan.fenvivan.m3u;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The selected playlist imported by the main screen (GroupFragment), from an M3U source or an Xtream Codes server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImportTest {
    /**
     * Every Xtream request in these tests starts with this path, and actions are appended as
     * "&action=...". The server's keys must match these strings exactly, including the credentials
     * u and p that xtreamAccount sets.
     */
    private static final String API = "/player_api.php?username=u&password=p";
    /**
     * Account answer for the bare API path. The test expects its server_info timezone to end up on
     * each live channel and on the selected playlist.
     */
    private static final String INFO = "{\"user_info\":{\"auth\":1},\"server_info\":{\"url\":\"127.0.0.1\",\"timezone\":\"Europe/Berlin\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    /**
     * Set by launchAndListGroups so a test can describe the launched activity afterwards.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so answers put by one test cannot be served in another.
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Two entries. The first puts "news" in group-title while the second's group-title is "News",
     * so the test expects both spellings to merge into one News group. The second entry's
     * #EXTGRP:Sport is expected to override its group-title. The first URL carries user-agent and
     * referer after "|", and the header's catchup-source template is expected to reach the
     * channel.
     */
    private String m3u() {
        return "#EXTM3U url-tvg=\"" + server.url() + "/epg.xml.gz\" catchup-source=\"?utc={utc}\"\n"
                + "#EXTINF:-1 tvg-id=\"One.tv\" tvg-logo=\"" + server.url() + "/one.png\" group-title=\"news\""
                + " catchup=\"flussonic\" catchup-days=\"3\",One, HD\n"
                + server.url() + "/one.m3u8|user-agent=Agent/1|referer=" + server.url() + "/page\n"
                + "#EXTINF:-1 group-title=\"News\",Two\n#EXTGRP:Sport\n" + server.url() + "/two.ts\n";
    }

    /** Starts the main screen with the saved playlist selected; it imports the playlist and lets the EPG update end. */
    private List<String> launchAndListGroups(Playlist playlist) throws Exception {
        // The playlist must be saved before launch because the main screen imports the selected
        // playlist as it starts.
        AppStart.savePlaylist(playlist);
        main = AppStart.launch(false);
        // Waiting for the EPG update lets the stored EPG sources settle before assertEpgSources
        // reads them.
        AppStart.awaitEpgUpdate();
        List<String> ids = new ArrayList<>();
        for (ChannelGroup group : io(() -> PlaylistImporter.getGroups(app))) ids.add(group.getId());
        return ids;
    }

    private static Playlist m3uPlaylist(String url) {
        return Playlist.builder().setName("Local").setUrl(url).setStatusEnabled(true).build();
    }

    /**
     * Compares the whole ordered list, so calling it with no URLs asserts that no source was
     * stored at all.
     */
    private void assertEpgSources(String... urls) throws Exception {
        List<String> stored = new ArrayList<>();
        for (EpgSource source : io(() -> EpgDatabase.getInstance(app).epgSourceDao().getSources())) stored.add(source.url);
        assertEquals(List.of(urls), stored);
    }

    @Test
    public void m3uByUrlStoresItsGroupsChannelsAndEpgSource() throws Exception {
        server.put("/list.m3u", m3u());
        List<String> groups = launchAndListGroups(m3uPlaylist(server.url() + "/list.m3u"));

        // Only ids from the third on are checked. Below, groups.get(0) is expected to be a group
        // holding both channels.
        assertEquals(List.of("News", "Sport"), groups.subList(2, groups.size()));
        assertTrue(AppStart.describe(main).contains("  News\n  Sport\n"));
        assertEquals("Two", io(() -> PlaylistImporter.getChannels(app, "Sport")).get(0).getName());
        assertEquals(2, io(() -> PlaylistImporter.getChannels(app, groups.get(0))).size());
        Channel one = io(() -> PlaylistImporter.getChannels(app, "News")).get(0);
        // Expected mapping: tvg-id "One.tv" is stored as "one.tv", and catchup "flussonic" as type
        // 2. catchup-days 3 becomes the archive days. The name keeps its comma ("One, HD"), and
        // user agent and referer are split off the URL.
        assertEquals("One, HD|" + server.url() + "/one.m3u8|one.tv|" + server.url() + "/one.png|2|3|?utc={utc}|Agent/1|"
                        + server.url() + "/page",
                String.join("|", one.getName(), one.getUrl(), one.getTvgId(), one.getLogo(), "" + one.getCatchupType(),
                        "" + one.getArchiveDays(), one.getCatchupSource(), one.getUserAgent(), one.getReferer()));
        assertEpgSources(server.url() + "/epg.xml.gz");
    }

    @Test
    public void m3uAsAPickedAppFileIsImportedToo() throws Exception {
        // The playlist URL is a bare file name, and the test expects the importer to read that app
        // file instead of fetching it.
        Files.write(AppUtils.getAppFile("picked.m3u", app).toPath(), m3u().getBytes(StandardCharsets.UTF_8));
        List<String> groups = launchAndListGroups(m3uPlaylist("picked.m3u"));

        assertEquals(List.of("News", "Sport"), groups.subList(2, groups.size()));
        assertEpgSources(server.url() + "/epg.xml.gz");
    }

    @Test
    public void anUnreachableSourceReportsItsErrorAndStoresNothing() throws Exception {
        // Closing the server at once leaves a URL whose connection is refused.
        LocalServer gone = new LocalServer();
        gone.close();
        List<String> groups = launchAndListGroups(m3uPlaylist(gone.url() + "/list.m3u"));

        // The connection error's message is expected as the toast text, and nothing is stored.
        assertTrue(ShadowToast.showedToast("Connection refused"));
        assertTrue(groups.isEmpty());
        assertEpgSources();
    }

    private Playlist xtreamAccount() {
        // TYPE_XC sends the import down the Xtream path, with the server root as its URL.
        Playlist account = Playlist.builder().setName("XC").setUrl(server.url()).setType(Playlist.TYPE_XC)
                .setStatusEnabled(true).build();
        account.setUsername("u");
        account.setPassword("p");
        return account;
    }

    @Test
    public void xtreamCodesServerBecomesGroupsAndChannels() throws Exception {
        // put returns the server, so the answers chain. The " Kids " category is expected to be
        // stored trimmed as "Kids".
        server.put(API, INFO)
                .put(API + "&action=get_live_categories", "[{\"category_id\":\"1\",\"category_name\":\"News\"},"
                        + "{\"category_id\":\"2\",\"category_name\":\" Kids \"}]")
                .put(API + "&action=get_live_streams", "[{\"stream_type\":\"live\",\"stream_id\":11,\"category_id\":\"2\","
                        + "\"epg_channel_id\":\"toons.tv\",\"name\":\"Toons\","
                        + "\"tv_archive_duration\":\"2\"},{\"stream_type\":\"live\",\"stream_id\":12,\"category_id\":\"1\",\"name\":\"Daily\"}]")
                // a part answered with an object, not a list, is left out
                .put(API + "&action=get_vod_categories", "{\"user_info\":{\"auth\":0}}");
        Playlist account = xtreamAccount();
        // With VOD enabled the import also asks for VOD categories; their object answer must be
        // skipped without failing the import.
        account.setVodEnabled(true);
        List<String> groups = launchAndListGroups(account);

        assertEquals(List.of("News", "Kids"), groups.subList(2, groups.size()));
        Channel toons = io(() -> PlaylistImporter.getChannels(app, "Kids")).get(0);
        // Expected stream URL form: server/live/user/password/stream_id.ts. tv_archive_duration
        // "2" becomes archive days 2 with catchup type 5, and the timezone comes from server_info.
        assertEquals("Toons|" + server.url() + "/live/u/p/11.ts|toons.tv|2|5|Europe/Berlin",
                String.join("|", toons.getName(), toons.getUrl(), toons.getTvgId(), "" + toons.getArchiveDays(),
                        "" + toons.getCatchupType(), toons.getTimeZone()));
        assertEquals("Europe/Berlin", io(() -> PlaylistDatabase.getInstance(app).playlistDao().getSelected()).getTimezone());
        // The EPG source is expected to be the server's xmltv.php with the same credentials.
        assertEpgSources(server.url() + "/xmltv.php?username=u&password=p");

        // With stream format 1, building the same account again straight from the server should
        // give Toons, the first live stream, an .m3u8 URL instead of .ts.
        account.setStreamFormat(1);
        assertTrue(io(() -> new XtreamPlaylistLoader().buildPlaylist(app, account)).getChannels().get(0).getUrl().endsWith("/11.m3u8"));
    }

    @Test
    public void xtreamCodesWithoutCategoriesEndsWithTheError() throws Exception {
        // An empty live category list should leave no groups and no EPG source, and should show
        // the error toast.
        server.put(API, INFO).put(API + "&action=get_live_categories", "[]");
        assertTrue(launchAndListGroups(xtreamAccount()).isEmpty());
        assertTrue(ShadowToast.showedToast("\u0421ategories are empty!"));
        assertEpgSources();
    }
}
