/*
 * Loads and hands out the app's collections, default ringtones and apps, filling each store lazily
 * on first request. Server data comes through Retrofit calls run by execute, which returns null on
 * failure. A failed load therefore leaves the old value in place, and the next request tries
 * again. Every method is static synchronized, so loads run one at a time under the class lock.
 */
package com.welmevan.sms.collections.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welmevan.sms.collections.model.App;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.network.ApiClient;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The app's data: the collections of the current server (kept in AppHelper.cachedData), the
 * collections cached at the last start for when the server can't be reached, the default
 * ringtones and the apps.
 */
public class CollectionRepository {
    private static List<Collection> defaultCollections = new ArrayList<>();
    private static List<Ringtone> defaultRingtones = new ArrayList<>();
    private static List<App> apps;

    /**
     * Every collection of the current server, fetched on first use; a copy the caller may change.
     */
    public static synchronized List<Collection> getCollections() {
        // Call.execute blocks the calling thread, so a first call that has to load must come from
        // a background thread.
        if (AppHelper.cachedData == null) {
            loadOnlineData();
        }
        // A failed load leaves the cache null, which gives an empty list now and another load on
        // the next call.
        return AppHelper.cachedData == null ? new ArrayList<>() : new ArrayList<>(AppHelper.cachedData);
    }

    /**
     * The server's collections, or those cached at the last start when the server can't be
     * reached.
     */
    public static synchronized List<Collection> getDefaultCollections() {
        List<Collection> collections = getCollections();
        // An empty list from the server is treated like an unreachable server and also falls back
        // to the cache.
        if (collections.isEmpty()) {
            loadCachedData();
            collections = new ArrayList<>(defaultCollections);
        }
        return collections;
    }

    public static synchronized List<Ringtone> getDefaultRingtones() {
        // A failed read leaves the list empty, so each call reads the store again until it has
        // ringtones.
        if (defaultRingtones.isEmpty()) {
            loadDefaultData();
        }
        return new ArrayList<>(defaultRingtones);
    }

    public static synchronized List<App> getApps() {
        if (apps == null) {
            loadFeaturedData();
        }
        // Unlike the other getters, this returns the stored list itself, and null when no load has
        // succeeded yet.
        return apps;
    }

    /**
     * The default ringtones stored at start, in their index order.
     */
    public static synchronized void loadDefaultData() {
        defaultRingtones = AppHelper.readRingtones("DEFAULT_ONLINE_CACHE_DATA");
    }

    public static synchronized void loadOnlineData() {
        List<Collection> collections = execute(ApiClient.getInstance().getService()
                .getCollections(AppEndpoints.country, AppEndpoints.language), true);
        if (collections != null) {
            AppHelper.cachedData = collections;
        }
    }

    public static synchronized void loadCachedData() {
        // An empty string means nothing was cached, and defaultCollections keeps its previous
        // value.
        String json = AppConfig.getInstance().getString("collection_cache_data", "");
        if (!json.isEmpty()) {
            List<Collection> collections = new Gson().fromJson(json, new TypeToken<List<Collection>>() {
            }.getType());
            // Gson gives null for JSON null, and that is stored as an empty list.
            defaultCollections = collections == null ? new ArrayList<>() : collections;
        }
    }

    public static synchronized void loadFeaturedData() {
        List<App> loaded = execute(ApiClient.getInstance().getService().getApps(AppEndpoints.country), true);
        if (loaded != null) {
            apps = loaded;
        }
    }

    /**
     * Runs the call and returns its body, or null when it fails; with retry a failed call is made
     * once more.
     */
    public static <T> T execute(Call<T> call, boolean retry) {
        try {
            Response<T> response = call.execute();
            // A response that is not successful counts as a failure, just like an exception.
            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
            AppHelper.logError(e, "CollectionRepository");
        }
        // A Retrofit Call can run only once, so the retry needs a clone. Passing false stops after
        // the second try, so there are never more than two attempts.
        return retry ? execute(call.clone(), false) : null;
    }
}
