// Stand-in for the AppLovin SDK class of this name: loads succeed at once, no network, no UI.
package com.applovin.sdk;

public class AppLovinAd {
}
