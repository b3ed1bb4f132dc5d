// Stand-in for Google Mobile Ads' rewarded ad (the 19.x API): no ad is served here, so a load always ends in
// onRewardedAdFailedToLoad (posted to the main thread, as the real SDK answers later) and the ad never counts
// as loaded.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(new LoadAdError()));
    }

    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
