// Stand-in for the Google Mobile Ads SDK class of this name: loads answer on the main thread after the call, no network, no UI.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    // Not in the real SDK: a test's own call may set these to see shows or make loads go unfilled.
    public static boolean fill = true;
    public static int shows;
    public static Activity shownIn;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    // Answers on the main thread after the call, as the SDK does.
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill;
            if (callback != null && fill) callback.onAdLoaded(this);
            if (callback != null && !fill) callback.onAdFailedToLoad(new LoadAdError(3));
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Opened, reward and closed fire in that order before show returns; the real ad waits for the
     * user.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        shows++;
        shownIn = activity;
        if (callback != null) {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        }
    }
}
