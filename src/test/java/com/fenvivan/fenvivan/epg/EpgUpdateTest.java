/*
 * Checks the EPG update that importing a playlist starts, using guides served locally as gzip or
 * xz, over FTP, or from failing URLs. launchWithGuide saves and imports a playlist that names the
 * guide. AppStart.awaitEpgUpdate then waits, and guide() reads each channel's matched EPG name and
 * programmes back through PlaylistImporter. A receiver registered in setUp gathers each progress
 * broadcast into progress, in arrival order, for later checks. The private rules isUpdateDue and
 * deleteProgrammes are reached by reflection and fed crafted sources, timestamps and rows.
 */
package com.fenvivan.fenvivan.epg;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.ForegroundService;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.EpgSourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/** The EPG update the import of the selected playlist starts (EpgUpdater.start()). */
@RunWith(RobolectricTestRunner.class)
public class EpgUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the epg_update_name extra of each "epg_update_action" broadcast, in the order
     * received.
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * Seconds, the same unit as programme times and a source's last update.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, closed in tearDown.
        server = new LocalServer();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("epg_update_name"));
            }
        }, new IntentFilter("epg_update_action"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** XMLTV of channels One, Two and Three (each also named "<name> HD"), with four programmes around now each. */
    private String xmltv() {
        // XMLTV times take the form "yyyyMMddHHmmss +hhmm". Locale.ENGLISH keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n";
        for (String name : new String[]{"One", "Two", "Three"}) {
            // Each channel has id "<Name>.tv" and two display names, such as "One" and "One HD".
            out += "<channel id=\"" + name + ".tv\"><display-name>" + name + "</display-name><display-name>" + name
                    + " HD</display-name></channel>\n";
        }
        for (String name : new String[]{"One", "Two", "Three"}) {
            // hour runs -2, -1, 0, 1, so programmes start at now-2h through now+1h. The hour-0
            // programme, for example "One 0", is the one on air.
            for (int hour = -2; hour < 2; hour++) {
                out += "<programme start=\"" + format.format(new Date((now + hour * 3600) * 1000)) + "\" stop=\""
                        + format.format(new Date((now + hour * 3600 + 3600) * 1000)) + "\" channel=\"" + name + ".tv\"><title>"
                        + name + " " + hour + "</title></programme>\n";
            }
        }
        return out + "</tv>\n";
    }

    private byte[] compressed(boolean xz) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the compressor writes its trailer, and this has to happen before toByteArray.
        try (OutputStream out = xz ? new XZOutputStream(bytes, new LZMA2Options()) : new GZIPOutputStream(bytes)) {
            out.write(xmltv().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Imports a playlist of One (one day of archive, by tvg id) and Two (by a display name), naming the guide. */
    private void launchWithGuide(String guideUrl) throws Exception {
        // First is matched only by tvg-id "ONE.tv", whose case differs from the file's "One.tv".
        // Two has no id and is matched by its display name "Two HD".
        server.put("/list.m3u", "#EXTM3U url-tvg=\"" + guideUrl + "\"\n"
                + "#EXTINF:-1 tvg-id=\"ONE.tv\" catchup-days=\"1\",First\n" + server.url() + "/one.ts\n"
                + "#EXTINF:-1,Two HD\n" + server.url() + "/two.ts\n");
        AppStart.savePlaylist(Playlist.builder().setName("P").setUrl(server.url() + "/list.m3u").setStatusEnabled(true).build());
        AppStart.launch(false);
    }

    /** Each playlist channel's EPG name, then the titles the programme query returns for the day around now. */
    private List<String> guide() throws Exception {
        List<String> out = new ArrayList<>();
        // Group 0 is All channels, so every playlist channel is read.
        for (Channel channel : io(() -> PlaylistImporter.getChannels(app, PlaylistImporter.getGroups(app).get(0).getId()))) {
            Channel epg = io(() -> PlaylistImporter.loadEpgForChannel(app, channel));
            // Produces lines such as "one now One 0: One -2 One -1 One 0 One 1", that is, the EPG
            // name, the title on air, then the titles in the ±1 day window.
            StringBuilder line = new StringBuilder(epg.getEpgName() + " now " + epg.getEpgTitle() + ":");
            for (EpgProgram program : io(() -> PlaylistImporter.getPrograms(app, epg.getEpgChannelId(), now - 86400, now + 86400, false, 0, 1))) {
                line.append(' ').append(program.getTitle());
            }
            out.add(line.toString());
        }
        return out;
    }

    @Test
    public void gzippedGuideStoresTheProgrammesOfThePlaylistChannels() throws Exception {
        server.put("/epg.xml.gz", compressed(false));
        launchWithGuide(server.url() + "/epg.xml.gz");
        AppStart.awaitEpgUpdate();
        // Robolectric only records the service start, so the test builds the service from that
        // intent.
        Intent start = shadowOf(app).getNextStartedService();

        assertEquals(ForegroundService.ForegroundServiceActions.ACTION_START_EPG_UPDATE, start.getAction());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_epg_is_updating_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // a second start keeps one wake lock
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2).destroy();
        assertFalse(first.isHeld());
        assertEquals(ForegroundService.ForegroundServiceActions.ACTION_STOP_EPG_UPDATE, shadowOf(app).getNextStoppedService().getAction());
        // The progress text names the guide's host and "100%".
        assertTrue(progress.contains(app.getString(R.string.epg_message_is_updating, "127.0.0.1", "100%")));
        assertFalse(EpgSourceManager.isEpgUpdating() || EpgSourceManager.isEpgNotUpdated());

        // every channel of the file is stored, programmes only for those the playlist holds (a day of archive kept)
        assertEquals(List.of("one now One 0: One -2 One -1 One 0 One 1", "two now Two 0: Two -2 Two -1 Two 0 Two 1"), guide());
        // The playlist's guide is the only source here, so it has id 1.
        List<ChannelEntry> stored = io(() -> EpgDatabase.getInstance(app).channelDao().getBySource(1));
        // All three channels in the file are stored, including Three, which the playlist lacks.
        assertEquals(3, stored.size());
        long three = stored.stream().filter(entry -> entry.getChannelId().equals("three.tv")).findFirst().get().getId();
        // The alias is looked up in lower case and maps back to Three's stored id.
        assertEquals(List.of(three), io(() -> EpgDatabase.getInstance(app).channelAliasDao().findChannelIdsByNames(List.of("three hd"))));
        assertTrue(io(() -> PlaylistImporter.getPrograms(app, three, 0, Long.MAX_VALUE, false, 0, 1)).isEmpty());

        // a later start finds the source not due and skips it
        EpgUpdater.release();
        // Clearing first leaves only the second run's messages, compared in full below.
        progress.clear();
        EpgUpdater.getInstance(app).start();
        AppStart.awaitEpgUpdate();
        // A start that finds no source due still sends "", please_wait, "" in that order.
        assertEquals(List.of("", app.getString(R.string.please_wait), ""), progress);
    }

    @Test
    public void xzGuideIsStoredAndFailingSourcesEndWithTheirMessage() throws Exception {
        // Once closed, this server's URL refuses connections.
        LocalServer gone = new LocalServer();
        gone.close();
        // Four failing sources: the unreachable host, a path never put on the server, a JTV zip,
        // and a local file. Added in this order, the JTV source sits at index 2 of getSources,
        // which the final check relies on.
        String[] failing = {gone.url() + "/epg.xml", server.url() + "/missing.xml", server.url() + "/guide_jtv.zip", "file:///sdcard/epg.xml"};
        for (String url : failing) io(() -> { EpgSourceManager.addEpgSource(app, url); return null; });
        server.put("/tv.xml.xz", compressed(true));
        launchWithGuide(server.url() + "/tv.xml.xz");
        AppStart.awaitEpgUpdate();

        // Two's programmes still arrive from the xz guide while every other source fails.
        assertEquals("two now Two 0: Two -2 Two -1 Two 0 Two 1", guide().get(1));
        assertFalse(EpgSourceManager.isEpgUpdating() || EpgSourceManager.isEpgNotUpdated());
        for (String url : failing) {
            // JTV gets its own message, and the others get the URL error message. Both are
            // formatted with the URL.
            int message = url.contains("jtv") ? R.string.app_jtv_is_not_supported : R.string.app_url_has_errors;
            assertTrue(url, ShadowToast.showedToast(app.getString(message, url)));
        }
        // the JTV source is turned off
        assertFalse(io(() -> EpgDatabase.getInstance(app).epgSourceDao().getSources()).get(2).enabled);
    }

    @Test
    public void ftpGuideOfAUserWithoutPasswordIsStored() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 takes a free port, read back after start.
        ftp.setServerControlPort(0);
        UserAccount guest = new UserAccount("guest", "", "/");
        // The URL carries only the user name, so login has to succeed without a password.
        guest.setPasswordRequiredForLogin(false);
        ftp.addUserAccount(guest);
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/guide.xml", xmltv()));
        ftp.setFileSystem(files);
        ftp.start();
        // The finally block stops the FTP server even when an assertion fails.
        try {
            launchWithGuide("ftp://guest@127.0.0.1:" + ftp.getServerControlPort() + "/guide.xml");
            AppStart.awaitEpgUpdate();
            assertEquals("two now Two 0: Two -2 Two -1 Two 0 Two 1", guide().get(1));
        } finally {
            ftp.stop();
        }
    }

    private boolean due(EpgUpdater updater, String url, long lastUpdate, int interval) throws Exception {
        // isUpdateDue is private. The source is built from the URL, the last update time in
        // seconds and an interval code.
        Method rule = EpgUpdater.class.getDeclaredMethod("isUpdateDue", EpgSource.class);
        rule.setAccessible(true);
        return (boolean) rule.invoke(updater, new EpgSource("s", url, lastUpdate, interval, true));
    }

    @Test
    public void isUpdateDueRule() throws Exception {
        EpgUpdater updater = EpgUpdater.getInstance(app);
        // An HTTP source that answers without a Last-Modified time, used in the last case below.
        server.put("/guide.xml", "<tv/>");
        String file = "file:///a.xml";
        long hour = 3600;
        // With interval 1 the limit is 6 hours: now-5h is not due and now-7h is. With interval 9
        // it is 7 days, so 6 days is not due and 8 days is.
        assertEquals(List.of(true, false, true, false, true, false, true, false), List.of(
                // never imported; 6 hours (interval 1) and 7 days (interval 9) after the last import
                due(updater, file, 0, 1), due(updater, file, now - 5 * hour, 1), due(updater, file, now - 7 * hour, 1),
                due(updater, file, now - 6 * 24 * hour, 9), due(updater, file, now - 8 * 24 * hour, 9),
                // any other interval: two days, also for a server that names no Last-Modified time
                due(updater, file, now - 24 * hour, 0), due(updater, file, now - 3 * 24 * hour, 0),
                due(updater, server.url() + "/guide.xml", now - 24 * hour, 0)));

        // within 15 minutes of the end of a run nothing is due
        Field lastRun = EpgUpdater.class.getDeclaredField("lastUpdateTime");
        lastRun.setAccessible(true);
        // 14 × 60 = 840 s is inside the 900 s quiet time, so even a never-imported source is not
        // due. 16 × 60 = 960 s is outside it.
        lastRun.setLong(updater, now - 14 * 60);
        assertFalse(due(updater, file, 0, 1));
        lastRun.setLong(updater, now - 16 * 60);
        assertTrue(due(updater, file, 0, 1));
    }

    @Test
    public void oldProgrammesOfTheReimportedChannelsAreDeletedInChunks() throws Exception {
        EpgUpdater updater = EpgUpdater.getInstance(app);
        Set<Long> channels = new HashSet<>();
        List<EpgProgram> programmes = new ArrayList<>();
        // Channels 1 to 1201 each get a programme from now to now+1h, but only 1 to 1200 are
        // passed in for deletion.
        for (long channel = 1; channel <= 1201; channel++) {
            if (channel <= 1200) channels.add(channel);
            programmes.add(EpgProgram.builder().setChannelId(channel).setStart(now).setEnd(now + 3600).build());
        }
        // Channel 1 also gets a programme that ended 60 s ago.
        programmes.add(EpgProgram.builder().setChannelId(1).setStart(now - 3600).setEnd(now - 60).build());
        Method delete = EpgUpdater.class.getDeclaredMethod("deleteProgrammes", Set.class, int.class);
        delete.setAccessible(true);
        List<String> left = io(() -> {
            EpgDatabase.getInstance(app).programmeDao().insertAll(programmes);
            delete.invoke(updater, channels, 0);
            List<String> ends = new ArrayList<>();
            // Each row is read as "channelId:end - now", so the expected values do not depend on
            // the clock.
            try (Cursor cursor = EpgDatabase.getInstance(app).query("SELECT channelId, endTime FROM programmes ORDER BY channelId", null)) {
                while (cursor.moveToNext()) ends.add(cursor.getLong(0) + ":" + (cursor.getLong(1) - now));
            }
            return ends;
        });
        // 1200 channels go in batches of 500; the programme that ended stays, as does the channel left out
        assertEquals(List.of("1:-60", "1201:3600"), left);
    }
}
