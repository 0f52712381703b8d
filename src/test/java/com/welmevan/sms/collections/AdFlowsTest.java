/*
 * Exercises the ad flows in Robolectric through the real detail, main and policy activities; the
 * ad classes expose static counters and fill switches that the tests set and read. Each test waits
 * for app start through ConfigTest, makes every media player report mediaMs of audio, and moves
 * time forward by idling the main looper rather than sleeping. Assertions compare the counters
 * with absolute numbers, so each test takes them as starting from zero.
 */
package com.welmevan.sms.collections;

import static com.welmevan.sms.collections.AppStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAdService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.welmevan.sms.collections.ads.InterstitialAdManager;
import com.welmevan.sms.collections.ads.RewardedAdManager;
import com.welmevan.sms.collections.dialogs.DialogConfirmWatchAds;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.prefs.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdFlowsTest {
    /**
     * Duration in ms that every shadow media player reports; a test may raise it before opening
     * the screen.
     */
    private long mediaMs = 10000;

    @Before
    public void setUp() {
        // The lambda reads mediaMs when a player asks, so a later change reaches the players
        // created after it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) mediaMs, 0));
        ConfigTest.awaitStart();
    }

    private ActivityController<DetailActivity> openDetail(List<Ringtone> list, int position) {
        // The list is handed over through a static field, and the extras carry the ringtone's text
        // form and its position; setup runs the activity through to resumed.
        DetailActivity.ringtoneList = list;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("KeyRingtone", list.get(position).toString()).putExtra("KeyPositionRingtone", position);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    private static long skips() {
        // A CloseDetailActivity broadcast sent from MainApplication is how a skipped interstitial
        // shows up here.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "CloseDetailActivity".equals(i.getAction()) && "MainApplication".equals(i.getStringExtra("SendFrom"))).count();
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock, running every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void backShowsAnInterstitialThenTheCooldownHoldsTheNext() {
        DetailActivity detail = openDetail(DetailScreenTest.ringtones("1001"), 0).get();
        detail.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, InterstitialAd.shows);
        // The first back press shows an interstitial and still closes the screen.
        assertTrue(detail.isFinishing());

        DetailActivity next = openDetail(DetailScreenTest.ringtones("1002"), 0).get();
        next.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A second back press inside the cooldown shows nothing, but the screen still closes.
        assertEquals(1, InterstitialAd.shows);
        assertTrue(next.isFinishing());
        // A request passing true shows at once despite the cooldown.
        assertTrue(InterstitialAdManager.getInstance().requestShow(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, InterstitialAd.shows);
        // The cooldown is waitingShowNextInter seconds.
        idle(61);
        // Idling 61 s takes the clock past the cooldown, so even a request passing false shows.
        InterstitialAdManager.getInstance().requestShow(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, InterstitialAd.shows);
    }

    @Test
    public void eachNetworkFallsBackToTheOtherButNotInValidateMode() {
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        // With AdMob returning no ad, the AppLovin dialog shows instead.
        InterstitialAd.fill = false;
        manager.updateConfig();
        manager.requestShow(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppLovinInterstitialAdDialog.shows);

        InterstitialAd.fill = true;
        AppLovinAdService.fill = false;
        AppConfig.getInstance().put("admobPriority", false);
        // A new manager is made after changing the priority so it starts from the new settings;
        // with AppLovin first and returning no ad, AdMob shows.
        manager = InterstitialAdManager.create(RuntimeEnvironment.getApplication());
        manager.updateConfig();
        manager.requestShow(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, InterstitialAd.shows);

        // admob_validate: an AdMob ad that can't show waits for the 3 s timeout to report the skip.
        InterstitialAd.fill = false;
        AppLovinAdService.fill = true;
        AppConfig.getInstance().put("admobPriority", true);
        AppConfig.getInstance().put("STYLE_ADS", "admob_validate");
        manager = InterstitialAdManager.create(RuntimeEnvironment.getApplication());
        manager.updateConfig();
        long skipped = skips();
        manager.requestShow(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppLovinInterstitialAdDialog.shows);
        // Right after the request, no skip has been reported yet.
        assertEquals(skipped, skips());
        idle(3);
        // Exactly one skip appears once the 3 s have passed.
        assertEquals(skipped + 1, skips());
    }

    @Test
    public void remoteInterstitialUnitWinsOverTheBundledOne() throws Exception {
        InterstitialAdManager manager = InterstitialAdManager.create(RuntimeEnvironment.getApplication());
        manager.updateConfig();
        // Without a remote value, the unit id comes from the bundled string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.admod_ad_inter_unit_id), adMobAd(manager).getAdUnitId());
        // inter_unit_id is the key CommonInfoApplier writes from the config; only a manager
        // created afterwards uses it.
        AppConfig.getInstance().put("inter_unit_id", "ca-app-pub-remote/1");
        manager = InterstitialAdManager.create(RuntimeEnvironment.getApplication());
        manager.updateConfig();
        assertEquals("ca-app-pub-remote/1", adMobAd(manager).getAdUnitId());
    }

    private static InterstitialAd adMobAd(InterstitialAdManager manager) throws Exception {
        // Reads the private adMobAd field by reflection, so renaming that field breaks these
        // assertions.
        java.lang.reflect.Field field = InterstitialAdManager.class.getDeclaredField("adMobAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(manager);
    }

    @Test
    public void rewardedLoadFailingTwiceLetsTheDownloadGoAheadWithoutAReward() {
        MediaStoreProvider.install();
        // A reward is required but rewarded ads never load. The download click still stores an
        // entry under cached_data_down, the key AppHelper reads downloads from, and no rewarded ad
        // is shown.
        AppConfig.getInstance().put("requireReward", true);
        RewardedAd.fill = false;
        DetailActivity detail = openDetail(DetailScreenTest.ringtones("1003"), 0).get();
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.icon_set_download).performClick();
        waitUntil(() -> !AppConfig.getInstance().getStringSet("cached_data_down").isEmpty());
        assertEquals(0, RewardedAd.shows);
    }

    @Test
    public void rewardedShowsOnlyWhenOnNotShownYetAndLoaded() {
        // A screen closed before this one must not be the one the ad shows on.
        openDetail(DetailScreenTest.ringtones("1003"), 0).pause().stop().destroy();
        DetailActivity detail = openDetail(DetailScreenTest.ringtones("1004"), 0).get();
        RewardedAdManager manager = RewardedAdManager.getInstance(detail);
        AppConfig.getInstance().put("enableRewardAds", false);
        // With rewarded ads switched off, the request is refused.
        assertFalse(manager.showRewardedAd());
        AppConfig.getInstance().put("enableRewardAds", true);
        AppConfig.getInstance().put("displayed_reward", true);
        // displayed_reward set to true refuses it too; once it is false, the loaded ad shows on
        // the current screen.
        assertFalse(manager.showRewardedAd());
        AppConfig.getInstance().put("displayed_reward", false);
        assertTrue(manager.showRewardedAd());
        assertEquals(1, RewardedAd.shows);
        assertSame(detail, RewardedAd.shownIn);
        // The shown ad was released; the next one is still loading.
        assertFalse(manager.showRewardedAd());
        // Idling lets the replacement ad finish loading, after which, with displayed_reward
        // cleared, a second ad shows.
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig.getInstance().put("displayed_reward", false);
        assertTrue(manager.showRewardedAd());
        assertEquals(2, RewardedAd.shows);
    }

    @Test
    public void nativeAdFillsItsPlaceAndTheFlipperShowsItDuringALongTrack() {
        // A 20 s track runs long enough for the flipper to switch twice.
        mediaMs = 20000;
        DetailActivity detail = openDetail(DetailScreenTest.ringtones("1005", "1006"), 0).get();
        FrameLayout place = detail.findViewById(R.id.ad_place_detail);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) place.getChildAt(0);
        // The native ad is placed as the first child of its frame, showing the test headline.
        assertEquals("Ad headline", ((TextView) adView.getHeadlineView()).getText().toString());
        ViewFlipper flipper = detail.findViewById(R.id.viewFlipper);
        waitUntil(() -> RingtonePlayer.getInstance().isPlaying());
        idle(3);
        // Traced from the start of playback: at 3 s the flipper still shows child 0, at 6 s child
        // 1, and at 15 s child 0 again.
        assertEquals(0, flipper.getDisplayedChild());
        idle(3);
        assertEquals(1, flipper.getDisplayedChild());
        idle(9);
        assertEquals(0, flipper.getDisplayedChild());

        detail.findViewById(R.id.icon_play_next).performClick();
        // Moving to the next track puts a new native ad view in the place.
        assertTrue(place.getChildAt(0) != adView);
    }

    @Test
    public void appOpenAdShowsWhenTheAppBecomesActiveUnlessTurnedOff() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the main screen shows one app-open ad.
        assertEquals(1, AppOpenAd.shows);
        ActivityController<DetailActivity> detail = openDetail(DetailScreenTest.ringtones("1007"), 0);
        detail.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        detail.pause().stop().destroy();
        // Back from the background right after the detail screen turned it off: no ad, this once.
        for (int shows : new int[]{1, 2}) {
            // On the first pass the count stays at 1 on return from the background; on the second
            // pass the ad shows and the count reaches 2.
            main.pause().stop();
            idle(1);
            main.restart().resume();
            assertEquals(shows, AppOpenAd.shows);
        }
        main.pause().stop().destroy();
    }

    @Test
    public void detailAndPolicyBannersUseTheirOwnUnits() {
        DetailActivity detail = openDetail(DetailScreenTest.ringtones("1008"), 0).get();
        AdView detailBanner = (AdView) ((ViewGroup) detail.findViewById(R.id.layout_banner_ads)).getChildAt(0);
        // Each screen's banner takes its own unit id resource, so swapping them fails the test.
        assertEquals(detail.getString(R.string.admod_ad_detail_banner_unit_id), detailBanner.getAdUnitId());
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class,
                new Intent().putExtra("key_policy", "key_policy")).setup().get();
        AdView policyBanner = (AdView) ((ViewGroup) policy.findViewById(R.id.layout_banner_ads)).getChildAt(0);
        assertEquals(policy.getString(R.string.admod_ad_policy_banner_unit_id), policyBanner.getAdUnitId());
    }
}
