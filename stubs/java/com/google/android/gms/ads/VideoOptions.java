// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /**
         * The mute choice is dropped.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
