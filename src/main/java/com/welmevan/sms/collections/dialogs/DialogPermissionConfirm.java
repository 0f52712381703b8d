/*
 * Yes/no dialog pointing to the app's settings. It answers under the shared CloseDetailActivity
 * action and is told apart from the others by SendFrom.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * A permission was denied for good: offers the app's settings, where it can be granted.
 */
public class DialogPermissionConfirm extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.permission_confirm);
    }

    @Override
    protected String getAction() {
        return "CloseDetailActivity";
    }
}
