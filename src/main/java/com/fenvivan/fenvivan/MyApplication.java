/*
 * Sets up process-wide libraries once per process, before any activity or service starts. MMKV
 * storage is initialised first, ahead of the preference call that follows. A process lifecycle
 * observer, display scaling, a global RxJava error handler and the locale library come after.
 */
package com.fenvivan.fenvivan;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.fenvivan.fenvivan.utils.DisplayScaler;
import com.fenvivan.fenvivan.utils.LifecycleObserverHelper;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.tencent.mmkv.MMKV;

import com.yariksoffice.lingver.Lingver;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        MMKV.initialize(this);
        // Playlists set to update on every start count as not updated in a new process
        PrefsHelper.clearPlaylistsUpdatedOnAppStart();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserverHelper());

        DisplayScaler scaler = new DisplayScaler(this);
        scaler.init();

        // Errors RxJava cannot deliver are printed here instead of going to its default handling,
        // which would crash the process.
        RxJavaPlugins.setErrorHandler(throwable -> throwable.printStackTrace());

        Lingver.init(this);
    }
}
