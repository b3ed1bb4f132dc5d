package com.fenvivan.fenvivan.utils;

import android.content.Context;

import com.google.android.exoplayer2.j0;
import com.google.android.exoplayer2.l0;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.v;
import com.google.android.exoplayer2.upstream.z;

/**
 * Keeps one shared player and cached data-source factories in static fields, so at most one player
 * built here exists at a time.
 */
public final class PlayerFactory {

    private static m.a mediaSourceFactory;
    private static r1 player;
    private static String lastBaseUrl = "";
    private static String lastReferer = "";

    public static void createPlayer(Context context) {
        // The previous player is released and dropped before a new one is built, so the old one
        // never keeps running beside it.
        releasePlayer();
        AppSettings settings = AppSettings.getInstance(context);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.d_2 trackSelectorParameters = trackSelector.m();
        trackSelectorParameters.m(settings.getAudioLanguage());
        trackSelectorParameters.n(settings.getSubtitleLanguage());
        trackSelectorParameters.o(PreferenceStore.getVideoTrackSetting());
        trackSelectorParameters.r(PreferenceStore.getAudioTrackSetting());
        trackSelectorParameters.k(true);
        trackSelectorParameters.j(true);
        trackSelector.L(trackSelectorParameters);
        r1.b_2 builder;
        // Buffer mode 0 keeps the builder's default load control; any other value installs one
        // built from the stored buffer settings.
        if (settings.getBufferMode() == 0) {
            builder = new r1.b_2(context, createRenderersFactory(context));
        } else {
            builder = new r1.b_2(context, createRenderersFactory(context));
            builder.y(createLoadControl(context));
        }
        builder.B(trackSelector);
        player = builder.u();
    }

    public static p1 createRenderersFactory(Context context) {
        int prefExtensionRendererMode = PreferenceStore.getExtensionRendererMode(PrefsHelper
                .getCurrentChannel());
        l0 renderersFactory = new l0(context.getApplicationContext());
        renderersFactory.i(prefExtensionRendererMode);
        return renderersFactory;
    }

    public static synchronized m.a getMediaSourceFactory(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        String userAgent = settings.getUserAgent(0);
        String referer = PrefsHelper.getCurrentChannel().getReferer();
        // lastBaseUrl holds the user agent, not a URL. The check must run before
        // createHttpDataSourceFactory, which overwrites both last-used values.
        if (mediaSourceFactory == null || (!userAgent.equals(lastBaseUrl)) || (!referer.equals(lastReferer))) {
            Context appContext = context.getApplicationContext();
            mediaSourceFactory = new t(appContext, createHttpDataSourceFactory(userAgent, referer));
        }
        return mediaSourceFactory;
    }

    public static DefaultTrackSelector getTrackSelector() {
        if (player != null) {
            // createPlayer always installs a DefaultTrackSelector, so this cast holds for any
            // player built here. Returns null when no player exists.
            return (DefaultTrackSelector) player.Q0();
        }
        return null;
    }

    private static synchronized z.c_2 createHttpDataSourceFactory(String userAgent, String referer) {
        if (httpDataSourceFactory == null || (!userAgent.equals(lastBaseUrl)) || (!referer.equals(lastReferer))) {
            httpDataSourceFactory = new v(userAgent, 8000, 8000, true);
            // Drop the Referer header when the channel has none
            if (referer.isEmpty()) {
                httpDataSourceFactory.b().b("Referer");
            } else {
                httpDataSourceFactory.b().c("Referer", referer);
            }
            // Records the values this factory was built with, so both cached factories are rebuilt
            // together on the next change.
            lastBaseUrl = userAgent;
            lastReferer = referer;
        }
        return httpDataSourceFactory;
    }

    public static u0 createLoadControl(Context context) {
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        j0.a builder = new j0.a();
        // The stored values are passed on unchecked; no range or ordering check happens here.
        int minBufferMs = settings.getInt("MinBufferMs");
        int maxBufferMs = settings.getInt("MaxBufferMs");
        int bufferForPlaybackMs = settings.getInt("BufferForPlaybackMs");
        int bufferForPlaybackAfterRebufferMs = settings.getInt("BufferForPlaybackAfterRebufferMs");
        builder.b(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        return builder.a();
    }

    public static r1 getPlayer() {
        return player;
    }

    public static com.google.android.exoplayer2.trackselection.j_2 getCurrentTrackSelections() {
        if (player != null) {
            return player.k();
        }
        return null;
    }

    /**
     * Does nothing when no player exists, so repeated calls are harmless.
     */
    public static void releasePlayer() {
        if (player != null) {
            player.Z0();
            player = null;
        }
    }

    private static z.c_2 httpDataSourceFactory;
}
