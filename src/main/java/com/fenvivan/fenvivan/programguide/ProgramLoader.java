/*
 * Loads the EPG programs of one EPG channel id on a background thread for the guide's loader,
 * starting archiveDays days before now with no upper time bound.
 */
package com.fenvivan.fenvivan.programguide;

import android.content.Context;

import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.utils.AppUtils;

import java.util.List;

public class ProgramLoader extends androidx.loader.content.AsyncTaskLoader<List<EpgProgram>> {

    private final int archiveDays;
    private final long epgChannelId;

    private final Context context;

    ProgramLoader(Context context, int archiveDays, long epgChannelId) {
        super(context);
        this.archiveDays = archiveDays;
        this.epgChannelId = epgChannelId;
        this.context = context;
    }

    @Override
    public List<EpgProgram> loadInBackground() {
        // Example: with archiveDays 3 the window starts 259200 seconds before now; with 0 it
        // starts now.
        long from = AppUtils.nowSeconds() - 86400 * archiveDays;
        long to = Long.MAX_VALUE;

        return PlaylistImporter.getPrograms(context, epgChannelId, from, to, false, archiveDays, 1);
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start of the loader triggers a fresh load.
        forceLoad();
    }
}
