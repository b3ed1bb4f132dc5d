package com.fenvivan.fenvivan.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Observes the process lifecycle: the app is in the background from ON_STOP (its last activity
 * stopped) until the next ON_START.
 */
public class LifecycleObserverHelper implements LifecycleEventObserver {
    private static volatile boolean appInBackground = false;

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            appInBackground = false;
        } else if (event == Lifecycle.Event.ON_STOP) {
            appInBackground = true;
        }
    }
}
