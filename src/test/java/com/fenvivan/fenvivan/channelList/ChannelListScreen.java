package com.fenvivan.fenvivan.channelList;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.playlists.Playlist;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A new user's way to a channel list: an M3U playlist (and XMLTV guide) on a LocalServer is saved and selected, the
 * app starts from its launcher and imports it, and a main screen group is opened. Channels: 1 Zeta News (News, 3
 * archive days, a logo; programmes 2 h ago, on air, next), 2 Alpha (News), 3 Mid Sport (Sport), Extra 1.. (More).
 */
public class ChannelListScreen implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalServer server = new LocalServer();
    public final long now = System.currentTimeMillis() / 1000;
    public Activity main;
    private final boolean epg;

    public ChannelListScreen(boolean epg, int extra) throws Exception {
        this.epg = epg;
        String u = server.url();
        server.put("/list.m3u", "#EXTM3U" + (epg ? " url-tvg=\"" + u + "/epg.xml\"" : "") + "\n"
                + "#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"" + u + "/one.png\" group-title=\"News\" catchup=\"default\" "
                + "catchup-days=\"3\",Zeta News\n" + u + "/one.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"News\",Alpha\n" + u + "/two.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"three\" group-title=\"Sport\",Mid Sport\n" + u + "/three.m3u8\n" + extras(extra));
        server.put("/one.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        server.put("/epg.xml", "<?xml version=\"1.0\"?><tv><channel id=\"one\"><display-name>Zeta News</display-name>"
                + "</channel>" + programme(now - 7200, now - 1800, "Past Show") + programme(now - 1800, now + 1800, "Now Show")
                + programme(now + 1800, now + 5400, "Next Show") + "</tv>");
        AppStart.savePlaylist(Playlist.builder().setName("Home").setUrl(u + "/list.m3u").setStatusEnabled(true)
                .setUpdateFrequency(3).build());
    }

    private String extras(int count) {
        StringBuilder m3u = new StringBuilder();
        for (int i = 1; i <= count; i++) m3u.append("#EXTINF:-1 group-title=\"More\",Extra " + i + "\n" + server.url() + "/x" + i + "\n");
        return m3u.toString();
    }

    /** An XMLTV programme of channel "one", from start to stop (s). */
    public static String programme(long start, long stop, String title) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        return "<programme start=\"" + format.format(new Date(start * 1000)) + "\" stop=\""
                + format.format(new Date(stop * 1000)) + "\" channel=\"one\"><title>" + title
                + "</title><desc>About " + title + "</desc></programme>";
    }

    // Starts the app; returns once the playlist (and its guide) is imported
    public ChannelListScreen launch() throws Exception {
        main = AppStart.launch(false);
        RecyclerView groups = main.findViewById(R.id.group_list);
        until(() -> groups.getAdapter().getItemCount() >= 4);
        if (epg) {
            AppStart.awaitEpgUpdate();
            Channel zeta = channels("News").get(0);
            assertEquals("Now Show", io(() -> PlaylistImporter.loadEpgForChannel(app, zeta).getEpgTitle()));
        }
        return this;
    }

    public ChannelListActivity open(int group) throws Exception {
        return openGroup(main, group);
    }

    /** Taps the main screen's group at this position; its channel list. */
    public static ChannelListActivity openGroup(Activity main, int group) throws Exception {
        RecyclerView groups = main.findViewById(R.id.group_list);
        groups.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        groups.layout(0, 0, 1000, 2000);
        groups.findViewHolderForAdapterPosition(group).itemView.performClick();
        return (ChannelListActivity) AppStart.start(shadowOf(main).getNextStartedActivity());
    }

    // 0 All channels, 1 Favourites, then the playlist's groups
    public String groupId(int position) throws Exception {
        return io(() -> PlaylistImporter.getGroups(app)).get(position).getId();
    }

    public List<Channel> channels(String groupId) throws Exception {
        return io(() -> PlaylistImporter.getChannels(app, groupId));
    }

    public static GridView grid(Activity list) {
        return list.findViewById(R.id.channel_list_grid);
    }

    // Rows, logos and guides load in the background; Picasso hands results over in batches 200 ms apart
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 15 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            AppStart.settle();
        }
        assertTrue(condition.call());
    }

    @Override
    public void close() {
        server.close();
    }
}
