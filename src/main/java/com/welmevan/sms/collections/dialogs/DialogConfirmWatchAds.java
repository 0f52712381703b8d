/*
 * Yes/no dialog about watching a rewarded ad; the answer is broadcast under the confirmWatchAds
 * action with isApproved.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * Offers a rewarded ad that unlocks the download.
 */
public class DialogConfirmWatchAds extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.confirm_watch_ads);
    }

    @Override
    protected String getAction() {
        return "confirmWatchAds";
    }
}
