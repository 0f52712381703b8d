/*
 * Each constant bundles string resources for the progress, success and failure messages, the
 * RingtoneManager type to set, two keys and the MediaStore flag column; the getters only hand out
 * these fixed values. The three system sounds map onto their matching RingtoneManager types and
 * MediaStore flags.
 */
package com.welmevan.sms.collections.setting;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.welmevan.sms.collections.R;

/**
 * What the user does with a ringtone in the detail screen, with its texts, its RingtoneManager
 * type, its MediaStore column and the key it is reported under.
 */
public enum RingtoneType {
    RINGTONE(R.string.setting_ringtone, R.string.set_ringtone_success, R.string.set_ringtone_failed,
            RingtoneManager.TYPE_RINGTONE, "ringtone", "ringtone", MediaStore.Audio.Media.IS_RINGTONE),
    NOTIFICATION(R.string.setting_notification, R.string.set_notification_success, R.string.set_notification_failed,
            RingtoneManager.TYPE_NOTIFICATION, "notification", "notification", MediaStore.Audio.Media.IS_NOTIFICATION),
    ALARM(R.string.setting_alarm, R.string.set_alarm_success, R.string.set_alarm_failed,
            RingtoneManager.TYPE_ALARM, "alarm", "alarm", MediaStore.Audio.Media.IS_ALARM),
    /**
     * A contact's ringtone reuses the plain ringtone type and the IS_RINGTONE column; only its
     * texts and keys set it apart.
     */
    CONTACT_RINGTONE(R.string.setting_contact, R.string.set_contact_success, R.string.set_contact_failed,
            RingtoneManager.TYPE_RINGTONE, "contact", "contact", MediaStore.Audio.Media.IS_RINGTONE),
    /**
     * Download and favourite carry TYPE_ALL and the IS_MUSIC column. Download is the only constant
     * whose action key (down) differs from its dialog key.
     */
    DOWNLOAD(R.string.downloading, R.string.download_success, R.string.download_failed,
            RingtoneManager.TYPE_ALL, "download", "down", MediaStore.Audio.Media.IS_MUSIC),
    /**
     * Favourite uses favorite_added as both its progress and success text, and favorite_removed as
     * its failure text.
     */
    FAVORITE(R.string.favorite_added, R.string.favorite_added, R.string.favorite_removed,
            RingtoneManager.TYPE_ALL, "favorite", "favorite", MediaStore.Audio.Media.IS_MUSIC);

    private final int progressTextRes;
    private final int successTextRes;
    private final int failedTextRes;
    private final int ringtoneManagerType;
    private final String successDialogKey;
    private final String actionKey;
    private final String mediaColumn;

    RingtoneType(int progressTextRes, int successTextRes, int failedTextRes, int ringtoneManagerType,
                 String successDialogKey, String actionKey, String mediaColumn) {
        this.progressTextRes = progressTextRes;
        this.successTextRes = successTextRes;
        this.failedTextRes = failedTextRes;
        this.ringtoneManagerType = ringtoneManagerType;
        this.successDialogKey = successDialogKey;
        this.actionKey = actionKey;
        this.mediaColumn = mediaColumn;
    }

    public int getProgressTextRes() {
        return progressTextRes;
    }

    public int getSuccessTextRes() {
        return successTextRes;
    }

    public int getFailedTextRes() {
        return failedTextRes;
    }

    public int getRingtoneManagerType() {
        return ringtoneManagerType;
    }

    public String getSuccessDialogKey() {
        return successDialogKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    public String getMediaColumn() {
        return mediaColumn;
    }
}
