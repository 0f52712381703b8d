/*
 * Keeps at most one loaded app-open ad and shows it over the activity in front each time the
 * process returns to the foreground. The activity callbacks track which activity that is, and the
 * process lifecycle triggers the show. Each show, and each return with no ad ready, starts the
 * next load. Building through Builder registers both hooks and starts the first load at once.
 */
package com.welmevan.sms.collections.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.welmevan.sms.collections.MainApplication;
import com.welmevan.sms.collections.prefs.AppConfig;

/**
 * Shows an app-open ad when the app becomes active. ProcessLifecycleOwner reaches
 * onApplicationBecameActive through AppOpenAdManager_LifecycleAdapter. A screen that leaves for a
 * system screen turns it off once (showAppOpenAds, MainApplication.setShowAds).
 */
public class AppOpenAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final String adUnitId;
    /**
     * The next ad to show. It is null while a load is pending and right after an ad is taken for
     * showing.
     */
    private AppOpenAd appOpenAd;
    private Activity currentActivity;
    /**
     * Blocks a second show while an ad is still on screen.
     */
    private boolean showing;

    private AppOpenAdManager(Application application, String adUnitId) {
        this.application = application;
        this.adUnitId = adUnitId;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        fetchAd();
    }

    private void fetchAd() {
        // Only success is handled. A failed load leaves the field null, so the next activation
        // loads again.
        AppOpenAd.load(application, adUnitId, new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }
                });
    }

    void onApplicationBecameActive() {
        MainApplication app = MainApplication.getInstance();
        AppConfig config = AppConfig.getInstance();
        // Both flags default to showing. A false flag is reset right away, so the next return
        // shows an ad again.
        if (!app.getShowAds() || !config.getBoolean("showAppOpenAds", true)) {
            // Turned off for this return only.
            app.setShowAds(true);
            config.putBoolean("showAppOpenAds", true);
            return;
        }
        if (appOpenAd == null) {
            // Nothing is shown on this return when no ad is ready; the ad loading now is for the
            // next one.
            fetchAd();
        } else if (!showing && currentActivity != null) {
            AppOpenAd ad = appOpenAd;
            // The field is cleared before the show, since an app-open ad is shown only once.
            appOpenAd = null;
            showing = true;
            ad.show(currentActivity, new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    showing = false;
                    // The next ad starts loading only when this one is closed.
                    fetchAd();
                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Checked first because the next activity may already have started; only the departing
        // current activity is forgotten.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started and resumed all mark the activity in front, so a show has an activity
        // even right after launch.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static class Builder {
        private final Application application;
        private final String adUnitId;

        public Builder(Application application, String adUnitId) {
            this.application = application;
            this.adUnitId = adUnitId;
        }

        public AppOpenAdManager build() {
            return new AppOpenAdManager(application, adUnitId);
        }
    }
}
