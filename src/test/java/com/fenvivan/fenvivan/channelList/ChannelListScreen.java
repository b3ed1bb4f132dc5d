package com.fenvivan.fenvivan.channelList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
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
        // Fresh app singletons: they outlive a test
        off(() -> {
            EpgUpdater.release();
            PlaylistDatabase.closeInstance();
            EpgDatabase.resetInstance();
            return null;
        });
        PreferenceStore.setFavourites(new ArrayList<>());
        String u = server.url();
        server.put("/list.m3u", "#EXTM3U" + (epg ? " url-tvg=\"" + u + "/epg.xml\"" : "") + "\n"
                + "#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"" + u + "/one.png\" group-title=\"News\" catchup=\"default\" "
                + "catchup-days=\"3\",Zeta News\n" + u + "/one.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"News\",Alpha\n" + u + "/two.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"three\" group-title=\"Sport\",Mid Sport\n" + u + "/three.m3u8\n" + extras(extra));
        server.put("/one.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        server.put("/epg.xml", "<?xml version=\"1.0\"?><tv><channel id=\"one\"><display-name>Zeta News</display-name>"
                + "</channel>" + programme(-7200, -1800, "Past Show") + programme(-1800, 1800, "Now Show")
                + programme(1800, 5400, "Next Show") + "</tv>");
        Playlist playlist = Playlist.builder().setName("Home").setUrl(u + "/list.m3u").setStatusEnabled(true)
                .setUpdateFrequency(3).build();
        off(() -> {
            PlaylistDatabase.getInstance(app).playlistDao().insert(playlist);
            PrefsHelper.setDefaultPlaylist(PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists().get(0));
            return null;
        });
    }

    private String extras(int count) {
        StringBuilder m3u = new StringBuilder();
        for (int i = 1; i <= count; i++) m3u.append("#EXTINF:-1 group-title=\"More\",Extra " + i + "\n" + server.url() + "/x" + i + "\n");
        return m3u.toString();
    }

    private String programme(long from, long to, String title) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        return "<programme start=\"" + format.format(new Date((now + from) * 1000)) + "\" stop=\""
                + format.format(new Date((now + to) * 1000)) + "\" channel=\"one\"><title>" + title
                + "</title><desc>About " + title + "</desc></programme>";
    }

    // Starts the app; returns once the playlist (and its guide) is imported
    public ChannelListScreen launch() throws Exception {
        main = AppStart.launch(false);
        RecyclerView groups = main.findViewById(R.id.group_list);
        until(() -> groups.getAdapter().getItemCount() >= 4);
        if (epg) {
            Channel zeta = channels("News").get(0);
            until(() -> !EpgSourceManager.isEpgUpdating()
                    && off(() -> PlaylistImporter.loadEpgForChannel(app, zeta).getEpgTitle()).equals("Now Show"));
        }
        return this;
    }

    // Taps the main screen's group at this position; its channel list
    public ChannelListActivity open(int group) throws Exception {
        RecyclerView groups = main.findViewById(R.id.group_list);
        groups.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        groups.layout(0, 0, 1000, 2000);
        groups.findViewHolderForAdapterPosition(group).itemView.performClick();
        return (ChannelListActivity) AppStart.start(shadowOf(main).getNextStartedActivity());
    }

    // 0 All channels, 1 Favourites, then the playlist's groups
    public String groupId(int position) throws Exception {
        return off(() -> PlaylistImporter.getGroups(app)).get(position).getId();
    }

    public List<Channel> channels(String groupId) throws Exception {
        return off(() -> PlaylistImporter.getChannels(app, groupId));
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

    public static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Override
    public void close() throws Exception {
        server.close();
        // The billing stand-in's purchases and the premium flag outlive a test
        Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
        PreferenceStore.setPrfpEnabled(false);
    }
}
