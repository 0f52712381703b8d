// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        // Always false here, and the callbacks below are dropped.
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
