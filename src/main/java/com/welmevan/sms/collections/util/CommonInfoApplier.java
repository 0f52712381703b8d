/*
 * Copies every field of a parsed CommonInfo into AppConfig under the keys that AppConfig's getters
 * and the ad code read, then commits once so the whole set is on disk. AppConfig must be
 * initialised first.
 */
package com.welmevan.sms.collections.util;

import android.text.TextUtils;

import com.welmevan.sms.collections.model.CommonInfo;
import com.welmevan.sms.collections.prefs.AppConfig;

/**
 * Stores a parsed config's switches and values in AppConfig, under the keys the code reads them
 * from.
 */
public class CommonInfoApplier {

    public static void apply(CommonInfo commonInfo) {
        AppConfig config = AppConfig.getInstance();
        // An empty or null server leaves the stored value in place, so getServer keeps the last
        // known server.
        if (!TextUtils.isEmpty(commonInfo.getServer())) {
            config.put("server", commonInfo.getServer());
        }
        if (!TextUtils.isEmpty(commonInfo.getServerFull())) {
            config.put("serverFull", commonInfo.getServerFull());
        }
        // The remaining values are written every time, replacing the previous config's values.
        config.put("enableAds", commonInfo.isEnableAds());
        config.put("admobPriority", commonInfo.isAdmobPriority());
        config.put("STYLE_ADS", commonInfo.getStyleAds());
        config.put("enableRewardAds", commonInfo.isEnableRewardAds());
        config.put("requireReward", commonInfo.isRequireReward());
        config.put("enableBackAds", commonInfo.isEnableBackAds());
        config.put("enableCrashReport", commonInfo.isEnableCrashReport());
        config.put("startOnWorkerThread", commonInfo.isStartOnWorkerThread());
        config.put("limitListen", commonInfo.isLimitListen());
        config.put("filterCollection", commonInfo.isFilterCollection());
        config.put("ad_count", commonInfo.getAdCount());
        config.put("max_listen", commonInfo.getMaxListen());
        config.put("waitingShowNextInter", commonInfo.getWaitingShowNextInter());
        config.put("inter_unit_id", commonInfo.getInterUnitId());
        // Each put has already applied its change; commit then writes the shared editor
        // synchronously.
        config.commit();
    }
}
