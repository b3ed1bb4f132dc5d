/*
 * Rescales each activity's display metrics from two user settings, a display-size level and a
 * font-size level, each mapped to a percentage. init captures the application's unscaled density,
 * densityDpi and scaledDensity once and then registers lifecycle callbacks. From then on, each
 * time an activity is created, started or resumed, both levels are reread and the scaled metrics
 * are written into that activity's resources. Scaling is always computed from the captured
 * originals, so repeated passes never compound. init must run before any activity is shown or
 * applyScaling is called, because displayMetrics is assigned only there.
 */
package com.fenvivan.fenvivan.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.fenvivan.fenvivan.SplashScreenActivity;
import com.fenvivan.fenvivan.SplashScreenTvActivity;

public class DisplayScaler {

    private final Application application;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Static so that the static applyScaling can reach it; the constructor assigns it.
     */
    private static AppSettings settings;

    /**
     * The level fields are refreshed only when an activity is shown. Until then they hold 0, which
     * maps to 85 percent.
     */
    private static int fontSizeLevel;

    private static int displaySizeLevel;

    private static DisplayMetrics displayMetrics;

    /**
     * The unscaled values captured by init. Scaling starts from these, not from the current
     * metrics, which may already be scaled.
     */
    private static float originalDensity;

    private static int originalDensityDpi;

    private static float originalScaledDensity;

    public DisplayScaler(Application application) {
        this.application = application;
        settings = AppSettings.getInstance(application);
        // Create, start and resume all rescale, so a settings change takes effect the next time
        // any activity comes to the front. The other callbacks do nothing.
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                onActivityShown(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                onActivityShown(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                onActivityShown(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        };
    }

    /**
     * Level 1, and any level outside 0 to 6, gives 100. Levels 0 and 2 to 5 run from 85 to 160 in
     * steps of 15, and level 6 gives 70.
     */
    private static int getDisplaySizePercent() {
        int result = 100;
        switch (DisplayScaler.displaySizeLevel) {
            case 0:
                result = 85;
                break;
            case 2:
                result = 115;
                break;
            case 3:
                result = 130;
                break;
            case 4:
                result = 145;
                break;
            case 5:
                result = 160;
                break;
            case 6:
                result = 70;
                break;
        }
        return result;
    }

    /**
     * Uses the same level-to-percent table as getDisplaySizePercent, applied to text scaling.
     */
    private static int getFontSizePercent() {
        int result = 100;
        switch (DisplayScaler.fontSizeLevel) {
            case 0:
                result = 85;
                break;
            case 2:
                result = 115;
                break;
            case 3:
                result = 130;
                break;
            case 4:
                result = 145;
                break;
            case 5:
                result = 160;
                break;
            case 6:
                result = 70;
                break;
        }
        return result;
    }

    private void onActivityShown(Activity activity) {
        // Levels are reread on every show so the static getters see the latest settings. A direct
        // call to applyScaling uses whatever was read last.
        DisplayScaler.fontSizeLevel = settings.getFontSize();
        DisplayScaler.displaySizeLevel = settings.getDisplaySize();
        if (activity instanceof SplashScreenActivity
                || activity instanceof SplashScreenTvActivity) {
            // Splash screens keep the original density; only the font scale is applied
            displayMetrics.scaledDensity = (originalScaledDensity * getFontSizePercent()) / 100f;
            displayMetrics.density = originalDensity;
            displayMetrics.densityDpi = originalDensityDpi;
            activity.getResources().getDisplayMetrics().setTo(displayMetrics);
        } else {
            applyScaling(activity);
        }
    }

    public static void applyScaling(Context context) {
        // Example: originals of density 2.0 and densityDpi 320 at display level 3 (130 percent)
        // give density 2.6 and densityDpi 320*130/100 = 416. densityDpi uses integer division, so
        // fractions are dropped.
        displayMetrics.scaledDensity = originalScaledDensity * getFontSizePercent() / 100f;
        displayMetrics.density = originalDensity * getDisplaySizePercent() / 100f;
        displayMetrics.densityDpi = originalDensityDpi * getDisplaySizePercent() / 100;
        context.getResources().getDisplayMetrics().setTo(displayMetrics);
    }

    public void init() {
        // The originals are read before the callbacks are registered, because the callbacks later
        // overwrite these same fields with scaled values.
        displayMetrics = application.getResources().getDisplayMetrics();
        originalDensity = displayMetrics.density;
        originalDensityDpi = displayMetrics.densityDpi;
        originalScaledDensity = displayMetrics.scaledDensity;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
