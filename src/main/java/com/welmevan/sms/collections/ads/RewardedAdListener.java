/*
 * Callbacks that RewardedAdManager forwards from rewarded-ad loading and showing to its listener.
 */
package com.welmevan.sms.collections.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface RewardedAdListener {
    void onAdClosed();
    void onRewardedAdLoaded();
    void onUserEarnedReward(RewardItem item);
    void onAdLoadFailed();
}
