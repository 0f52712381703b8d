// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
