// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private final VideoController videoController = new VideoController();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        // Every ad gives these fixed texts and a 4.5 rating, and getIcon gives null.
        return "Ad headline";
    }

    public String getCallToAction() {
        return "Install";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return 4.5;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
    }
}
