package com.fenvivan.fenvivan;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.ads.c0.a;
import com.google.android.gms.ads.c0.b_2;
import com.google.android.gms.ads.c0.c_2;
import com.google.android.gms.ads.c0.d_2;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.m;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.Keys;
import com.fenvivan.fenvivan.utils.PreferenceStore;

/**
 * Loads and shows a rewarded ad. A new load starts after each shown ad, after a failed load and
 * when a show is asked for while the flag is set.
 */
public class RewardedAdManager {

    private final Activity activity;
    private b_2 rewardedAd;
    private int loadAttempts;
    private boolean rewardEarned;

    public RewardedAdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call resets the counter and flag and replaces rewardedAd with a new instance.
     */
    public b_2 loadRewardedAd() {
        rewardEarned = false;
        loadAttempts = 0;
        rewardedAd = new b_2(activity, activity.getString(R.string.prod_rewarded_id));
        d_2 adLoadCallback = new d_2() {
            @Override
            public void b(m loadAdError) {
                super.b(loadAdError);
                // Set on a failed load and cleared on a successful one. While set, showRewardedAd
                // starts a fresh load and reports the video as unavailable.
                rewardEarned = true;
                loadAttempts++;
                // At most 3 loads in a row. The third failure brings the counter to 3 and
                // reloading stops.
                if (loadAttempts < 3) {
                    // Reloading resets the counter, so keep the attempts made so far
                    int attempts = loadAttempts;
                    rewardedAd = loadRewardedAd();
                    loadAttempts = attempts;
                }
            }

            @Override
            public void c() {
                super.c();
                rewardEarned = false;
            }
        };
        rewardedAd.b(new e_2.a().d(), adLoadCallback);
        return rewardedAd;
    }

    public void showRewardedAd() {
        if ((rewardedAd != null) && rewardedAd.a()) {
            c_2 fullScreenContentCallback = new c_2() {
                @Override
                public void a() {
                    // Replaces rewardedAd with a newly loaded one.
                    rewardedAd = loadRewardedAd();
                }

                @Override
                public void e(a rewardItem) {
                    // Grants premium starting now and stores the security code, then shows a toast
                    // and logs the event.
                    PreferenceStore.setRewardedPremiumStartDate(AppUtils.nowSeconds());
                    PreferenceStore.setSecurityCode(Keys.premiumSecurityCode());
                    AppUtils.showToast(activity, activity.getString(R.string.support_us_demo_premium_granted), Toast.LENGTH_LONG);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                    firebaseAnalytics.a("activate_free_rewarded_premium", null);
                }
            };
            rewardedAd.c(activity, fullScreenContentCallback);

        } else {

            int resourceId;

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
