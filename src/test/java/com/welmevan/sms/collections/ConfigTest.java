/*
 * Checks how the startup config is chosen and applied. It covers the order of sources read by
 * MainApplication's private loadCommonInfo, the per-country regional buckets, version and
 * country-list handling in applyCommonInfo, the 15-minute timers that switch to full data or
 * refresh the list, and the policy and FAQ screens. Most tests call awaitStart first, so the start
 * has finished before the test changes anything. Several tests rewrite static fields of
 * AppEndpoints or the stub remote config value, then call the loader directly through reflection.
 */
package com.welmevan.sms.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.model.CommonInfo;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static final String SERVER = AppEndpoints.SERVER;

    /**
     * Reads the stub config from a path relative to the working directory, so the tests must run
     * from the module root. Callers patch its text with String.replace to build variants.
     */
    public static String stubConfig() throws Exception {
        return Files.readString(Path.of("stubs/server/config/config.json"));
    }

    // The start's ConfigLoadTask has finished, onPostExecute included.
    public static void awaitStart() {
        AppStartTest.waitUntil(() -> AppConfig.getInstance().getString("collection_cache_data", "").contains("smsringtone"));
        // After the cache value appears, this second wait polls only on time. It idles the main
        // looper for another half second, so tasks the start has still posted run before the test
        // goes on.
        long end = System.currentTimeMillis() + 500;
        AppStartTest.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Invokes the private static loadCommonInfo(MainApplication, InputStream) with a null stream.
     * Each call reads the sources currently set in AppEndpoints and the remote config afresh, so
     * one test can call it repeatedly after changing those sources.
     */
    private static CommonInfo loadCommonInfo() throws Exception {
        Method load = MainApplication.class.getDeclaredMethod("loadCommonInfo", MainApplication.class, InputStream.class);
        load.setAccessible(true);
        return (CommonInfo) load.invoke(null, MainApplication.getInstance(), null);
    }

    @Test
    public void fullDataTimerSwitchesToTheFullDataServer() {
        awaitStart();
        assertFalse(AppConfig.getInstance().isFullData());
        // Advancing the looper clock by 15 minutes fires the full-data timer without waiting in
        // real time. The test then expects the full-data API path and a collection that only that
        // data set contains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(AppConfig.getInstance().isFullData());
        assertEquals(SERVER + "/api/full/", AppEndpoints.getInstance().getServer());
        assertTrue(CollectionRepository.getCollections().stream().anyMatch(c -> c.getName().equals("Full Pack")));
    }

    /**
     * Sets the remote config before the start runs and turns delayConfig on by replacing its empty
     * value in the stub text. The replace only matches the exact spacing used in the stub file.
     */
    public static class DelayedApp extends com.welmevan.sms.collections.testing.MainApplication {
        @Override
        protected void prepare() {
            try {
                FirebaseRemoteConfig.getInstance().set("smscl2020secv10_configs", stubConfig().replace("\"delayConfig\": \"\"", "\"delayConfig\": \"on\""));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(application = DelayedApp.class)
    public void delayedAppRefreshesTheListShownWhenTheTimerFires() {
        awaitStart();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Counts adapter items rather than child views, so the data is checked and not what
        // happens to be laid out.
        AppStartTest.waitUntil(() -> list.getAdapter().getItemCount() == 6);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The list is looked up again after the timer has fired. Seven items means the delayed
        // load added one entry to the six shown at first.
        RecyclerView refreshed = controller.get().findViewById(R.id.recycler_view);
        AppStartTest.waitUntil(() -> refreshed.getAdapter().getItemCount() == 7);
        controller.pause().stop().destroy();
    }

    @Test
    public void policyAndFaqShowTheirAssetsUnderTheirTitles() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each case holds the button id, the expected title and a phrase from the asset text.
        Object[][] cases = {{R.id.btn_policy, "Privacy Policy", "stored only on your device"}, {R.id.btn_faq, "FAQ", "How do I set a ringtone?"}};
        for (Object[] c : cases) {
            main.get().findViewById((Integer) c[0]).performClick();
            // Under Robolectric the click only records the started intent, so the test builds
            // PolicyActivity from that intent itself.
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
            assertEquals(c[1], ((TextView) policy.findViewById(R.id.name_title)).getText().toString());
            assertTrue(((TextView) policy.findViewById(R.id.text_info)).getText().toString().contains((String) c[2]));
            // In each case the back icon must finish the policy screen.
            policy.findViewById(R.id.layout_top_icon_back).performClick();
            assertTrue(policy.isFinishing());
        }
        main.pause().stop().destroy();
    }

    @Test
    public void configSourcesAreTakenInOrder() throws Exception {
        awaitStart();
        AppConfig.getInstance().setCountry("US");
        // A config URL that answers "firebase" is passed over for the regional bucket.
        AppEndpoints.configUrl = SERVER + "/config/firebase";
        // With the config URL passed over, the regional bucket answers 27_optional, although the
        // stub remote value carries 25_required.
        AppEndpoints.regionalConfigUrl = SERVER + "/configstorageasia/ap-southeast-1/config.json";
        assertEquals("27_optional", loadCommonInfo().getLatestVersion());
        // The remote config value comes first.
        FirebaseRemoteConfig.getInstance().set("smscl2020secv10_configs", stubConfig().replace("25_required", "40_required"));
        assertEquals("40_required", loadCommonInfo().getLatestVersion());
        // An escaped remote value is taken last, when no URL answers.
        FirebaseRemoteConfig.getInstance().set("smscl2020secv10_configs", stubConfig().replace("25_required", "41_required").replace("\"", "&quot;"));
        // With its quotes escaped, the remote value is no longer taken first, so the regional
        // bucket's 27_optional wins again.
        assertEquals("27_optional", loadCommonInfo().getLatestVersion());
        AppEndpoints.regionalConfigUrl = SERVER + "/missing";
        // Once the regional URL also fails, the escaped remote value is used, so the loader can
        // still read it with its quotes escaped.
        assertEquals("41_required", loadCommonInfo().getLatestVersion());
        // Nothing answers: the config is built from AppConfig.
        FirebaseRemoteConfig.getInstance().set("smscl2020secv10_configs", "");
        assertEquals("", loadCommonInfo().getLatestVersion());
    }

    @Test
    public void regionalConfigIsTakenFromTheCountrysBucket() throws Exception {
        awaitStart();
        AppEndpoints.configUrl = SERVER + "/missing";
        // Each case pairs a country with its expected version. The country is passed as the
        // assertion message, so a failure names the country that failed. BR expects the same
        // 25_required as the stub config.
        String[][] cases = {{"DE", "26_required"}, {"JP", "27_optional"}, {"BR", "25_required"}};
        for (String[] c : cases) {
            AppConfig.getInstance().setCountry(c[0]);
            assertEquals(c[0], c[1], loadCommonInfo().getLatestVersion());
        }
    }

    @Test
    public void latestVersionIsReadWithAndWithoutTheFlag() {
        awaitStart();
        assertEquals(25, AppHelper.latestVersionCode);
        assertTrue(AppHelper.updateRequired);
        MainApplication app = MainApplication.getInstance();
        // A version without a suffix counts as required: "30" gives code 30 with updateRequired
        // true. "31_optional" gives 31 with updateRequired false. The number before the underscore
        // becomes latestVersionCode.
        MainApplication.applyCommonInfo(app, MainApplication.parseCommonInfo("{\"commonInfo\":{\"latestVersion\":\"30\"}}"), null);
        assertEquals(30, AppHelper.latestVersionCode);
        assertTrue(AppHelper.updateRequired);
        MainApplication.applyCommonInfo(app, MainApplication.parseCommonInfo("{\"commonInfo\":{\"latestVersion\":\"31_optional\"}}"), null);
        assertEquals(31, AppHelper.latestVersionCode);
        assertFalse(AppHelper.updateRequired);
    }

    @Test
    public void countryListsTurnOnAdMobOnlyAndTheDelay() throws Exception {
        awaitStart();
        assertTrue(AppConfig.getInstance().isAppLovinEnabled());
        // The stored country is US at this point, and both lowercase lists contain "us". The ad
        // mode therefore becomes "only_admob", isAppLovinEnabled turns false, and the delay flag
        // is set.
        MainApplication.applyCommonInfo(MainApplication.getInstance(), MainApplication.parseCommonInfo(
                "{\"commonInfo\":{\"ifbCountries\":\"de,us\",\"delayCountries\":\"fr,us\"}}"), null);
        assertEquals("only_admob", AppConfig.getInstance().getAdNetworkMode());
        assertFalse(AppConfig.getInstance().isAppLovinEnabled());
        // The delay flag is a private static field of the nested ConfigLoadTask, so it is read
        // through reflection.
        java.lang.reflect.Field delayed = Class.forName(MainApplication.class.getName() + "$ConfigLoadTask").getDeclaredField("delayed");
        delayed.setAccessible(true);
        assertTrue((Boolean) delayed.get(null));
    }

    @Test
    public void countryFallsBackToTheLocaleWhenDetectionAnswersNoCode() {
        awaitStart();
        Locale locale = Locale.getDefault();
        // A config URL serves as the country detection URL because what it answers is not a
        // country code.
        String notACode = SERVER + "/config/firebase";
        AppEndpoints.countryDetectUrl = notACode;
        CommonInfo info = MainApplication.parseCommonInfo("{\"commonInfo\":{\"countryCodeURL\":\"" + notACode + "\"}}");
        try {
            // With detection failing and the stored country OT, the country is taken from the
            // default locale: GERMANY gives DE.
            Locale.setDefault(Locale.GERMANY);
            AppConfig.getInstance().setCountry("OT");
            MainApplication.applyCommonInfo(MainApplication.getInstance(), info, null);
            assertEquals("DE", AppEndpoints.country);
            // Under Locale.US the country stays OT, so the locale is not used in this case.
            Locale.setDefault(Locale.US);
            AppConfig.getInstance().setCountry("OT");
            MainApplication.applyCommonInfo(MainApplication.getInstance(), info, null);
            assertEquals("OT", AppEndpoints.country);
        } finally {
            // Restoring the default locale keeps it from leaking into later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }
}
