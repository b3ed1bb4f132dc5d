/*
 * Manages EPG sources and the global EPG update flags. Adding a source inserts it once per URL,
 * resets the updater's last-update time and raises the change counter in AppSettings. The two
 * flags live in the default MMKV store under "UpdatingEpg" and "HasNotUpdatedEpg", so any caller
 * of the setters and getters shares them.
 */
package com.fenvivan.fenvivan.utils;

import android.content.Context;

import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.dao.EpgSourceDao;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.tencent.mmkv.MMKV;

import java.net.MalformedURLException;
import java.net.URL;

public class EpgSourceManager {
    private static final MMKV settingsStore = MMKV.defaultMMKV();

    public static void addEpgSource(
            final Context context,
            final String url
    ) throws MalformedURLException {
        final EpgSourceDao epgSourceDao = EpgDatabase.getInstance(context).epgSourceDao();

        // A URL that is already stored is a no-op. A malformed URL throws before anything is
        // written.
        if (epgSourceDao.countByUrl(url) == 0) {
            URL epgUrlObj = new URL(url);
            String epgName = url;

            // The host becomes the display name, and the full URL is used only when the host is
            // empty.
            if (!epgUrlObj.getHost().isEmpty()) {
                epgName = epgUrlObj.getHost();
            }

            epgSourceDao.insert(new EpgSource(epgName, url, 0, 0, true));

            EpgUpdater.getInstance(context.getApplicationContext()).resetLastUpdate();

            AppSettings appSettings = AppSettings.getInstance(context);
            appSettings.setEpgSourcesChangeCount(appSettings.getEpgSourcesChangeCount() + 1);
        }
    }

    public static boolean isEpgUpdating() {
        // Both flags read false when they were never written, or when the store is unavailable.
        if (settingsStore != null)
            return settingsStore.decodeBool("UpdatingEpg", false);
        return false;
    }

    public static boolean isEpgNotUpdated() {
        if (settingsStore != null)
            return settingsStore.decodeBool("HasNotUpdatedEpg", false);
        return false;
    }

    public static void setEpgUpdating(boolean updating) {
        if (settingsStore != null)
            settingsStore.encode("UpdatingEpg", updating);
    }

    public static void setEpgNotUpdated(boolean notUpdated) {
        if (settingsStore != null)
            settingsStore.encode("HasNotUpdatedEpg", notUpdated);
    }
}
