// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    // Not in the real SDK: a test's own call may set these to see shows or make loads go unfilled.
    public static boolean fill = true;
    public static int shows;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Answers before returning: onAdLoaded when fill is set, otherwise a failure with code 3; the
     * real ad answers later.
     */
    public void loadAd(AdRequest request) {
        loaded = fill;
        if (listener != null && fill) listener.onAdLoaded();
        if (listener != null && !fill) listener.onAdFailedToLoad(3);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Opened and closed both fire at once, with no screen shown.
     */
    public void show() {
        loaded = false;
        shows++;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
