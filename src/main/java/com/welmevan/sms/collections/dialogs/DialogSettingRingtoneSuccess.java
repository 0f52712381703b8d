/*
 * Success dialog whose text is picked from a key in the launching intent and whose two buttons are
 * relabelled. Answers go out under the shared CloseDetailActivity action.
 */
package com.welmevan.sms.collections.dialogs;

import android.os.Bundle;

import com.welmevan.sms.collections.R;

/**
 * Says the ringtone was set (extra "confirm_setting_success" names the kind); approving tries the
 * new sound.
 */
public class DialogSettingRingtoneSuccess extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The relabelling must follow super.onCreate, which is where yesButton and noButton are
        // looked up.
        yesButton.setText(R.string.try_it);
        noButton.setText(R.string.close);
    }

    @Override
    protected CharSequence getMessage() {
        String key = getIntent().getStringExtra("confirm_setting_success");
        // equals is called on the literals, so a missing (null) key is handled. Like any unknown
        // value, it falls through to the ringtone text.
        int message = "notification".equals(key) ? R.string.set_notification_success
                : "alarm".equals(key) ? R.string.set_alarm_success
                : "contact".equals(key) ? R.string.set_contact_success : R.string.set_ringtone_success;
        return getString(message);
    }

    @Override
    protected String getAction() {
        return "CloseDetailActivity";
    }
}
