// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.sdk;

public class AppLovinAdService {
    // Not in the real SDK: a test's own call may set these to make loads go unfilled.
    public static boolean fill = true;
    private AppLovinAd loadedAd;

    /**
     * The listener is called before this method returns; the SDK loads asynchronously and calls
     * back later.
     */
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        if (!fill) {
            if (listener != null) listener.failedToReceiveAd(204);
            return;
        }
        loadedAd = new AppLovinAd();
        if (listener != null) listener.adReceived(loadedAd);
    }

    // Not in the real SDK: lets the interstitial dialog stand-in see and take the delivered ad.
    public boolean hasAd() {
        return loadedAd != null;
    }

    public AppLovinAd takeAd() {
        AppLovinAd ad = loadedAd;
        loadedAd = null;
        return ad;
    }
}
