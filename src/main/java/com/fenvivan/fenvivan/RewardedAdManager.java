/*
 * Loads a rewarded ad, shows it when ready and, when the user earns the reward, stores a premium
 * start time and security code, shows a toast and logs an analytics event. loadRewardedAd creates
 * a fresh RewardedAd on each call and retries failed loads. rewardEarned is set true when a load
 * fails and false when a load starts or succeeds. showRewardedAd uses it to choose between
 * reloading with a not-available message and showing only a not-ready message.
 */
package com.fenvivan.fenvivan;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.Keys;
import com.fenvivan.fenvivan.utils.PreferenceStore;

public class RewardedAdManager {

    private final Activity activity;
    private RewardedAd rewardedAd;
    private int loadAttempts;
    private boolean rewardEarned;

    public RewardedAdManager(Activity activity) {
        this.activity = activity;
    }

    public RewardedAd loadRewardedAd() {
        rewardEarned = false;
        loadAttempts = 0;
        // Replaces the previous ad object; callers also assign the returned value to rewardedAd.
        rewardedAd = new RewardedAd(activity, activity.getString(R.string.prod_rewarded_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                super.onRewardedAdFailedToLoad(loadAdError);
                // Lets the next showRewardedAd call start a new load instead of waiting.
                rewardEarned = true;
                loadAttempts++;
                // Example: the first failure gives 1 and retries, the second gives 2 and retries,
                // and the third gives 3 and stops, so a chain makes at most three loads.
                if (loadAttempts < 3) {
                    // Reloading resets the counter, so keep the attempts made so far
                    int attempts = loadAttempts;
                    rewardedAd = loadRewardedAd();
                    loadAttempts = attempts;
                }
            }

            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                rewardEarned = false;
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    public void showRewardedAd() {
        if ((rewardedAd != null) && rewardedAd.isLoaded()) {
            RewardedAdCallback fullScreenContentCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    // A shown RewardedAd cannot be shown again, so closing it starts loading the
                    // next one.
                    rewardedAd = loadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Premium state is written before the toast and the analytics event, using the
                    // current time in seconds.
                    PreferenceStore.setRewardedPremiumStartDate(AppUtils.nowSeconds());
                    PreferenceStore.setSecurityCode(Keys.premiumSecurityCode());
                    AppUtils.showToast(activity, activity.getString(R.string.support_us_demo_premium_granted), Toast.LENGTH_LONG);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                    firebaseAnalytics.logEvent("activate_free_rewarded_premium", null);
                }
            };
            rewardedAd.show(activity, fullScreenContentCallback);

        } else {

            int resourceId;

            // After a failed load, a reload is started here and the user is told no video is
            // available. Otherwise a load is still pending and the user is told to wait.
            if (rewardEarned) {
                rewardedAd = loadRewardedAd();
                resourceId = R.string.support_us_video_not_available;
            } else {
                resourceId = R.string.support_us_video_not_ready;
            }

            AppUtils.showToast(activity, activity.getString(resourceId), Toast.LENGTH_SHORT);
        }
    }
}
