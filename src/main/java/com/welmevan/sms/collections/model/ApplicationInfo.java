/*
 * Holds five strings that identify this build, set through chained setters that each return this,
 * e.g. new ApplicationInfo().setAppConfigId(a).setAppVersion(b). Only the config id, the
 * preferences name and the notification channel name have getters.
 */
package com.welmevan.sms.collections.model;

/**
 * Fixed names of this build: config id, default data file, version, preferences and notification
 * channel.
 */
public class ApplicationInfo {
    /**
     * Every field stays null until its setter is called; none has a default.
     */
    private String appConfigId;
    private String wallDefaultDataFileName;
    private String appVersion;
    private String preferencesName;
    private String notifyChannelName;

    public ApplicationInfo setAppConfigId(String appConfigId) {
        this.appConfigId = appConfigId;
        return this;
    }

    public ApplicationInfo setWallDefaultDataFileName(String wallDefaultDataFileName) {
        this.wallDefaultDataFileName = wallDefaultDataFileName;
        return this;
    }

    public ApplicationInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public ApplicationInfo setPreferencesName(String preferencesName) {
        this.preferencesName = preferencesName;
        return this;
    }

    public ApplicationInfo setNotifyChannelName(String notifyChannelName) {
        this.notifyChannelName = notifyChannelName;
        return this;
    }

    public String getAppConfigId() {
        return appConfigId;
    }

    public String getNotifyChannelName() {
        return notifyChannelName;
    }

    public String getPreferencesName() {
        return preferencesName;
    }
}
