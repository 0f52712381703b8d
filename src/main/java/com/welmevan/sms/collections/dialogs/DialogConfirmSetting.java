/*
 * Yes/no dialog shown before a setting is applied; the answer goes out under the
 * confirmSettingRingtone action with isApproved.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * Asks before the ringtone is set; the detail screen goes on when approved.
 */
public class DialogConfirmSetting extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.confirm_setting);
    }

    @Override
    protected String getAction() {
        return "confirmSettingRingtone";
    }
}
