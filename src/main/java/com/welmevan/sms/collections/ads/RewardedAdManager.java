/*
 * Loads and shows AdMob rewarded ads and passes their events to one RewardedAdListener.
 * loadRewardedAd replaces the held ad and starts a load. The load callback reports success, or
 * reports failure after one retry. showRewardedAd shows only an enabled, loaded ad that the config
 * does not mark as already rewarded, and then starts loading the next ad at once. setListener and
 * getInstance each replace the listener and the screen context.
 */
package com.welmevan.sms.collections.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.analytics.Analytics;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import java.lang.ref.WeakReference;

/**
 * Process-wide rewarded-ad holder. Loads use the application context; showing casts the context of
 * the latest getInstance call, held weakly, to Activity.
 */
public class RewardedAdManager {
    private static RewardedAdManager instance;
    private RewardedAd rewardedAd;
    private final Context context;
    private WeakReference<Context> screen;
    private RewardedAdListener listener;
    /**
     * Set on the first load failure so that the next failure is reported. Only the constructor
     * resets it, so after the first retry every later failure goes straight to onAdLoadFailed.
     */
    private boolean loadRetried;
    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            super.onAdLoaded(ad);
            AppHelper.logDebug(">>>>>> onAdLoaded");
            // Listener calls are skipped while no listener is set, so a load that finishes early
            // is not reported.
            if (listener != null) listener.onRewardedAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            AppHelper.logDebug(">>>>>> onAdFailedToLoad "+error.getCode());
            // Retries the load once before reporting the failure.
            if(!loadRetried){
                loadRetried = true;
                loadRewardedAd();
            }else{
                if (listener != null) listener.onAdLoadFailed();
            }
        }
    };

    private final RewardedAdCallback showCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
        }

        @Override
        public void onUserEarnedReward(RewardItem item) {
            if (listener != null) listener.onUserEarnedReward(item);
        }

        @Override
        public void onRewardedAdClosed() {
            if (listener != null) listener.onAdClosed();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            // Dropping the ad makes the next showRewardedAd start a new load instead of showing.
            RewardedAdManager.this.rewardedAd = null;
        }
    };

    private RewardedAdManager(Context context) {
        // Loads use the application context, so they do not depend on any activity.
        this.context = context.getApplicationContext();
        loadRewardedAd();
        loadRetried = false;
    }

    public static RewardedAdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RewardedAdManager.class) {
                if (instance == null)
                    instance = new RewardedAdManager(context);
            }
        }
        // Each call replaces the screen, so a show uses the context of the most recent caller.
        instance.screen = new WeakReference<>(context);
        return instance;
    }


    public AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        if (!AppConfig.getInstance().isAdsEnabled()) {
            extras.putString("max_ad_content_rating", "PG");
        }
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public void loadRewardedAd() {
        // Each call builds a new RewardedAd and discards the previous one along with its load
        // state.
        rewardedAd = new RewardedAd(context, context.getString(R.string.admod_ad_rewarded_video_unit_id));
        rewardedAd.loadAd(buildAdRequest(), loadCallback);
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean showRewardedAd() {
        // With no ad held, this starts a load and reports false.
        if (rewardedAd == null) {
            loadRewardedAd();
            return false;
        } else {
            // A true displayed_reward flag in the config blocks the show.
            boolean hasReward = AppConfig.getInstance().getBoolean("displayed_reward");
            if (AppConfig.getInstance().isRewardedAdEnabled() && !hasReward && rewardedAd.isLoaded()) {
                try {
                    // A screen context that is not an Activity raises ClassCastException, which is
                    // logged, and the method still returns true.
                    rewardedAd.show((Activity) screen.get(), showCallback);
                    // The shown ad is released and the next one loaded right away; its events
                    // still arrive through showCallback.
                    rewardedAd = null;
                    loadRewardedAd();
                } catch (ClassCastException e) {
                    AppHelper.logError(e, "Error cast to Activity");
                }
                return true;
            } else {
                // Any refusal by the checks above is logged as a LoadRewardFailed event with value
                // 1.
                Analytics.getInstance().logEvent("LoadRewardFailed", "", "", 1);
                return false;
            }
        }

    }


}
