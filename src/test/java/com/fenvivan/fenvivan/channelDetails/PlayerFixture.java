package com.fenvivan.fenvivan.channelDetails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.PlayerFactory;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A playlist served by a LocalServer (group News: One with append catch-up, a referer and a guide of a past and a
 * current programme; Two with neither), imported as the app does at start, and the way a user walks from the main
 * screen through the group to a channel's player. The streams are small WebM files (VP8 video through a stand-in
 * decoder, PCM audio, a text track) so that the player reaches its tracks and formats.
 */
final class PlayerFixture implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final LocalServer server;
    final long pastStart;
    final long currentStart;
    final long currentEnd;

    PlayerFixture() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        pastStart = now - 7200;
        currentStart = now - 1800;
        currentEnd = now + 1800;
        server = new LocalServer();
        String url = server.url();
        server.put("/list.m3u", "#EXTM3U url-tvg=\"" + url + "/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"one\" catchup=\"append\" catchup-source=\"?from=${start}&to=${end}\" catchup-days=\"3\""
                + " group-title=\"News\",One\n" + url + "/live/one.webm|referer=http://ref.example/\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"News\",Two\n" + url + "/live/two.webm\n");
        server.put("/epg.xml", "<?xml version=\"1.0\"?><tv><channel id=\"one\"><display-name>One</display-name></channel>"
                + programme(pastStart, currentStart, "Earlier", "Before") + programme(currentStart, currentEnd, "Now show", "Airing")
                + "</tv>");
        server.put("/live/one.webm", webm()).put("/live/two.webm", webm());
        MediaFormat vp8 = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 320, 240);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vp8").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vp8)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("test.vp8", new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> { }));
    }

    private static String programme(long start, long stop, String title, String desc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme start=\"" + format.format(new Date(start * 1000)) + "\" stop=\"" + format.format(new Date(stop * 1000))
                + "\" channel=\"one\"><title>" + title + "</title><desc>" + desc + "</desc></programme>";
    }

    /** Saves the playlist as the playlist form does, starts the app and opens the News group's channel list. */
    Activity openChannelList() throws Exception {
        Playlist playlist = Playlist.builder().setName("Local").setUrl(server.url() + "/list.m3u").setStatusEnabled(true)
                .setUpdateFrequency(3).build();
        Executors.newSingleThreadExecutor().submit(() -> PlaylistDatabase.getInstance(app).playlistDao().insert(playlist)).get();
        Activity main = AppStart.launch(false);
        // The import adds the guide source and starts its update, whose first source waits 3 s.
        waitFor(() -> server.requests.contains("/epg.xml") && !EpgSourceManager.isEpgUpdating());
        RecyclerView groups = main.findViewById(R.id.group_list);
        groups.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity list = AppStart.start(shadowOf(main).getNextStartedActivity());
        GridView grid = list.findViewById(R.id.channel_list_grid);
        waitFor(() -> grid.getChildCount() == 2 && !((Channel) grid.getItemAtPosition(0)).getEpgTitle().isEmpty());
        return list;
    }

    /** Taps the channel in the list and starts the player with the intent the list sent. */
    ActivityController<ChannelDetailsActivity> openPlayer(int position) throws Exception {
        return openPlayer(openChannelList(), position);
    }

    ActivityController<ChannelDetailsActivity> openPlayer(Activity list, int position) throws Exception {
        GridView grid = list.findViewById(R.id.channel_list_grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<ChannelDetailsActivity> player = Robolectric.buildActivity(ChannelDetailsActivity.class, intent).setup();
        AppStart.settle();
        return player;
    }

    /** The headers of the first request for the path, waiting for it. */
    java.util.Map<String, List<String>> request(String path) throws Exception {
        waitFor(() -> server.requests.contains(path));
        return server.headers.get(server.requests.indexOf(path));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) AppStart.settle();
        AppStart.settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the view at (x, y), or a quick sideways swipe from there when dx is not 0. */
    static void touch(View view, float x, float y, float dx) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 && dx != 0; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + (dx != 0 ? 50 : 10), MotionEvent.ACTION_UP, x + dx, y, 0));
        AppStart.settle();
    }

    static void swipe(View view, float dx) throws Exception {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, dx);
    }

    @Override
    public void close() {
        server.close();
        PlayerFactory.releasePlayer();
        EpgUpdater.release();
        PlaylistDatabase.closeInstance();
        EpgDatabase.resetInstance();
        PrefsHelper.clearDefaultPlaylist();
    }

    // A WebM stream: a VP8 video track (320x240), a 16-bit PCM audio track and a text track, with frames and audio
    // every 10 s for a minute, so that playback starts and stays on.
    private static byte[] webm() {
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        for (int second = 0; second < 60; second += 10) {
            int ms = second * 1000;
            byte[] cluster = el(0x1F43B675, el(0xE7, b(ms >> 8, ms)), el(0xA3, b(0x81, 0, 0, 0x80), new byte[64]),
                    el(0xA3, b(0x82, 0, 0, 0x80), new byte[1600]));
            clusters.write(cluster, 0, cluster.length);
        }
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes(StandardCharsets.US_ASCII))), el(0x18538067,
                el(0x1549A966, el(0x2AD7B1, b(0x0F, 0x42, 0x40))),
                el(0x1654AE6B,
                        track(1, 1, "V_VP8", el(0xE0, el(0xB0, b(1, 0x40)), el(0xBA, b(0, 0xF0)))),
                        track(2, 2, "A_PCM/INT/LIT", el(0xE1, el(0xB5, b(0x45, 0xFA, 0, 0)), el(0x9F, b(1)), el(0x6264, b(16)))),
                        track(3, 0x11, "S_TEXT/UTF8", new byte[0])),
                clusters.toByteArray()));
    }

    private static byte[] track(int number, int type, String codec, byte[] settings) {
        return el(0xAE, el(0xD7, b(number)), el(0x73C5, b(number)), el(0x83, b(type)),
                el(0x86, codec.getBytes(StandardCharsets.US_ASCII)), settings);
    }

    /** An EBML element: its id, a 4-byte size, then the parts. */
    private static byte[] el(int id, byte[]... parts) {
        byte[] body = cat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) out.write(id >>> shift);
        out.write(0x10);
        out.write(body.length >> 16);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
