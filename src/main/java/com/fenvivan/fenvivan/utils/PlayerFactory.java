/*
 * Builds and holds one shared ExoPlayer and the data source factories it streams through.
 * createPlayer releases any previous player and configures a track selector from the language,
 * video MIME type and tunneling settings. Renderers come from the current channel's extension
 * mode, and unless buffer mode is 0, a load control is built from stored buffer durations. Data
 * source factories are cached in two static layers keyed by the settings user agent and the
 * current channel's Referer, and are rebuilt only when either value changes. All state is static,
 * so the player getters return null before createPlayer runs and after releasePlayer.
 */
package com.fenvivan.fenvivan.utils;

import android.content.Context;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class PlayerFactory {

    private static DataSource.Factory dataSourceFactory;
    private static SimpleExoPlayer player;
    private static String lastUserAgent = "";
    private static String lastReferer = "";

    public static void createPlayer(Context context) {
        // The old player is released before the new one is built, so only one player holds
        // decoders and network resources at a time.
        releasePlayer();
        AppSettings settings = AppSettings.getInstance(context);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.ParametersBuilder trackSelectorParameters = trackSelector.buildUponParameters();
        trackSelectorParameters.setPreferredAudioLanguage(settings.getAudioLanguage());
        trackSelectorParameters.setPreferredTextLanguage(settings.getSubtitleLanguage());
        trackSelectorParameters.setPreferredVideoMimeType(PreferenceStore.getVideoTrackSetting());
        // Tunneling follows the audio-track preference, not a video setting.
        trackSelectorParameters.setTunnelingEnabled(PreferenceStore.getAudioTrackSetting());
        // Forcing the highest supported bitrate and allowing tracks beyond renderer capabilities
        // make the selector favour quality. It still picks a track when no track reports full
        // support.
        trackSelectorParameters.setForceHighestSupportedBitrate(true);
        trackSelectorParameters.setExceedRendererCapabilitiesIfNecessary(true);
        trackSelector.setParameters(trackSelectorParameters);
        SimpleExoPlayer.Builder builder;
        // Both branches use the same renderers factory. Buffer mode 0 keeps the builder's default
        // load control, and any other value installs one built from the stored durations.
        if (settings.getBufferMode() == 0) {
            builder = new SimpleExoPlayer.Builder(context, createRenderersFactory(context));
        } else {
            builder = new SimpleExoPlayer.Builder(context, createRenderersFactory(context));
            builder.setLoadControl(createLoadControl(context));
        }
        builder.setTrackSelector(trackSelector);
        player = builder.build();
    }

    public static RenderersFactory createRenderersFactory(Context context) {
        // The extension renderer mode is read per current channel, so a player created after a
        // channel switch may use different decoders.
        int prefExtensionRendererMode = PreferenceStore.getExtensionRendererMode(PrefsHelper
                .getCurrentChannel());
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context.getApplicationContext());
        renderersFactory.setExtensionRendererMode(prefExtensionRendererMode);
        return renderersFactory;
    }

    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        // Only user agent index 0 is used for streaming.
        String userAgent = settings.getUserAgent(0);
        String referer = PrefsHelper.getCurrentChannel().getReferer();
        // The check must run before createHttpDataSourceFactory, which overwrites both last-used values.
        if (dataSourceFactory == null || (!userAgent.equals(lastUserAgent)) || (!referer.equals(lastReferer))) {
            Context appContext = context.getApplicationContext();
            // The application context is used so that the cached factory does not keep a reference
            // to an activity.
            dataSourceFactory = new DefaultDataSourceFactory(appContext, createHttpDataSourceFactory(userAgent, referer));
        }
        return dataSourceFactory;
    }

    /**
     * Returns null when no player exists. The cast relies on createPlayer always installing a
     * DefaultTrackSelector.
     */
    public static DefaultTrackSelector getTrackSelector() {
        if (player != null) {
            return (DefaultTrackSelector) player.getTrackSelector();
        }
        return null;
    }

    private static synchronized HttpDataSource.Factory createHttpDataSourceFactory(String userAgent, String referer) {
        if (httpDataSourceFactory == null || (!userAgent.equals(lastUserAgent)) || (!referer.equals(lastReferer))) {
            // The final true allows redirects between http and https.
            httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
            // Drop the Referer header when the channel has none
            if (referer.isEmpty()) {
                httpDataSourceFactory.getDefaultRequestProperties().remove("Referer");
            } else {
                httpDataSourceFactory.getDefaultRequestProperties().set("Referer", referer);
            }
            // The values are recorded only after a rebuild, so both cache layers compare against
            // the pair the current factory was built with.
            lastUserAgent = userAgent;
            lastReferer = referer;
        }
        return httpDataSourceFactory;
    }

    public static LoadControl createLoadControl(Context context) {
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Four durations in milliseconds are read from settings by key and passed to
        // DefaultLoadControl without any range check here.
        int minBufferMs = settings.getInt("MinBufferMs");
        int maxBufferMs = settings.getInt("MaxBufferMs");
        int bufferForPlaybackMs = settings.getInt("BufferForPlaybackMs");
        int bufferForPlaybackAfterRebufferMs = settings.getInt("BufferForPlaybackAfterRebufferMs");
        builder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        return builder.build();
    }

    public static SimpleExoPlayer getPlayer() {
        return player;
    }

    public static com.google.android.exoplayer2.trackselection.TrackSelectionArray getCurrentTrackSelections() {
        if (player != null) {
            return player.getCurrentTrackSelections();
        }
        return null;
    }

    /**
     * Nulling the reference makes a second call a no-op. getPlayer and the track getters then
     * return null until createPlayer runs again.
     */
    public static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The second cache layer, guarded by the same lastUserAgent and lastReferer pair as
     * dataSourceFactory.
     */
    private static HttpDataSource.Factory httpDataSourceFactory;
}
