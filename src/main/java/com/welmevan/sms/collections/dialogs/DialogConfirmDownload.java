/*
 * Yes/no dialog shown before a download; its answer is broadcast under the confirm_download
 * action, which the listening screen filters on.
 */
package com.welmevan.sms.collections.dialogs;

import com.welmevan.sms.collections.R;

/**
 * Asks before the ringtone is downloaded.
 */
public class DialogConfirmDownload extends BaseDialogActivity {

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.confirm_download);
    }

    @Override
    protected String getAction() {
        return "confirm_download";
    }
}
