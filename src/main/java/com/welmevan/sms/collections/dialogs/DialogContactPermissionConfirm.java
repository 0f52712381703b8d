/*
 * Yes/no dialog shown before the contacts permission request. It answers under the shared
 * CloseDetailActivity action, so receivers check SendFrom for this class's name.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * Explains why the contacts permission is asked before it is requested.
 */
public class DialogContactPermissionConfirm extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.contact_permission_confirm);
    }

    @Override
    protected String getAction() {
        return "CloseDetailActivity";
    }
}
