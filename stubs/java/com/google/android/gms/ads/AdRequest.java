// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        /**
         * Extras and test devices are dropped, so the built request carries nothing.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
