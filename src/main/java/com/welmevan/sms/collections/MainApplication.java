/*
 * Initializes the app at process start, then loads a shared CommonInfo configuration and default
 * ringtone data on a background task. onCreate sets up AppConfig, analytics, Firebase and ads,
 * then starts ConfigLoadTask. That task calls loadCommonInfo, which picks the first usable config
 * source, and applyCommonInfo, which resolves the country, writes flags into the AppConfig
 * singleton, publishes the result through AppHelper and AppEndpoints, and may download default
 * data. Both methods are static and synchronized on the class, so they never overlap. When the
 * task finishes, a timer may turn on the full-data flag fifteen minutes later.
 */
package com.welmevan.sms.collections;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.welmevan.sms.collections.ads.AppOpenAdManager;
import com.welmevan.sms.collections.ads.InterstitialAdManager;
import com.welmevan.sms.collections.analytics.Analytics;
import com.welmevan.sms.collections.analytics.AnalyticsInitializer;
import com.welmevan.sms.collections.cache.CacheManager;
import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.data.NetworkClient;
import com.welmevan.sms.collections.model.ApplicationInfo;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.CommonInfo;
import com.welmevan.sms.collections.model.JsonSetting;
import com.welmevan.sms.collections.model.Ring;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.model.Settings;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;
import com.welmevan.sms.collections.util.CommonInfoApplier;
import com.welmevan.sms.collections.util.StartupHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends MultiDexApplication {

    /**
     * Each entry has the form language_COUNTRY. getCountryFromLocale matches on the language
     * prefix, so the first entry whose language matches wins.
     */
    private static final List<String> supportedLocales = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW".split(","));
    /**
     * Overwritten in onCreate with the device's Android ID plus an SDK suffix, before the config
     * task is started with it.
     */
    public static String deviceId = "08A3885D9463AE365B56C859AF40041A";
    public static String appVersion = "1.0.0";
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MainApplication instance;
    private static boolean debugMode = false;
    private AppOpenAdManager appOpenAdManager;
    /**
     * Read by applyCommonInfo and the config task, and set only through setDelayed. It is separate
     * from ConfigLoadTask.delayed, which applyCommonInfo sets from the delay-country list.
     */
    private boolean delayed = false;
    private boolean fullDataEnabled = false;
    private boolean configReady = false;
    private boolean showAds = true;
    private boolean feedbackShown = false;
    private ApplicationInfo appInfo;

    /**
     * Returns the country part of the first supported entry that starts with the device language.
     * For example, language "de" matches "de_DE", the replace strips "de_", and "DE" is stored in
     * AppConfig and returned. When no entry matches, it returns "OT" and stores nothing.
     */
    public static String getCountryFromLocale() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        for (String supportedLocale : supportedLocales) {
            if (supportedLocale.startsWith(language)) {
                String country = supportedLocale.replace(language + "_", "");
                AppConfig.getInstance().setCountry(country);
                return country;
            }
        }
        return "OT";
    }

    /**
     * Always allows the locale fallback, unlike the direct calls in loadCommonInfo and
     * applyCommonInfo.
     */
    private static String resolveCountry(String urlDetect, String country) {
        return resolveCountryCode(urlDetect, country, true);
    }

    /**
     * A network lookup happens only when the country is "OT" (in any case) and the detection URL
     * is non-empty; any other input is returned unchanged. The request sends the device language
     * as lang. The reply is accepted only when, once trimmed, it is two characters long, and it is
     * then stored uppercased under setting_country. Otherwise the result is the locale-derived
     * country or the input itself. Any exception returns the input country.
     */
    private static String resolveCountryCode(String urlDetect, String country, boolean allowLocaleFallback) {
        String countryResult;
        if (!"OT".equalsIgnoreCase(country) || urlDetect.isEmpty()) {
            return country;
        }
        try {
            String url = urlDetect.concat("?lang=").concat(Locale.getDefault().getLanguage());
            String response = NetworkClient.fetchText(url);
            if (response != null && response.trim().toUpperCase().length() == 2) {
                countryResult = response.trim().toUpperCase();
                AppConfig.getInstance().put("setting_country", countryResult);
            } else {
                countryResult = allowLocaleFallback ? getCountryFromLocale() : country;
            }
        } catch (Exception e) {
            AppHelper.logError(e, "getCountryCode()");
            return country;
        }
        return countryResult;
    }

    /**
     * Returns an empty string when the response is null, blank, or the fetch throws, so callers
     * only need to test isEmpty.
     */
    private static String fetchConfigString(String url) {
        try {
            String response = NetworkClient.fetchText(url);
            return (response == null || response.trim().isEmpty()) ? "" : response;
        } catch (Exception e) {
            AppHelper.logError(e, "MainApplication");
            return "";
        }
    }

    public static MainApplication getInstance() {
        return instance;
    }

    // Points the config storage URL at the EU or Asia bucket for countries in those regions.
    private static String buildRegionUrl(String countryCode, String baseUrl) {
        String path;
        String region;
        // The lowercased code is searched for inside each comma-separated list. For example, "FR"
        // becomes "fr", which is found in the first list, so "/configstorage/" becomes
        // "/configstorageeu/" and "us-west-2" becomes "eu-west-2". A code in neither list returns
        // baseUrl unchanged.
        if (",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,".contains(countryCode.toLowerCase())) {
            path = "/configstorageeu/";
            region = "eu-west-2";
        } else if (",af,am,az,bh,bd,bt,bn,kh,cx,cc,io,ge,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tj,th,tr,tm,ae,vn,tw,jp,kr,hk,cn,".contains(countryCode.toLowerCase())) {
            path = "/configstorageasia/";
            region = "ap-southeast-1";
        } else {
            return baseUrl;
        }
        return baseUrl.replace("/configstorage/", path).replace("us-west-2", region);
    }

    /**
     * Loads the config with no input stream and applies it, returning whatever applyCommonInfo
     * returns.
     */
    private static boolean runInitialSetup(MainApplication app) {
        return applyCommonInfo(app, loadCommonInfo(app, null), null);
    }

    /**
     * Stores the repository's collections in their toString form under collection_cache_data. An
     * empty list leaves the previous cache in place, and exceptions are only logged.
     */
    public static void saveCollectionCache() {
        try {
            List<Collection> collections = CollectionRepository.getCollections();
            if (!collections.isEmpty()) {
                AppConfig.getInstance().put("collection_cache_data", collections.toString());
            }
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * Sources are tried in a fixed order: the remote config value, the config URL, the regional
     * URL, then the remote config again with "&quot;" unescaped. If all fail, an event is logged
     * and a default CommonInfo is built from AppConfig. This is synchronized on the class, so it
     * never overlaps applyCommonInfo.
     */
    private static synchronized CommonInfo loadCommonInfo(MainApplication app, InputStream inputStream) {
        // When a stream is passed, one line is read and discarded and the stream is closed here,
        // so callers must not reuse it.
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppHelper.logError(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    AppHelper.logError(e2, "Exception");
                }
            }
        }
        AppConfig config = AppConfig.getInstance();
        try {
            // Resolved without the locale fallback, so the country stays "OT" if detection fails.
            // It is used only to choose the regional URL below.
            String country = resolveCountryCode(AppEndpoints.countryDetectUrl, config.getCountry(), false);
            String configJson = FirebaseRemoteConfig.getInstance().getString(AppHelper.getRemoteConfigKey(app.getApplicationContext(), "configs"));
            // The first remote config value is used only when it mentions commonInfo and contains
            // no escaped quotes. Escaped values are left for the last attempt.
            if (isValidConfig(configJson) && !configJson.contains("&quot;")) {
                return parseCommonInfo(configJson);
            }
            configJson = fetchConfigString(AppEndpoints.configUrl);
            // A config URL body that contains "firebase" is skipped, and the regional source is
            // tried next.
            if (!configJson.isEmpty() && !configJson.contains("firebase")) {
                return parseCommonInfo(configJson);
            }
            configJson = fetchConfigString(buildRegionUrl(country, AppEndpoints.regionalConfigUrl));
            if (!configJson.isEmpty()) {
                return parseCommonInfo(configJson);
            }
            configJson = FirebaseRemoteConfig.getInstance().getString(AppHelper.getRemoteConfigKey(app.getApplicationContext(), "configs"));
            if (configJson.contains("&quot;")) {
                // When full data is already enabled, an escaped value is ignored and control falls
                // through to the default CommonInfo.
                if (!config.isFullData()) {
                    return parseCommonInfo(configJson.replace("&quot;", "\""));
                }
            } else if (!configJson.isEmpty()) {
                return parseCommonInfo(configJson);
            }
        } catch (Exception e) {
            AppHelper.logError(e, "MainApplication");
        }
        // Reached both when every source is empty or rejected and when any step throws.
        Analytics.getInstance().logEvent("RequestAllConfigFailed", 1);
        return CommonInfo.newCommonInfo(config);
    }

    /**
     * Applies a loaded CommonInfo. It resolves the country, updates the full-data and ad-style
     * flags in AppConfig, publishes the CommonInfo and latest-version details through AppHelper,
     * configures AppEndpoints, and may refresh the default ringtone cache. It is synchronized on
     * the class together with loadCommonInfo. It returns false on every path; the local result
     * only records whether the default data had an entry for the country.
     */
    public static synchronized boolean applyCommonInfo(MainApplication app, CommonInfo commonInfo, InputStream inputStream) {

        if (debugMode) {
            FileOutputStream fileOutputStream = null;
            try {
                File file = new File("fileName");
                fileOutputStream = new FileOutputStream(file);
            } catch (Exception e) {
                AppHelper.logError(e, "checkBuild Error: " + e.getMessage());
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    AppHelper.logError(e, "checkBuild Close Error: " + e.getMessage());
                }
            }
        }
        if (debugMode) {
            OutputStreamWriter out = new OutputStreamWriter(System.out);
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppHelper.logError(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    AppHelper.logError(e2, "Exception");
                }
            }
        }

        boolean result = false;
        String defaultDataJson = "";
        AppConfig config = AppConfig.getInstance();
        String cachedCountry = resolveCountryCode(AppEndpoints.countryDetectUrl, config.getCountry(), false);
        // The stored country is tried with the detection URL first. If it is still "OT", the
        // CommonInfo's own country URL is tried with the locale fallback, so the final value may
        // come from the device language.
        String country = "OT".equalsIgnoreCase(cachedCountry) ? resolveCountry(commonInfo.getCountryCodeURL(), "OT") : cachedCountry;

        String delayCountries = commonInfo.getDelayCountries();
        // A case-insensitive substring test on the raw list. For example, delayCountries "VN,TH"
        // with country "th" sets the task-wide delayed flag, which later stops onPostExecute from
        // starting the full-data timer.
        if (!delayCountries.isEmpty() && delayCountries.toLowerCase().contains(country.toLowerCase())) {
            ConfigLoadTask.delayed = true;
        }
        // Full data is switched on immediately only when no delay applies, it is not already on,
        // and the server is marked active.
        if (!ConfigLoadTask.delayed && !config.isFullData()) {
            if (commonInfo.isActiveServer()) {
                config.put("getfulldata", true);
            }
        }

        // Uses the same substring test; a match forces the ad style to only_admob.
        if (commonInfo.getIfbCountries().toLowerCase().contains(country.toLowerCase())) {
            config.put("STYLE_ADS", "only_admob");
        }
        config.commit();
        commonInfo.setServer(config.getServer());
        AppHelper.commonInfo = commonInfo;
        if (!TextUtils.isEmpty(commonInfo.getLatestVersion())) {
            try {
                // The latest version has the form code_flag. For example, "42_required" sets
                // latestVersionCode to 42 and updateRequired to true. With no underscore, such as
                // "42", the code is set and the flag lookup then throws; the catch logs it and
                // updateRequired keeps its previous value.
                String[] versionParts = commonInfo.getLatestVersion().split("_");
                if (versionParts.length > 0) {
                    AppHelper.latestVersionCode = Integer.parseInt(versionParts[0]);
                    AppHelper.updateRequired = versionParts[1].contains("required");
                }
            } catch (Exception e) {
                AppHelper.logError(e);
            }
        }
        AppEndpoints.applyConfig(commonInfo, Locale.getDefault().getLanguage(), country);


        // The default timestamp applies when no update has been stored yet. Default data is
        // refetched only when CommonInfo's lastUpdate is newer than this or is zero.
        long lastUpdate = config.getLong("setting_last_update", 1457836462781L);
        String lastPageId = config.getString("defaultPageId", "0");
        // Default data is needed when the DEFAULT_ONLINE_CACHE_DATA set is missing or empty. The
        // instance delayed flag also triggers a refresh when the set exists.
        boolean needDefaultData = AppConfig.get(app.getApplicationContext()).getStringSet("DEFAULT_ONLINE_CACHE_DATA") == null
                || AppConfig.get(app.getApplicationContext()).getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty();
        if (needDefaultData || app.delayed) {
            if (commonInfo.getLastUpdate() > lastUpdate || commonInfo.getLastUpdate() == 0) {
                try {
                    if (!AppHelper.isNullOrEmpty(commonInfo.getUrlDefaultInfo())) {
                        // The extra query and the device query are appended only when the extra
                        // query is non-empty. The same variable then receives the fetched
                        // response.
                        String info = AppHelper.getExtraQuery();
                        defaultDataJson = TextUtils.isEmpty(info) ? "" : info
                                .concat(AppHelper.getDeviceQuery(app));

                        defaultDataJson = NetworkClient.fetchData(commonInfo.getUrlDefaultInfo().concat("?country=")
                                .concat(country).concat("&page=").concat(lastPageId)
                                .concat("&config=true")
                                .concat(defaultDataJson)
                                .concat("&appid=").concat(AppHelper.appId));


                    }
                    // The fallbacks run only when the first fetch returned nothing and the cache
                    // set is actually empty, so a refresh forced by the delayed flag does not try
                    // them.
                    if (AppHelper.isNullOrEmpty(defaultDataJson)) {
                        if (needDefaultData) {
                            String urlInfo;
                            // With S3 default support, the regional default-data URL is fetched
                            // directly and remote config is skipped.
                            if (commonInfo.isSupportS3Default()) {
                                urlInfo = buildRegionUrl(country, AppEndpoints.defaultDataUrl);
                                defaultDataJson = NetworkClient.fetchData(urlInfo);
                            } else {
                                // The remote config value is read only when its last fetch
                                // succeeded. In every other case, or if the value is empty, the
                                // regional URL is fetched.
                                if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                                    defaultDataJson = FirebaseRemoteConfig.getInstance().getString(AppHelper.getRemoteConfigKey(app.getApplicationContext(), "default_data"));
                                }
                                if (AppHelper.isNullOrEmpty(defaultDataJson)) {
                                    Analytics.getInstance().logEvent("FirebaseDefaultDataFailed", 1);
                                    urlInfo = buildRegionUrl(country, AppEndpoints.defaultDataUrl);
                                    defaultDataJson = NetworkClient.fetchData(urlInfo);
                                }
                            }
                        }
                    }
                    if (!AppHelper.isNullOrEmpty(defaultDataJson)) {
                        // Used as the fallback settings when the JSON has neither a country entry
                        // nor an "ot" entry.
                        Settings defaultSettings = new Settings(country);

                        JsonSetting jsonSetting = new Gson().fromJson(defaultDataJson, JsonSetting.getType());
                        Settings settings = defaultSettings;

                        // Each server entry is scanned. An entry matching the country becomes
                        // settings and sets result; an "ot" entry becomes defaultSettings.
                        // lastPageId takes the page of whichever of these comes last, so an "ot"
                        // entry after the country entry overrides the country's page id.
                        for (Settings setting : jsonSetting.getServerInfo()) {
                            if (setting.getCountry().equalsIgnoreCase(country)) {
                                lastPageId = setting.getPageId();
                                settings = setting;
                                result = true;
                            }
                            if (setting.getCountry().equalsIgnoreCase("ot")) {
                                lastPageId = setting.getPageId();
                                defaultSettings = setting;
                            }
                        }
                        List<Ring> chosenRings = (result ? settings : defaultSettings).getRingtones();
                        // The country's ringtones are used when present and non-empty; otherwise
                        // the "ot" or fallback ringtones are used.
                        List<Ring> rings = chosenRings.isEmpty() ? defaultSettings.getRingtones() : chosenRings;
                        Set<String> ringtoneSet = new HashSet<>();

                        // Indexes start at 1000 and rise by one per ring, so three rings get 1000,
                        // 1001 and 1002. The new set replaces the stored cache. The page id and
                        // lastUpdate are then saved, so the data is not refetched until CommonInfo
                        // reports a newer update.
                        int i = 1000;
                        for (Ring ring : rings) {
                            ringtoneSet.add(Ringtone.newRingtone(ring.getId(), ring.getName(), ring.getPath())
                                    .setIndex(i++).toString());
                        }
                        AppConfig.get(app.getApplicationContext()).putStringSet("DEFAULT_ONLINE_CACHE_DATA", ringtoneSet);
                        config.put("defaultPageId", lastPageId);
                        config.put("setting_last_update", commonInfo.getLastUpdate());
                    }
                } catch (Exception e) {
                    AppHelper.logError(e, "MainApplication", "Get info error ");
                }
            }
        }
        return false;
    }

    /**
     * Parses the JSON as a JsonSetting and takes its CommonInfo. A missing CommonInfo, or any
     * parsing exception, falls back to CommonInfo.newCommonInfo built from AppConfig.
     */
    public static CommonInfo parseCommonInfo(String json) {
        return parseCommonInfoFromStream(json, null);
    }

    private static CommonInfo parseCommonInfoFromStream(String json, InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppHelper.logError(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    AppHelper.logError(e2, "Exception");
                }
            }
        }
        try {
            CommonInfo commonInfo = ((JsonSetting) new Gson().fromJson(json, JsonSetting.getType())).getCommonInfo();
            if (commonInfo == null) {
                return CommonInfo.newCommonInfo(AppConfig.getInstance());
            }

            // The side effects below run only for a successfully parsed CommonInfo. Non-empty
            // fields override the static endpoint values. endpointMnt is stored and passed to
            // CacheManager, and isSupportMnt sets a system property and disables the cache.
            CommonInfoApplier.apply(commonInfo);

            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                AppEndpoints.originStoragePattern = commonInfo.getOriginStoragePattern();
            }
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                AppEndpoints.urlStorageFailed = commonInfo.getUrlStorageFailed();
            }
            if (!TextUtils.isEmpty(commonInfo.getDelayConfig())) {
                AppHelper.applyDelayConfig();
            }

            if (!TextUtils.isEmpty(commonInfo.getEndpointMnt())) {
                AppConfig.getInstance().put("endpoint_key", commonInfo.getEndpointMnt());
                CacheManager.getInstance().setEndpoint(commonInfo.getEndpointMnt());
            }

            if (commonInfo.isSupportMnt()) {
                System.setProperty("isSupportMnt", "true");
                CacheManager.getInstance().setEnabled(false);
            }

            return commonInfo;
        } catch (Exception e) {
            AppHelper.logError(e, "MainApplication");
            return CommonInfo.newCommonInfo(AppConfig.getInstance());
        }
    }

    /**
     * A quick check before parsing: the text must be non-empty and contain "commonInfo".
     */
    private static boolean isValidConfig(String configJson) {
        return !configJson.isEmpty() && configJson.contains("commonInfo");
    }

    public AppOpenAdManager getAppOpenAdManager() {
        return appOpenAdManager;
    }

    /**
     * Built on first call and cached in appInfo afterwards.
     */
    public ApplicationInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new ApplicationInfo()
                    .setAppConfigId("smscl2020secv10")
                    .setWallDefaultDataFileName("smscl2020secv10")
                    .setAppVersion("_1.0.0")
                    .setPreferencesName("smscl2020secv10_pref")
                    .setNotifyChannelName("smscl2020secv10_notify_channel");
        }
        return appInfo;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public void setFeedbackShown(boolean feedbackShown) {
        this.feedbackShown = feedbackShown;
    }

    public boolean getShowAds() {
        return showAds;
    }

    public boolean getConfigReady() {
        return configReady;
    }

    public boolean getFullDataEnabled() {
        return fullDataEnabled;
    }



    /**
     * The instance, deviceId, AppConfig, analytics and Firebase are all set up before the config
     * task starts, because the task uses them on a pool thread. The task receives deviceId as a
     * parameter, but doInBackground does not read it.
     */
    @SuppressLint("HardwareIds")
    @Override
    public void onCreate() {
        int sdkVersion = Build.VERSION.SDK_INT;
        super.onCreate();
        instance = this;
        MainApplication.deviceId = android.provider.Settings.Secure.getString(getContentResolver(), "android_id") + "_sdk"
                + sdkVersion + "_tg28";
        AppConfig.init(getApplicationContext());
        Analytics.init(getApplicationContext());
        AnalyticsInitializer.init();
        AppHelper.setup(null);
        FirebaseApp.initializeApp(getApplicationContext());
        InterstitialAdManager.create(getApplicationContext());

        try {
            new ConfigLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainApplication.deviceId);
        } catch (Exception e) {
            AppHelper.logError(e, this.getClass().getName());
        }

        // First-open handling runs only on API 26 and above, and only when FirstOpenTime is unset
        // or not positive.
        if (sdkVersion >= Build.VERSION_CODES.O && AppConfig.getInstance().getLong("FirstOpenTime", 0L) <= 0)
            AppHelper.handleFirstOpen(getApplicationContext());
        StartupHelper.init(getApplicationContext());

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // initialize AppOpenAdManager
        appOpenAdManager = new AppOpenAdManager.Builder(this, getString(R.string.admod_ad_app_open_ads_id)).build();
    }

    /**
     * The broadcast carries the sending class's simple name in SendFrom.
     */
    public void sendCloseDetailBroadcast() {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", getClass().getSimpleName());
        getApplicationContext().sendBroadcast(intent);
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public void setConfigReady(boolean configReady) {
        this.configReady = configReady;
    }

    public void setFullDataEnabled(boolean fullDataEnabled) {
        this.fullDataEnabled = fullDataEnabled;
    }

    /**
     * Runs the config setup off the main thread and schedules the full-data timer afterwards. It
     * holds the application weakly and stops if the application is gone. The static delayed flag
     * is shared across all instances and is written by applyCommonInfo.
     */
    private static class ConfigLoadTask extends AsyncTask<String, Integer, Boolean> {
        private static boolean delayed;
        private WeakReference<MainApplication> appRef;

        private ConfigLoadTask(MainApplication app) {
            this.appRef = new WeakReference<>(app);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final MainApplication app = appRef.get();
            if (app == null || app.getApplicationContext() == null)
                return false;

            // When the application's delayed flag is set, every repository source is reloaded
            // after setup and the service is refreshed. The collection cache is saved either way.
            boolean result = MainApplication.runInitialSetup(app);
            if (app.delayed) {
                CollectionRepository.loadDefaultData();
                CollectionRepository.loadOnlineData();
                CollectionRepository.loadCachedData();
                CollectionRepository.loadFeaturedData();
                AppHelper.reloadData();
                com.welmevan.sms.collections.service.ServiceController.getInstance().refresh();
            }
            saveCollectionCache();

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final MainApplication app = appRef.get();
            if (app == null || app.getApplicationContext() == null)
                return;
            final AppConfig config = AppConfig.getInstance();
            // When no delay country matched and full data is still off, a 15-minute timer (900000
            // ms, with unused 5-minute ticks) turns full data on, updates the endpoint server, and
            // clears the cached data. It also broadcasts UpdateListView if the application is
            // delayed.
            if (!delayed) {
                if (!config.isFullData()) {
                    new CountDownTimer(15 * 60 * 1000L, 5 * 60 * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            config.put("getfulldata", true);
                            AppEndpoints.getInstance().setServer(config.getServer());
                            AppHelper.cachedData = null;
                            if (app.delayed) {
                                Intent intent = new Intent("UpdateListView");
                                app.sendBroadcast(intent);
                            }
                        }
                    }.start();
                }
            }
        }
    }
}
