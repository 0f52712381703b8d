/*
 * Orders the startup: clears the app's process-wide state, runs prepare, attaches the
 * lifecycle-process provider and only then runs the app's own onCreate. A test subclass's prepare
 * therefore sets up what the app should see after the reset, and the reset cannot wipe it.
 * setStatic writes private static fields by reflection. Any reflection failure becomes an
 * AssertionError, so a renamed or missing field fails the test at start instead of leaving stale
 * state.
 */
package com.welmevan.sms.collections.testing;

import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAdService;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welmevan.sms.collections.DetailActivity;
import com.welmevan.sms.collections.RingtonePlayer;
import com.welmevan.sms.collections.ads.RewardedAdManager;
import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.observers.CollectionObservers;
import com.welmevan.sms.collections.observers.RingtoneObservers;
import com.welmevan.sms.collections.setting.RingtoneType;
import com.welmevan.sms.collections.util.AppHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MainApplication as a device starts it, under the same simple name, which the app sends as a
 * broadcast's SendFrom. Robolectric creates no manifest provider, so
 * lifecycle-process's provider is attached here before the application's onCreate. Robolectric
 * keeps static fields from test to test, so the app's process-wide state starts afresh here, as in
 * a new process.
 */
public class MainApplication extends com.welmevan.sms.collections.MainApplication {
    @Override
    public void onCreate() {
        // The reset must come before prepare, or it would undo what prepare sets.
        resetProcessState();
        prepare();
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".lifecycle-process";
        // attachInfo runs the provider's onCreate. This has to happen before super.onCreate so
        // that ProcessLifecycleOwner is already wired up when the app uses it.
        new ProcessLifecycleOwnerInitializer().attachInfo(this, info);
        super.onCreate();
    }

    // What a test gives the app before it starts.
    protected void prepare() {
    }

    /**
     * The field is set with a null receiver, so it must be static. A value of the wrong type
     * throws IllegalArgumentException, which is not wrapped in an AssertionError.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void resetProcessState() {
        // A new process starts with no activity started, as the lifecycle owner counts them.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        try {
            for (String name : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent", "mRegistry"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
                field.setAccessible(true);
                // Each counter becomes 0, each Sent flag becomes true, and mRegistry gets a new
                // LifecycleRegistry for the same owner.
                field.set(owner, name.endsWith("Counter") ? (Object) 0 : name.endsWith("Sent") ? (Object) true : new LifecycleRegistry(owner));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Nulling the caches makes the app reload data, downloads and local ringtones from
        // storage.
        AppHelper.cachedData = null;
        AppHelper.cachedDownloads = null;
        AppHelper.cachedLocalRingtones = null;
        // The repository starts with empty default lists and no apps loaded.
        setStatic(CollectionRepository.class, "defaultCollections", new ArrayList<>());
        setStatic(CollectionRepository.class, "defaultRingtones", new ArrayList<>());
        setStatic(CollectionRepository.class, "apps", null);
        // Every endpoint is pointed back at AppEndpoints.SERVER, in case a test redirected it.
        AppEndpoints.configUrl = AppEndpoints.SERVER + "/config/config.json";
        AppEndpoints.countryDetectUrl = AppEndpoints.SERVER + "/detect/country";
        AppEndpoints.regionalConfigUrl = AppEndpoints.SERVER + "/configstorage/us-west-2/config.json";
        AppEndpoints.baseUrl = AppEndpoints.primaryBaseUrl = AppEndpoints.secondaryBaseUrl = AppEndpoints.SERVER;
        // Nulling the singletons makes each one be rebuilt on its next use.
        setStatic(AppEndpoints.class, "instance", null);
        setStatic(RewardedAdManager.class, "instance", null);
        setStatic(RingtonePlayer.class, "sInstance", null);
        try {
            // ConfigLoadTask is a nested class, so its binary name is the outer name plus
            // "$ConfigLoadTask".
            setStatic(Class.forName(com.welmevan.sms.collections.MainApplication.class.getName() + "$ConfigLoadTask"), "delayed", false);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        DetailActivity.ringtoneList = new ArrayList<>();
        DetailActivity.currentPosition = DetailActivity.previousPosition = 0;
        setStatic(DetailActivity.class, "requestedIds", new CopyOnWriteArrayList<Integer>());
        setStatic(DetailActivity.class, "contactUri", null);
        setStatic(DetailActivity.class, "pendingSetting", null);
        setStatic(DetailActivity.class, "currentSetting", RingtoneType.RINGTONE);
        RingtoneObservers.getObservers().clear();
        InterstitialAd.fill = RewardedAd.fill = AppLovinAdService.fill = true;
        InterstitialAd.shows = RewardedAd.shows = AppOpenAd.shows = AppLovinInterstitialAdDialog.shows = 0;
        CollectionObservers.getObservers().clear();
        try {
            Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
            values.setAccessible(true);
            ((Map<?, ?>) values.get(FirebaseRemoteConfig.getInstance())).clear();
            Field status = FirebaseRemoteConfig.class.getDeclaredField("lastFetchStatus");
            status.setAccessible(true);
            status.set(FirebaseRemoteConfig.getInstance(), 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
