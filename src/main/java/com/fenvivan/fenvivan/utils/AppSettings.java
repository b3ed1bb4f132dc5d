package com.fenvivan.fenvivan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App settings in the "Settings" SharedPreferences, plus the state that lasts only as long as the
 * process (ad and premium dialog flags, parental unlocks). Getters of values nothing has stored
 * return their defaults.
 */
public class AppSettings {
    private static AppSettings instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private boolean showPremiumDialog;
    private boolean adLoaded;
    private boolean adShowing;
    private int adPosition = -1;

    private boolean watchAllowed;
    private boolean unlockedForSession;
    private boolean categoryUnlocked;
    private final Map<Long, Channel> unlockedChannels = new HashMap<>();

    private AppSettings(Context context) {
        preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    // Drops this session's parental unlocks (PreferenceStore.clearLoginData)
    static synchronized void clearSession() {
        if (instance == null) return;
        instance.watchAllowed = false;
        instance.unlockedForSession = false;
        instance.categoryUnlocked = false;
        instance.unlockedChannels.clear();
    }

    public boolean shouldShowPremiumDialog() {
        return showPremiumDialog;
    }

    public void setShowPremiumDialog(boolean show) {
        showPremiumDialog = show;
    }

    public void setAdLoaded(boolean loaded) {
        adLoaded = loaded;
    }

    public void setAdShowing(boolean showing) {
        adShowing = showing;
    }

    public void setAdPosition(int position) {
        adPosition = position;
    }

    public void setUnlockedChannel(long id, Channel channel) {
        unlockedChannels.put(id, channel);
    }

    public boolean isWatchAllowed() {
        return watchAllowed;
    }

    public void setWatchAllowed(boolean allowed) {
        watchAllowed = allowed;
    }

    public void setUnlockedForSession(boolean unlocked) {
        unlockedForSession = unlocked;
    }

    // False when the password was given with "ask for the password every time" ticked
    public boolean isUnlockedForSession() {
        return unlockedForSession;
    }

    public void setCategoryUnlocked(boolean unlocked) {
        categoryUnlocked = unlocked;
    }

    // Locked groups open without the password once it was given (category mode) this session
    public boolean isCategoryUnlocked() {
        return categoryUnlocked;
    }

    /**
     * 1 locked, 2 unlocked; a group never locked reads 2.
     */
    public int getGroupLockState(long playlistId, String groupName) {
        return preferences.getInt("GroupLockState_" + playlistId + "_" + groupName, 2);
    }

    public void setGroupLockState(long playlistId, String groupName, int state) {
        preferences.edit().putInt("GroupLockState_" + playlistId + "_" + groupName, state).apply();
    }

    public int getLayoutMode() {
        return preferences.getInt("LayoutMode", 0);
    }

    public int getDisplayMode() {
        return preferences.getInt("DisplayMode", 0);
    }

    public boolean isSupportOnePurchased() {
        return preferences.getBoolean("SupportOnePurchased", false);
    }

    public boolean isSupportTwoPurchased() {
        return preferences.getBoolean("SupportTwoPurchased", false);
    }

    public boolean isSupportThreePurchased() {
        return preferences.getBoolean("SupportThreePurchased", false);
    }

    /**
     * Programmes are kept back to the longest archive of the cached playlists: a playlist's chosen
     * archive days, or its server's maximum when left on auto (0). Epoch seconds.
     */
    public long getOldestTimestamp() {
        int days = 0;
        for (Playlist playlist : getPlaylists()) {
            days = Math.max(days, playlist.getArchiveDays() > 0 ? playlist.getArchiveDays() : playlist.getArchiveDaysMax());
        }
        return AppUtils.nowSeconds() - days * 86400L;
    }

    /**
     * Size levels 0..6 as DisplayScaler maps them; 1 is 100%.
     */
    public int getFontSize() {
        return preferences.getInt("FontSize", 1);
    }

    public int getDisplaySize() {
        return preferences.getInt("DisplaySize", 1);
    }

    public int getEpgSourcesChangeCount() {
        return preferences.getInt("EpgSourcesChangeCount", 0);
    }

    public void setEpgSourcesChangeCount(int count) {
        preferences.edit().putInt("EpgSourcesChangeCount", count).apply();
    }

    /**
     * Agent types: 0 the player, 1 playlist downloads, 2 EPG and other HTTP requests, 3 Xtream
     * Codes API requests.
     */
    public String getUserAgent(int agentType) {
        String defaultAgent;
        if (agentType == 0) {
            defaultAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") " + ExoPlayerLibraryInfo.VERSION_SLASHY;
        } else {
            defaultAgent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + ")";
        }
        return preferences.getString("UserAgent" + agentType, defaultAgent);
    }

    // Language codes for the track selector; null means no preference
    public String getAudioLanguage() {
        return preferences.getString("AudioLanguage", null);
    }

    public String getSubtitleLanguage() {
        return preferences.getString("SubtitleLanguage", null);
    }

    /**
     * 0 keeps the player's default load control; any other mode uses the stored buffer values.
     */
    public int getBufferMode() {
        return preferences.getInt("BufferMode", 0);
    }

    public int getInt(String key) {
        int defaultValue = 0;
        switch (key) {
            case "MinBufferMs":
                defaultValue = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
                break;
            case "MaxBufferMs":
                defaultValue = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
                break;
            case "BufferForPlaybackMs":
                defaultValue = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
                break;
            case "BufferForPlaybackAfterRebufferMs":
                defaultValue = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
                break;
        }
        return preferences.getInt(key, defaultValue);
    }

    public void setPlaylists(List<Playlist> playlists) {
        preferences.edit().putString("Playlists", gson.toJson(playlists)).apply();
    }

    private List<Playlist> getPlaylists() {
        List<Playlist> playlists = gson.fromJson(preferences.getString("Playlists", null),
                new TypeToken<List<Playlist>>() {}.getType());
        return playlists != null ? playlists : new ArrayList<>();
    }
}
