// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Has no width or height, unlike the real BANNER size.
     */
    public static final AdSize BANNER = new AdSize();
}
