/*
 * Gathers static helpers around the app's AppConfig store: logging that also reports to
 * Crashlytics when enabled, counters kept as ints in preferences, favourites saved as one JSON
 * list, downloads read from a string set of JSON entries, and the creation and removal of ringtone
 * audio files. Most methods call AppConfig.getInstance, so AppConfig must be initialised before
 * them. The download caches are shared static state: getLocalRingtones fills them under the class
 * lock, and reloadData clears them to force a fresh read.
 */
package com.welmevan.sms.collections.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welmevan.sms.collections.MainApplication;
import com.welmevan.sms.collections.analytics.Analytics;
import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.events.ConfirmListener;
import com.welmevan.sms.collections.model.App;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.CommonInfo;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.setting.RingtoneType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers and the app-wide caches: logging, counters, favourites, downloads and the
 * ringtone files.
 */
public class AppHelper {
    private static final String TAG = "SmsCollections";
    // Screens with a larger diagonal, in inches, get the large detail layout.
    public static double largeScreenInches = 4.5;
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
    public static String appId = "com.welmevan.sms.collections";
    public static CommonInfo commonInfo;
    public static int latestVersionCode;
    public static boolean updateRequired;
    // The current server's collections; null until read, and cleared to read them again.
    public static List<Collection> cachedData;
    // The downloaded ringtones, and those of them whose file is still there.
    public static List<Ringtone> cachedDownloads;
    public static List<Ringtone> cachedLocalRingtones;

    /**
     * Sets the time and date formats for a locale; null keeps the device's.
     */
    public static void setup(Locale locale) {
        Locale l = locale == null ? Locale.getDefault() : locale;
        timeFormat = new SimpleDateFormat("HH:mm", l);
        dateFormat = new SimpleDateFormat("EEE, d MMM", l);
    }

    public static void logError(Throwable e, String... messages) {
        // With no messages the joined text is empty, and the throwable is still logged.
        Log.e(TAG, String.join(" ", messages), e);
    }

    /**
     * Logged, and reported to Crashlytics when crash reports are on.
     */
    public static void logException(Throwable e, String... messages) {
        logError(e, messages);
        AppConfig config = AppConfig.getInstance();
        // Before AppConfig is initialised, the exception is only logged.
        if (config != null && config.isCrashReportEnabled()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logDebug(String... messages) {
        Log.d(TAG, String.join(" ", messages));
    }

    public static boolean isNullOrEmpty(String value) {
        // Text made only of whitespace counts as empty.
        return value == null || value.trim().isEmpty();
    }

    public static String getRemoteConfigKey(Context context, String name) {
        // For example, a config id of abc and the name ads give abc_ads.
        return MainApplication.getInstance().getAppInfo().getAppConfigId() + "_" + name;
    }

    public static String readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            // The stream is read to its end, decoded as UTF-8, and closed even when reading fails.
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Only the bytes read in each pass are written, so a short last read adds no stale buffer
        // data.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean isContextValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity that is finishing or destroyed counts as invalid; any other non-null
            // context counts as valid.
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    public static void handleFirstOpen(Context context) {
        AppConfig.getInstance().put("FirstOpenTime", System.currentTimeMillis());
        Analytics.getInstance().logEvent("first_open", 1);
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static String getExtraQuery() {
        return "&version=" + MainApplication.appVersion + "&lang=" + Locale.getDefault().getLanguage();
    }

    public static String getDeviceQuery(Context context) {
        return "&device=" + MainApplication.deviceId + "&sdk=" + Build.VERSION.SDK_INT;
    }

    // Detail screen opens, counted for the question schedule.
    public static int getOpenCount() {
        return AppConfig.getInstance().getInt("open_count", 0);
    }

    public static void onDetailCreated() {
        // Each call stores the previous count plus one, so the first detail opening stores 1.
        AppConfig.getInstance().put("open_count", getOpenCount() + 1);
    }

    public static void onQuestionScheduled() {
        Analytics.getInstance().logEvent("ScheduleQuestion", getOpenCount());
    }

    /**
     * The detail screen has been seen, so the list's listen limit starts counting again.
     */
    public static void onDetailResumed() {
        // Resetting play_count to 0 here, while trackPlay adds one per play, makes getPlayCount
        // count the plays since the last resume of the detail screen.
        AppConfig.getInstance().put("play_count", 0);
    }

    public static void trackPlay() {
        AppConfig.getInstance().put("play_count", getPlayCount() + 1);
    }

    public static int getPlayCount() {
        return AppConfig.getInstance().getInt("play_count", 0);
    }

    public static void countSetRingtone() {
        AppConfig.getInstance().put("set_ringtone_count", AppConfig.getInstance().getInt("set_ringtone_count", 0) + 1);
    }

    /**
     * The config's delay setting marks the application delayed.
     */
    public static void applyDelayConfig() {
        MainApplication.getInstance().setDelayed(true);
    }

    // Favourites, newest first, kept as a JSON list.
    public static List<Ringtone> loadFavorites(Context context) {
        String json = AppConfig.get(context).getString("favorite_ringtones", "");
        // An empty stored string skips parsing, and a null parse result also becomes a new empty
        // list, so callers never get null.
        List<Ringtone> favorites = json.isEmpty() ? null
                : new Gson().<List<Ringtone>>fromJson(json, new TypeToken<List<Ringtone>>() {
        }.getType());
        return favorites == null ? new ArrayList<>() : favorites;
    }

    public static void saveFavorites(Context context, List<Ringtone> favorites) {
        AppConfig.get(context).put("favorite_ringtones", new Gson().toJson(favorites));
    }

    public static boolean isFavorite(Context context, Ringtone ringtone) {
        // Membership uses Ringtone's equality, so a ringtone counts as a favourite when an equal
        // one is stored.
        return loadFavorites(context).contains(ringtone);
    }

    /**
     * Adds the ringtone to the front of the favourites, or removes it; true when it was added.
     */
    public static boolean toggleFavorite(Context context, Ringtone ringtone) {
        List<Ringtone> favorites = loadFavorites(context);
        // remove returns true only when an equal ringtone was present, so added means it was
        // absent. Example: with [A, B], toggling B saves [A] and returns false; toggling C then
        // saves [C, A] and returns true.
        boolean added = !favorites.remove(ringtone);
        if (added) {
            // What favorite(true) returns is stored at index 0, so the newest favourite comes
            // first.
            favorites.add(0, ringtone.favorite(true));
        }
        saveFavorites(context, favorites);
        return added;
    }

    /**
     * The ringtones stored under a key, each as its JSON, in index order.
     */
    public static List<Ringtone> readRingtones(String key) {
        List<Ringtone> ringtones = new ArrayList<>();
        Gson gson = new Gson();
        // getStringSet hands back an unordered copy, so the sort by index restores the stored
        // order; an absent key gives an empty list.
        for (String json : AppConfig.getInstance().getStringSet(key)) {
            ringtones.add(gson.fromJson(json, Ringtone.class));
        }
        ringtones.sort(Comparator.comparingInt(Ringtone::getIndex));
        return ringtones;
    }

    /**
     * The downloaded ringtones whose file is still on the device, newest first.
     */
    public static synchronized List<Ringtone> getLocalRingtones() {
        if (cachedDownloads == null) {
            List<Ringtone> downloads = readRingtones("cached_data_down");
            // Reversing the index order puts the highest index first, which gives the newest-first
            // order the method promises.
            Collections.reverse(downloads);
            cachedDownloads = downloads;
            // A new download list makes the old local list stale, so it is dropped and rebuilt
            // below.
            cachedLocalRingtones = null;
        }
        if (cachedLocalRingtones == null) {
            List<Ringtone> local = new ArrayList<>();
            for (Ringtone ringtone : cachedDownloads) {
                // Entries with no path, with a missing file, or equal to one already kept are left
                // out.
                if (!isNullOrEmpty(ringtone.getFile()) && new File(ringtone.getFile()).exists() && !local.contains(ringtone)) {
                    local.add(ringtone);
                }
            }
            cachedLocalRingtones = local;
        }
        // A copy is returned so callers can change it without touching the cache.
        return new ArrayList<>(cachedLocalRingtones);
    }

    public static void reloadData() {
        // Clearing cachedDownloads makes getLocalRingtones re-read the stored downloads and
        // rebuild the local list at once.
        cachedDownloads = null;
        getLocalRingtones();
    }

    /**
     * Leaves out this app and the apps already installed.
     */
    public static List<App> filterApps(List<App> apps) {
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        List<App> result = new ArrayList<>();
        for (App app : apps) {
            if (appId.equals(app.getPackageName())) {
                continue;
            }
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and only those apps are kept.
                pm.getPackageInfo(app.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Removes a downloaded ringtone's file and its MediaStore row; the listener hears of a
     * removal.
     */
    public static void deleteRingtoneFile(Context context, String path, ConfirmListener listener) {
        try {
            if (isNullOrEmpty(path)) {
                return;
            }
            File file = new File(path);
            // The MediaStore row matching the path is removed first. The listener is told only
            // when the file itself is deleted, and any exception is logged without calling it.
            context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            if (file.delete() && listener != null) {
                listener.onDone();
            }
        } catch (Exception e) {
            logError(e, "deleteRingtoneFile");
        }
    }

    /**
     * The ringtone's audio as a file in the folder of the setting's kind: a local ringtone's own
     * file, else the audio fetched from the storage server. Null when it can't be written.
     */
    public static File createRingtoneFile(Context context, Ringtone ringtone, RingtoneType type) {
        // A local ringtone whose file exists is returned as it is, without being copied into the
        // folder.
        if (!ringtone.isOnline() && !isNullOrEmpty(ringtone.getFile()) && new File(ringtone.getFile()).exists()) {
            return new File(ringtone.getFile());
        }
        // Alarms and notifications get their own standard folders; every other type, including
        // download and favourite, uses the ringtones folder.
        File folder = context.getExternalFilesDir(type == RingtoneType.ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneType.NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // getExternalFilesDir is null when shared storage is not available, and a folder that
        // can't be created also gives null.
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            return null;
        }
        String url = AppEndpoints.getInstance().getUrlResolver().resolve(ringtone.getUrl()).getUrl();
        // The extension is taken from the last dot and cut at any query; e.g. a URL ending in
        // tone.mp3?v=2 gives .mp3.
        String extension = url.contains(".") ? url.substring(url.lastIndexOf('.')).split("\\?")[0] : "";
        // Each run of characters other than letters, digits, underscore, dot and hyphen becomes
        // one underscore; e.g. the name My Tone with id 42 and .mp3 gives My_Tone_42.mp3.
        File file = new File(folder, ringtone.getName().replaceAll("[^\\w.-]+", "_") + "_" + ringtone.getId() + extension);
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return file;
        } catch (Exception e) {
            logError(e, "createRingtoneFile", url);
            // A failed download leaves no partial file behind; the try-with-resources has already
            // closed both streams by this point.
            file.delete();
            return null;
        }
    }
}
