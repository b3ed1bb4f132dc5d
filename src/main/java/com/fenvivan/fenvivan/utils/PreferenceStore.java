package com.fenvivan.fenvivan.utils;

import com.fenvivan.fenvivan.f0.Channel;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static accessors over the default MMKV instance, like PrefsHelper. When that instance is null,
 * setters do nothing and getters return their defaults.
 */
public class PreferenceStore {

    private static final Gson gson = new Gson();

    private static final MMKV storage = MMKV.defaultMMKV();

    // The favourites group as last read from the store
    private static List<Channel> favourites;

    /**
     * A channel is blocked in every group it is listed in, so its key leaves the group out.
     */
    private static String channelKey(Channel channel) {
        return channel.getPlaylist() + "\t" + channel.getName() + "\t" + channel.getUrl();
    }

    public static synchronized void clearGroupsInMemory() {
        favourites = null;
    }

    /**
     * Login data are the parental unlocks given for this session.
     */
    public static void clearLoginData() {
        AppSettings.clearSession();
    }

    /**
     * A key of OptionsActivity.LANGUAGE_CODES; 0 follows the system language.
     */
    public static int getAppLanguage() {
        if (storage != null)
            return storage.decodeInt("AppLanguage", 0);
        else
            return 0;
    }

    public static void setAppLanguage(int language) {
        if (storage == null) return;
        storage.encode("AppLanguage", language);
    }

    /**
     * The preferred video MIME type, such as "video/avc"; null means no preference.
     */
    public static String getVideoTrackSetting() {
        if (storage != null)
            return storage.decodeString("VideoTrackSetting");
        else
            return null;
    }

    /**
     * Tunneled playback, which renders through the audio track's session.
     */
    public static boolean getAudioTrackSetting() {
        if (storage != null)
            return storage.decodeBool("AudioTrackSetting", false);
        else
            return false;
    }

    public static int getExtensionRendererMode(Channel channel) {
        if (storage != null)
            return storage.decodeInt("ExtensionRendererMode\t" + channelKey(channel), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        else
            return DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
    }

    public static String getSecurityCode() {
        if (storage == null) return "";
        String code = storage.decodeString("SecurityCode");
        return code != null ? code : "";
    }

    public static void setSecurityCode(String code) {
        if (storage == null) return;
        storage.encode("SecurityCode", code);
    }

    /**
     * True while the hour of premium granted by the rewarded ad runs; the stored code is then
     * kept even when no purchase is found.
     */
    public static boolean isSecurityCodeLocked() {
        if (storage == null) return false;
        String start = storage.decodeString("RewardedPremiumStartDate");
        if (start == null) return false;
        long elapsed = System.currentTimeMillis() / 1000L - Long.parseLong(start);
        return elapsed >= 0 && elapsed < 3600;
    }

    /**
     * Premium status: set with a purchase, or the rewarded hour running. Callers still compare
     * getSecurityCode() with Keys.premiumSecurityCode().
     */
    public static boolean isPrfpEnabled() {
        if (storage == null) return false;
        return storage.decodeBool("PrfpEnabled", false) || isSecurityCodeLocked();
    }

    public static void setPrfpEnabled(boolean enabled) {
        if (storage == null) return;
        storage.encode("PrfpEnabled", enabled);
    }

    /**
     * Epoch seconds; kept as a string, since the store holds no long values.
     */
    public static void setRewardedPremiumStartDate(long seconds) {
        if (storage == null) return;
        storage.encode("RewardedPremiumStartDate", String.valueOf(seconds));
    }

    public static boolean isBackgroundEpgUpdateEnabled() {
        if (storage != null)
            return storage.decodeBool("BackgroundEpgUpdate", false);
        else
            return false;
    }

    public static boolean isBlocked(Channel channel) {
        if (storage == null) return false;
        return storage.decodeStringSet("BlockedChannels", new HashSet<>()).contains(channelKey(channel));
    }

    public static void setBlocked(Channel channel, boolean blocked) {
        if (storage == null) return;
        Set<String> blockedChannels = new HashSet<>(storage.decodeStringSet("BlockedChannels", new HashSet<>()));
        if (blocked) {
            blockedChannels.add(channelKey(channel));
        } else {
            blockedChannels.remove(channelKey(channel));
        }
        storage.encode("BlockedChannels", blockedChannels);
    }

    public static boolean isShowNumbers() {
        if (storage != null)
            return storage.decodeBool("ShowNumbers", true);
        else
            return true;
    }

    public static boolean isChannelNumbers() {
        if (storage != null)
            return storage.decodeBool("ChannelNumbers", true);
        else
            return true;
    }

    /**
     * Favourite copies as stored, each with its own playlist and group id; never null.
     */
    public static List<Channel> getFavourites() {
        return new ArrayList<>(loadFavourites());
    }

    /**
     * Matches on playlist, name, group id and URL, as Channel.equals does.
     */
    public static boolean isFavourite(Channel channel) {
        return loadFavourites().contains(channel);
    }

    /**
     * Replaces the stored favourites, in the given order.
     */
    public static synchronized void setFavourites(List<Channel> channels) {
        favourites = new ArrayList<>(channels);
        if (storage != null) storage.encode("Favourites", gson.toJson(favourites));
    }

    private static synchronized List<Channel> loadFavourites() {
        if (favourites == null) {
            List<Channel> stored = null;
            if (storage != null) {
                stored = gson.fromJson(storage.decodeString("Favourites"), new TypeToken<List<Channel>>() {}.getType());
            }
            favourites = stored != null ? stored : new ArrayList<>();
        }
        return favourites;
    }

    public static boolean isFavoritesInGroupsEnabled() {
        if (storage != null)
            return storage.decodeBool("FavoritesInGroups", false);
        else
            return false;
    }

    public static boolean isEpgCacheCleared() {
        if (storage != null)
            return storage.decodeBool("EpgCacheCleared", false);
        else
            return false;
    }

    public static void setEpgCacheCleared() {
        if (storage == null) return;
        storage.encode("EpgCacheCleared", true);
    }

    public static boolean isLaunchOnSystemStartup() {
        if (storage != null)
            return storage.decodeBool("LaunchOnSystemStartup", false);
        else
            return false;
    }

    public static void setLaunchOnSystemStartup(boolean enabled) {
        if (storage == null) return;
        storage.encode("LaunchOnSystemStartup", enabled);
    }

    public static boolean isWhatsNewShown() {
        if (storage != null)
            return storage.decodeBool("WhatsNewShown", false);
        else
            return false;
    }

    public static void markWhatsNewShown() {
        if (storage == null) return;
        storage.encode("WhatsNewShown", true);
    }

    public static void setShouldStartPlayback(boolean start) {
        if (storage == null) return;
        storage.encode("ShouldStartPlayback", start);
    }
}
