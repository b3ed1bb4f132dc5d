/*
 * Static helpers that read the localized labels for the all-channels and favorites groups from
 * string resources, plus a constant id for the player notification channel built by concatenation.
 */
package com.fenvivan.fenvivan;

import android.content.Context;

public class GroupLabels {

    public static String getAllChannelsLabel(Context context) {
        return context.getString(R.string.group_all_channels);
    }

    public static String getFavoritesLabel(Context context) {
        return context.getString(R.string.group_favorites);
    }

    public interface AppIds {
        /**
         * The package name with 12031 appended: "com.fenvivan.fenvivan12031".
         */
        String playerNotificationChannelId = "com.fenvivan.fenvivan".concat(String.valueOf(12031));
    }
}
