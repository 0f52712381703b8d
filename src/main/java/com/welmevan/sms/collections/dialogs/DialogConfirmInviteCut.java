/*
 * Yes/no dialog whose text depends on a boolean extra of the launching intent. It answers under
 * the shared CloseDetailActivity action, so SendFrom identifies it.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * Invites to the ringtone cutter: to open it when installed (extra "confirm_invite_cutringtone"),
 * else to install it.
 */
public class DialogConfirmInviteCut extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        // A missing extra reads as false and shows the install text.
        return getString(getIntent().getBooleanExtra("confirm_invite_cutringtone", false)
                ? R.string.invite_cut_open : R.string.invite_cut_install);
    }

    @Override
    protected String getAction() {
        return "CloseDetailActivity";
    }
}
