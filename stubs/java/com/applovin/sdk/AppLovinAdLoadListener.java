// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
