package com.fenvivan.fenvivan.m3u;

import android.app.Activity;
import android.app.Application;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.EpgUpdater;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.LifecycleObserverHelper;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** What the import and EPG tests share. */
public final class ImportFixture {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /** Runs database work on a worker thread, as Room refuses the main thread. */
    public static <T> T io(Callable<T> work) throws Exception {
        return IO.submit(work).get();
    }

    /** Saves the playlist as the playlist forms do and selects it as the playlist selector does. */
    public static Playlist saveAndSelect(Playlist playlist) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist saved = io(() -> {
            PlaylistDatabase.getInstance(app).playlistDao().insert(playlist);
            return PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists().get(0);
        });
        PrefsHelper.setDefaultPlaylist(saved);
        return saved;
    }

    /** Starts the app from its launcher, in the foreground (ProcessLifecycleOwner follows only this JVM's first app). */
    public static Activity launch() throws Exception {
        new LifecycleObserverHelper().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START);
        return AppStart.launch(false);
    }

    /** Lets the running EPG update end (its first due check waits 3 s). */
    public static void awaitEpgUpdate() throws Exception {
        for (int i = 0; i < 40 && EpgSourceManager.isEpgUpdating(); i++) AppStart.settle();
        AppStart.settle();
    }

    /** Drops what one test leaves in the process's singletons. */
    public static void reset() {
        EpgUpdater.release();
        PlaylistDatabase.closeInstance();
        EpgDatabase.resetInstance();
        PrefsHelper.clearDefaultPlaylist();
    }
}
