/*
 * TV splash screen with the same flow: it resets the per-launch start flags, applies the app
 * language, shows the last channel's name when that option is on, then opens MainActivity after
 * 1500 ms. The posted Runnable is removed in onDestroy, and a setup exception is only logged
 * before the launch is scheduled anyway.
 */
package com.fenvivan.fenvivan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

public class SplashScreenTvActivity extends ConfigAwareActivity {

    private final Handler handler = new Handler();
    /**
     * The same instance is posted and later removed, so it must stay a single field.
     */
    private final Runnable launchMainRunnable = this::openMainActivity;

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity forward and clears anything above it; finish removes the
        // splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void scheduleMainLaunch() {
        handler.postDelayed(launchMainRunnable, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Cleared on each splash so the favourites and last-channel start options are carried out
        // again.
        PrefsHelper.setStartAppFromFavouritesCompleted(false);
        PrefsHelper.setStartAppFromLastChannelCompleted(false);

        try {
            AppUtils.applyAppLanguage(SplashScreenTvActivity.this);

            LinearLayout splashScreenLayout = findViewById(R.id.splash_screen_layout);

            if (PrefsHelper.isStartAppFromLastChannel()) {
                Channel channel = PrefsHelper.getLastOpenedChannel();

                // A last channel with an empty URL leaves the layout's visibility as set in the
                // XML.
                if (!channel.getUrl().isEmpty()) {
                    splashScreenLayout.setVisibility(View.VISIBLE);

                    TextView splashTitleTextView = findViewById(R.id.splash_screen_title);
                    splashTitleTextView.setText(channel.getName());
                }

            } else {
                splashScreenLayout.setVisibility(View.GONE);
            }

            scheduleMainLaunch();
        } catch (Exception e) {
            e.printStackTrace();

            // A failed setup still leads to MainActivity after the usual delay.
            scheduleMainLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Prevents MainActivity from opening after this screen is already gone.
        handler.removeCallbacks(launchMainRunnable);
    }
}
