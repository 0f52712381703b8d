// Stand-in for the Google Mobile Ads SDK class of this name: loads succeed at once, no network, no UI.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    /**
     * Every reward has this fixed type and amount.
     */
    public String getType() {
        return "reward";
    }

    public int getAmount() {
        return 1;
    }
}
