/*
 * Splash screen that resets the per-launch start flags, applies the chosen language, optionally
 * shows the last opened channel's name, and opens MainActivity after 1.5 s. The delayed launch is
 * posted on a Handler and removed in onDestroy, so a splash closed early starts nothing. Any
 * exception during setup is logged, and the launch is still scheduled.
 */
package com.fenvivan.fenvivan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkeditor.Utils;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import unnamed.save;

public class SplashScreenActivity extends ConfigAwareActivity {

    private final Handler handler = new Handler();
    /**
     * Held in a field so onDestroy removes the same Runnable instance that was posted.
     */
    private final Runnable launchMainRunnable = this::openMainActivity;

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity and reuses it if it is on top; finish
        // then takes the splash off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void scheduleMainLaunch() {
        handler.postDelayed(launchMainRunnable, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        save.m(this);

        Utils.showToast(this, "Отблагодарить автора мода: >VISA  > 0000 0000 0000 0000<");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Resetting these completion flags lets the favourites and last-channel start options run
        // again in this launch.
        PrefsHelper.setStartAppFromFavouritesCompleted(false);
        PrefsHelper.setStartAppFromLastChannelCompleted(false);

        try {
            AppUtils.applyAppLanguage(SplashScreenActivity.this);

            LinearLayout splashScreenLayout = findViewById(R.id.splash_screen_layout);

            if (PrefsHelper.isStartAppFromLastChannel()) {

                Channel channel = PrefsHelper.getLastOpenedChannel();

                // When the last channel has an empty URL, the layout keeps its visibility from the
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
            // Even after a failure, the main screen still opens after the same 1500 ms delay.
            scheduleMainLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending launch if the splash is destroyed before the delay runs out.
        handler.removeCallbacks(launchMainRunnable);
    }
}
