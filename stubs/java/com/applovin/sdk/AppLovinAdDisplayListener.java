// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
