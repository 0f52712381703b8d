/*
 * Gson fills this from the commonInfo object of a JsonSetting. The class has an implicit
 * no-argument constructor, so any field missing from the JSON keeps its initializer. Strings
 * default to empty and most switches to off, while ads, AdMob priority, rewarded ads, back ads and
 * crash reports default to on. newCommonInfo builds a fallback from AppEndpoints and the stored
 * AppConfig, and setServer is the only mutator.
 */
package com.welmevan.sms.collections.model;

import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.prefs.AppConfig;

/**
 * The commonInfo part of the app's config: where the data lives, which countries are delayed or
 * AdMob-only, the latest version, and the switches that CommonInfoApplier stores in AppConfig.
 */
public class CommonInfo {
    /**
     * Empty strings let callers compare or test length without a null check, unless the JSON sends
     * an explicit null.
     */
    private String countryCodeURL = "";
    private String delayCountries = "";
    private boolean activeServer;
    private String ifbCountries = "";
    private String latestVersion = "";
    private long lastUpdate;
    private String urlDefaultInfo = "";
    private boolean supportS3Default;
    private String originStoragePattern = "";
    private String urlStorageFailed = "";
    private String delayConfig = "";
    private String endpointMnt = "";
    private boolean supportMnt;
    private String server = "";
    private String serverFull = "";
    private String urlStorage = "";
    private String urlStorageBackup = "";
    /**
     * These defaults of true mean that an answer omitting the switches leaves ads and crash
     * reports enabled.
     */
    private boolean enableAds = true;
    private boolean admobPriority = true;
    private String styleAds = "";
    private boolean enableRewardAds = true;
    private boolean requireReward;
    private boolean enableBackAds = true;
    private boolean enableCrashReport = true;
    private boolean startOnWorkerThread;
    private boolean limitListen;
    private boolean filterCollection;
    /**
     * Fallbacks used when the JSON omits them: 7 for both counts, and 60 for waitingShowNextInter.
     */
    private int adCount = 7;
    private int maxListen = 7;
    private long waitingShowNextInter = 60;
    private String interUnitId = "";

    /**
     * The config used when no source answers: the endpoints and server kept so far, and a
     * lastUpdate of 0, which lets the default data be fetched.
     */
    public static CommonInfo newCommonInfo(AppConfig config) {
        CommonInfo commonInfo = new CommonInfo();
        // Only countryCodeURL and server are filled here; every other field keeps its initializer,
        // so for example enableAds is true and adCount is 7.
        commonInfo.countryCodeURL = AppEndpoints.countryDetectUrl;
        commonInfo.server = config.getServer();
        return commonInfo;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public String getDelayConfig() {
        return delayConfig;
    }

    public String getEndpointMnt() {
        return endpointMnt;
    }

    public boolean isSupportMnt() {
        return supportMnt;
    }

    public String getServer() {
        return server;
    }

    /**
     * The only setter, so the server can be replaced after the config is parsed.
     */
    public void setServer(String server) {
        this.server = server;
    }

    public String getServerFull() {
        return serverFull;
    }

    public String getUrlStorage() {
        return urlStorage;
    }

    public String getUrlStorageBackup() {
        return urlStorageBackup;
    }

    public boolean isEnableAds() {
        return enableAds;
    }

    public boolean isAdmobPriority() {
        return admobPriority;
    }

    public String getStyleAds() {
        return styleAds;
    }

    public boolean isEnableRewardAds() {
        return enableRewardAds;
    }

    public boolean isRequireReward() {
        return requireReward;
    }

    public boolean isEnableBackAds() {
        return enableBackAds;
    }

    public boolean isEnableCrashReport() {
        return enableCrashReport;
    }

    public boolean isStartOnWorkerThread() {
        return startOnWorkerThread;
    }

    public boolean isLimitListen() {
        return limitListen;
    }

    public boolean isFilterCollection() {
        return filterCollection;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public long getWaitingShowNextInter() {
        return waitingShowNextInter;
    }

    public String getInterUnitId() {
        return interUnitId;
    }
}
