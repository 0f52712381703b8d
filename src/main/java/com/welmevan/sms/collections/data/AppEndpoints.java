/*
 * Holds the app's server addresses in static fields. They are first built from one base and later
 * replaced by the values of the downloaded config through applyConfig. The singleton adds the API
 * server and a UrlResolver that maps ringtone paths to full URLs on the current storage base.
 */
package com.welmevan.sms.collections.data;

import android.text.TextUtils;

import com.welmevan.sms.collections.model.CommonInfo;

/**
 * Where the app's data lives. Every address starts from one setting, the system property
 * "collections.server", whose default is the content server on this machine (stubs/serve.sh).
 */
public class AppEndpoints {
    public static final String SERVER = System.getProperty("collections.server", "http://localhost:8765");
    /**
     * These are built once, when the class loads; setting the property later changes none of them.
     */
    public static String countryDetectUrl = SERVER + "/detect/country";
    public static String configUrl = SERVER + "/config/config.json";
    public static String regionalConfigUrl = SERVER + "/configstorage/us-west-2/config.json";
    public static String defaultDataUrl = SERVER + "/configstorage/us-west-2/default_data.json";
    public static String defaultServer = SERVER + "/api/";
    /**
     * Empty until set elsewhere, and while it is empty no full URL is rewritten.
     */
    public static String originStoragePattern = "";
    public static String urlStorageFailed = "";
    public static String primaryBaseUrl = SERVER;
    public static String secondaryBaseUrl = SERVER;
    /**
     * Starts equal to the primary base and follows it when applyConfig changes it; setBaseUrl can
     * point it elsewhere.
     */
    public static String baseUrl = primaryBaseUrl;
    public static String language = "";
    public static String country = "";
    private static AppEndpoints instance;
    private String server = defaultServer;
    private final UrlResolver urlResolver = new UrlResolver();

    public static synchronized AppEndpoints getInstance() {
        if (instance == null) {
            instance = new AppEndpoints();
        }
        return instance;
    }

    /**
     * Takes the storage and API servers of the config; empty values keep the ones in force.
     */
    public static void applyConfig(CommonInfo commonInfo, String lang, String countryCode) {
        if (!TextUtils.isEmpty(commonInfo.getUrlStorage())) {
            primaryBaseUrl = commonInfo.getUrlStorage();
            baseUrl = primaryBaseUrl;
        }
        if (!TextUtils.isEmpty(commonInfo.getUrlStorageBackup())) {
            secondaryBaseUrl = commonInfo.getUrlStorageBackup();
        }
        // Language and country are set even when empty, unlike the addresses.
        language = lang;
        country = countryCode;
        getInstance().setServer(commonInfo.getServer());
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        // An empty or null value keeps the current server, so a config without one leaves the
        // default API path in force.
        if (!TextUtils.isEmpty(server)) {
            this.server = server;
        }
    }

    /**
     * Writes the shared static field, so every resolver sees the new base.
     */
    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public UrlResolver getUrlResolver() {
        return urlResolver;
    }

    /**
     * Turns a ringtone's path into a playable URL on the current storage base. A full URL on the
     * original storage host is moved to the current base.
     */
    public static class UrlResolver {
        public ResolvedUrl resolve(String path) {
            if (path == null) {
                path = "";
            }
            // This also matches https. Such paths stay full URLs, and only their storage part may
            // be swapped.
            if (path.startsWith("http")) {
                if (!TextUtils.isEmpty(originStoragePattern) && path.contains(originStoragePattern)) {
                    // Every occurrence of the pattern is replaced with baseUrl, and the rest of
                    // the path is left as it was.
                    path = path.replace(originStoragePattern, baseUrl);
                }
                return new ResolvedUrl(path);
            }
            // Joined with no separator added, so baseUrl or the path must supply the slash: a base
            // ending in a slash plus r.mp3 gives that base followed by r.mp3. A null path gives
            // baseUrl alone.
            return new ResolvedUrl(baseUrl + path);
        }
    }

    public static class ResolvedUrl {
        private final String url;

        ResolvedUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
