// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    // Not in the real SDK: a test's own call may set these to see shows.
    public static int shows;
    private final AppLovinSdk sdk;
    private AppLovinAdDisplayListener listener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.listener = listener;
    }

    public boolean isAdReadyToDisplay() {
        return sdk.getAdService().hasAd();
    }

    /**
     * adDisplayed and adHidden fire back to back; the SDK calls adHidden only when the ad closes.
     */
    public void show() {
        AppLovinAd ad = sdk.getAdService().takeAd();
        if (ad != null && listener != null) {
            shows++;
            listener.adDisplayed(ad);
            listener.adHidden(ad);
        }
    }
}
