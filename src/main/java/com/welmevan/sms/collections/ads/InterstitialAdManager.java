/*
 * Shows full-screen interstitial ads from AdMob and AppLovin through one process-wide instance.
 * updateConfig reads the network settings and preloads ads, so it must run before requestShow:
 * until then appLovinEnabled is false and no AdMob ad exists. requestShow checks cooldown, the ads
 * setting and the network, then on the main thread pauses the ringtone, starts a show timeout and
 * tries the preferred network, falling back to the other. Display callbacks set displayed and
 * start a cooldown that blocks further shows. When no ad can be shown, an ad is closed or hidden,
 * or the timeout expires, onAdSkipped cancels the timeout and sends the close-detail broadcast.
 */
package com.welmevan.sms.collections.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.welmevan.sms.collections.MainApplication;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.RingtonePlayer;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;
import com.welmevan.sms.collections.util.NetworkUtils;

public class InterstitialAdManager {
    private Context context;
    private static InterstitialAdManager instance;
    private Handler mainHandler;

    private InterstitialAd adMobAd;
    private AppLovinAd appLovinAd;
    private AppLovinInterstitialAdDialog appLovinInterstitial;
    /**
     * Only updateConfig sets these. admobValidate stops a failed AdMob show from falling back to
     * AppLovin.
     */
    private boolean appLovinEnabled, admobValidate;
    /**
     * Set from each show attempt and by the networks' open or display callbacks; ShowTimeoutTimer
     * reads it on every tick.
     */
    private boolean displayed = false;
    private boolean inCooldown = false;
    private ShowTimeoutTimer showTimeout;
    /**
     * Together these give a 3000 ms show timeout checked every 500 ms.
     */
    private long timeoutMillis = 3000;
    private long tickMillis = 500;

    // Blocks further interstitials until it finishes.
    private class CooldownTimer extends CountDownTimer {
        public CooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Setting the flag in the constructor blocks shows as soon as the timer is created.
            inCooldown = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            inCooldown = false;
        }
    }

    // Treats the ad as skipped if none was displayed before it finishes.
    private class ShowTimeoutTimer extends CountDownTimer {

        public ShowTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Cancelling once an ad is showing keeps onFinish from reporting a skip.
            if (displayed) {
                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            onAdSkipped();
        }
    }

    private InterstitialAdManager(Context context) {
        this.context = context;
        // The static instance is assigned here, so an object made through create() becomes the one
        // getInstance returns.
        instance = this;
        try {
            // A failure to initialize either SDK is only logged, so construction goes on and the
            // other network can still be used.
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
            AppHelper.logError(e);
        }
        try {
            AppLovinSdk.initializeSdk(context);
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * Creates the ad on first use; otherwise starts a load only when no ad is loaded and none is
     * in progress. Any exception drops the ad, so the next refresh builds a new one.
     */
    private void refreshAdMobAd() {
        try {
            if (adMobAd == null) {
                createAdMobAd();
            } else if (!isAdMobAdLoaded()) {
                if (!adMobAd.isLoading()) {
                    adMobAd.loadAd(buildAdRequest());
                }
            }
        } catch (Exception e) {
            adMobAd = null;
        }
    }

    private void refreshAppLovinAd() {
        try {
            // Nothing is created or loaded while AppLovin is disabled, even when called from
            // createAppLovinAd.
            if (!appLovinEnabled) return;
            if (appLovinInterstitial == null) {
                createAppLovinAd();
            } else if (!isAppLovinAdReady()) {
                loadAppLovinAd();
            }
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    private void onAdSkipped() {
        // A skip is reported once: the show timeout has nothing left to report.
        if (showTimeout != null) showTimeout.cancel();
        try {
            // Exceptions from the broadcast are swallowed, so a skip never throws into ad
            // callbacks or timers.
            MainApplication.getInstance().sendCloseDetailBroadcast();
        } catch (Exception ignore) {

        }
    }

    /**
     * Tries AppLovin, then AdMob if one is loaded, and otherwise reports a skip. The recursion
     * with showAdMobFirst ends because a failed AdMob show sets adMobAd to null, making
     * isAdMobAdLoaded false on the way back.
     */
    private synchronized void showAppLovinFirst() {
        displayed = showAppLovinAd();
        if (!displayed) {
            if (isAdMobAdLoaded()) {
                showAdMobFirst();
            } else {
                onAdSkipped();
            }
        }
    }

    /**
     * In admob_validate mode a failed AdMob show has no fallback and no immediate skip; the
     * running show timeout reports the skip after timeoutMillis.
     */
    private synchronized void showAdMobFirst() {
        displayed = showAdMobAd();
        if (!displayed) {
            if (!admobValidate) {
                if (appLovinEnabled) {
                    showAppLovinFirst();
                } else {
                    onAdSkipped();
                }
            }
        }
    }

    private boolean showAdMobAd() {
        if (isAdMobAdLoaded()) {
            try {
                adMobAd.show();
                return true;
            } catch (Exception e) {
                // Dropping the ad makes the next refreshAdMobAd create a fresh one.
                adMobAd = null;
                return false;
            }
        }
        return false;
    }

    private boolean showAppLovinAd() {
        if (isAppLovinAdReady()) {
            try {
                appLovinInterstitial.show();
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }

    /**
     * Created lazily under a class lock; it returns null while MainApplication has no instance.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    if (MainApplication.getInstance() != null) {
                        instance = InterstitialAdManager.create(MainApplication.getInstance().getApplicationContext());
                    }
                }
            }
        }
        return instance;
    }

    private void createAppLovinAd() {
        appLovinInterstitial = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        appLovinInterstitial.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                // A confirmed display also starts the cooldown, which blocks the next requestShow
                // unless it is forced.
                displayed = true;
                startCooldown();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                // Clearing the received ad makes isAppLovinAdReady false until the next
                // adReceived.
                InterstitialAdManager.this.appLovinAd = null;
                loadAppLovinAd();
                onAdSkipped();
            }
        });
        // The dialog now exists, so this starts the first ad load when AppLovin is enabled.
        refreshAppLovinAd();
    }

    private void createAdMobAd() {
        try {
            // A unit id from the remote config takes priority; an empty or missing one falls back
            // to the bundled resource.
            String adUnitId = AppConfig.getInstance().getString("inter_unit_id");
            if(TextUtils.isEmpty(adUnitId)){
                adUnitId = context.getString(R.string.admod_ad_inter_unit_id);
            }
            adMobAd = new InterstitialAd(context);
            adMobAd.setAdUnitId(adUnitId);
            adMobAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing counts as the end of the show; a new ad is then requested so one is
                    // ready next time.
                    onAdSkipped();
                    refreshAdMobAd();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    displayed = true;
                    startCooldown();
                }
            });
            refreshAdMobAd();
        } catch (Exception e) {
            AppHelper.logError(e, "error: ");
        }
    }

    private boolean isAdMobAdLoaded() {
        return adMobAd != null && adMobAd.isLoaded();
    }

    private boolean isAppLovinAdReady() {
        // Both a received ad and a ready dialog are required; appLovinAd is only set through
        // loadAppLovinAd, which needs the dialog, so the dialog is non-null whenever appLovinAd
        // is.
        return appLovinAd != null && appLovinInterstitial.isAdReadyToDisplay();
    }

    private void loadAppLovinAd() {
        if (!appLovinInterstitial.isAdReadyToDisplay()) {
            AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    // The outer field is named explicitly because the callback parameter has the
                    // same name.
                    InterstitialAdManager.this.appLovinAd = appLovinAd;
                    AppHelper.logDebug("AppLovin adReceived");
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    appLovinAd = null;
                    AppHelper.logDebug("applovin failedToReceiveAd");
                }
            });
        }
    }

    /**
     * This bypasses getInstance's null check, and the constructor replaces the static instance.
     */
    public static InterstitialAdManager create(Context context) {
        return new InterstitialAdManager(context);
    }

    public synchronized boolean requestShow(boolean force) {
        if (force) {
            // A forced request clears the cooldown flag; a running CooldownTimer still clears it
            // again when it finishes.
            this.inCooldown = false;
        }
        // True only means a show attempt was queued. When the request is refused, the skip is
        // reported at once and false is returned.
        if (!this.inCooldown && AppConfig.getInstance().isAdsEnabled() && NetworkUtils.isNetworkAvailable(this.context)) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RingtonePlayer.getInstance().pause();
                        // Each attempt gets a new timeout, stored in the field so that onAdSkipped
                        // can cancel it.
                        showTimeout = new ShowTimeoutTimer(timeoutMillis, tickMillis);
                        showTimeout.start();
                        if (AppConfig.getInstance().isAdMobPriority()) {
                            showAdMobFirst();
                        } else if (appLovinEnabled) {
                            showAppLovinFirst();
                        }

                    } catch (Exception e) {
                        AppHelper.logError(e, "error: ");
                    }
                }
            });
            return true;
        } else {
            this.onAdSkipped();
            return false;
        }
    }

    public AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        if (!AppConfig.getInstance().isAdsEnabled()) {
            // When ads are disabled in the config, requests are limited to PG-rated content.
            extras.putString("max_ad_content_rating", "PG");
        }
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .addTestDevice("F9AC422CF712DFF2DE2DF62452030FC8")
                .addTestDevice("5CCAADBCF7EF41D51EB09E92BEA8B2FF")
                .addTestDevice("63866A26E07038B322146CEACC906BF6")
                .addTestDevice("D8CA60069688DED7D3B9326C887FA635")
                .addTestDevice("5FBB138E640045E61746D5E313F6C46C")
                .addTestDevice("E1FFDE9C2F271049BFA797912255B0C4")
                .build();
    }

    public void startCooldown() {
        // The value is in seconds, with 60 as the default. For example, 60 gives a 60000 ms
        // cooldown ticking every 6000 ms, and zero or a negative value means no cooldown.
        long timeToWaiting = AppConfig.getInstance().getLong("waitingShowNextInter", 60L);
        AppHelper.logDebug(">>>>>>>timeToWaiting: " + timeToWaiting);
        if (timeToWaiting > 0) {
            new CooldownTimer(timeToWaiting * 1000, timeToWaiting * 100).start();
        }
    }


    public Handler getMainHandler() {
        if (this.mainHandler == null) {
            // The handler posts to the main looper, so show attempts always run on the UI thread
            // whatever thread calls requestShow.
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        return this.mainHandler;
    }

    public void updateConfig() {
        String value = AppConfig.getInstance().getAdNetworkMode();
        appLovinEnabled = AppConfig.getInstance().isAppLovinEnabled();
        // The mode is matched ignoring case, so any capitalization of admob_validate enables it.
        admobValidate = "admob_validate".equalsIgnoreCase(value);
        refreshAdMobAd();
        if (appLovinEnabled) refreshAppLovinAd();
    }

    /**
     * Clearing the static instance makes the next getInstance build a fresh manager.
     */
    public void release() {
        adMobAd = null;
        mainHandler = null;
        context = null;
        instance = null;
    }

}
