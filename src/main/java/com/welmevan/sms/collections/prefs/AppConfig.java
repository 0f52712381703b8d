/*
 * Wraps one private SharedPreferences file as a process-wide singleton. init or get builds it, the
 * typed put methods write through one shared editor, and the getters read straight from the
 * preferences with fixed defaults. Each put applies the change in memory at once and writes it to
 * disk asynchronously, while commit writes synchronously. The named switches below turn stored
 * keys into app settings; several default to true, so those features stay on until a config turns
 * them off.
 */
package com.welmevan.sms.collections.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmevan.sms.collections.MainApplication;
import com.welmevan.sms.collections.data.AppEndpoints;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in the SharedPreferences named by the application info. The switches
 * are read from the keys that CommonInfoApplier writes from the config.
 */
public class AppConfig {
    /**
     * Null until init or get runs; callers of getInstance, such as AppHelper, assume init has
     * already happened.
     */
    private static AppConfig instance;
    private final SharedPreferences preferences;
    /**
     * Created lazily by edit and then reused for every write, so all puts share one editor.
     */
    private SharedPreferences.Editor editor;

    private AppConfig(Context context) {
        // Uses the app info's file name once MainApplication exists and the package name before
        // that; the two names open separate stores.
        String name = MainApplication.getInstance() != null
                ? MainApplication.getInstance().getAppInfo().getPreferencesName() : context.getPackageName();
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Each call builds a new instance, replacing the one that getInstance returns.
        instance = new AppConfig(context.getApplicationContext());
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static AppConfig get(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public void put(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void put(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void put(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putStringSet(String key, Set<String> values) {
        edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    /**
     * Writes the shared editor's pending state synchronously and returns once it reaches disk; the
     * boolean result is not passed on.
     */
    public void commit() {
        edit().commit();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    /**
     * A copy that the caller may change; empty, never null, when the key is absent.
     */
    public Set<String> getStringSet(String key) {
        return new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
    }

    public String getCountry() {
        return getString("setting_country", "OT");
    }

    public void setCountry(String country) {
        put("setting_country", country);
    }

    public boolean isFullData() {
        return getBoolean("getfulldata");
    }

    /**
     * The full-data server once getfulldata is on, the default server before.
     */
    public String getServer() {
        // Example: with no stored server the default endpoint is used, and with getfulldata on but
        // serverFull unset, that same server is returned.
        String server = getString("server", AppEndpoints.defaultServer);
        return isFullData() ? getString("serverFull", server) : server;
    }

    public void increaseDownloadCount() {
        // Reads the counter, starting from 0, and stores it plus one, so the first call stores 1.
        put("download_count", getInt("download_count", 0) + 1);
    }

    public boolean isAdsEnabled() {
        return getBoolean("enableAds", true);
    }

    public boolean isAdMobPriority() {
        return getBoolean("admobPriority", true);
    }

    public String getAdNetworkMode() {
        return getString("STYLE_ADS", "");
    }

    public boolean isAppLovinEnabled() {
        // Any mode except only_admob, compared ignoring case, enables it, so the empty default
        // does too.
        return !"only_admob".equalsIgnoreCase(getAdNetworkMode());
    }

    public boolean isRewardedAdEnabled() {
        return getBoolean("enableRewardAds", true);
    }

    public boolean isRewardRequired() {
        return getBoolean("requireReward", false);
    }

    public boolean isBackAdEnabled() {
        return getBoolean("enableBackAds", true);
    }

    public boolean isCrashReportEnabled() {
        return getBoolean("enableCrashReport", true);
    }

    public boolean isStartOnWorkerThread() {
        return getBoolean("startOnWorkerThread", false);
    }

    public boolean isListenLimited() {
        return getBoolean("limitListen", false);
    }

    public boolean isFilterEnabled() {
        return getBoolean("filterCollection", false);
    }
}
