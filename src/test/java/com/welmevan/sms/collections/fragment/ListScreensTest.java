/*
 * Robolectric tests of the main list screen and the screens it leads to, driven the way a user
 * would drive them. Each test starts MainActivity, taps views on the rows and then uses waitUntil
 * until the UI or the RingtonePlayer singleton reaches the expected state. setUp installs a media
 * info provider that records every data source the player is given and reports 30-second media
 * that is ready at once. Several tests replace that provider with one that delays, fails or
 * refuses a source. tearDown destroys whatever activity main holds, so every test must assign main
 * before it ends.
 */
package com.welmevan.sms.collections.fragment;

import static com.welmevan.sms.collections.AppStartTest.rowTexts;
import static com.welmevan.sms.collections.AppStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.sms.collections.ConfigTest;
import com.welmevan.sms.collections.DetailActivity;
import com.welmevan.sms.collections.MainActivity;
import com.welmevan.sms.collections.MediaStoreProvider;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.RingtonePlayer;
import com.welmevan.sms.collections.adapter.RingtoneListAdapter;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Lists the data sources in the order the player loaded them, so a test counts loads by the
     * size of this list.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            // The media lasts 30000 ms with no preparation delay, so playback starts as soon as it
            // is asked for.
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        ConfigTest.awaitStart();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private RecyclerView startMain() {
        // setup() takes the activity through create, start and resume, so the list is live before
        // any tap.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        // The list fills asynchronously, so tests tap only after all six rows are attached.
        waitUntil(() -> list.getChildCount() == 6);
        return list;
    }

    /**
     * Reads the resource id the ImageView's drawable was built from, so icons are compared by
     * resource rather than by bitmap.
     */
    static int imageOf(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusIconPlaysPausesAndSwitches() {
        RecyclerView list = startMain();
        View first = list.getChildAt(0);
        first.findViewById(R.id.icon_ringtone_status_left).performClick();
        RingtonePlayer player = RingtonePlayer.getInstance();
        waitUntil(() -> player.isPlaying());
        // The first row is ringtone 1001 and is streamed from the test server's URL.
        assertEquals(DataSource.toDataSource("http://localhost:8765/ringtones/1001.wav"), played.get(0));
        waitUntil(() -> imageOf(first, R.id.icon_ringtone_status_left) == R.drawable.icon_playing);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_click_detail).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.progress_bar_waiting).getVisibility());

        // A second tap on the same icon pauses playback and shows the pause icon.
        first.findViewById(R.id.icon_ringtone_status_left).performClick();
        waitUntil(() -> !player.isPlaying() && imageOf(first, R.id.icon_ringtone_status_left) == R.drawable.icon_pause);

        View second = list.getChildAt(1);
        // Tapping another row switches playback to ringtone 1002, and the first row's icon resets
        // to normal rather than to paused.
        second.findViewById(R.id.icon_ringtone_status_left).performClick();
        waitUntil(() -> player.isPlaying() && player.getRingtoneId() == 1002);
        waitUntil(() -> imageOf(second, R.id.icon_ringtone_status_left) == R.drawable.icon_playing
                && imageOf(first, R.id.icon_ringtone_status_left) == R.drawable.icon_normal);
        // The sequence is play, pause, play another, and only the two starts count.
        assertEquals(2, AppHelper.getPlayCount());
    }

    @Test
    public void spinnerShowsWhileAnOnlineRingtoneLoads() {
        // A 5000 ms preparation delay keeps the player preparing, so the spinner and the
        // "Loading…" subtitle stay visible long enough to be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 5000));
        RecyclerView list = startMain();
        View first = list.getChildAt(0);
        first.findViewById(R.id.icon_ringtone_status_left).performClick();
        waitUntil(() -> first.findViewById(R.id.progress_bar_waiting).getVisibility() == View.VISIBLE);
        assertEquals("Loading…", main.get().getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void pastTheListenLimitATapOpensTheDetailScreen() {
        // With the limit on, a maximum of 2 and a count already at 3, a tap opens the detail
        // screen with isPlay true instead of playing.
        AppConfig.getInstance().put("limitListen", true);
        AppConfig.getInstance().put("max_listen", 2);
        AppConfig.getInstance().put("play_count", 3);
        RecyclerView list = startMain();
        list.getChildAt(1).findViewById(R.id.icon_ringtone_status_left).performClick();
        Intent detail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isPlay", false));
        assertFalse(RingtonePlayer.getInstance().isPlaying());
    }

    @Test
    public void rowOpensTheDetailScreenWithTheListAndPosition() {
        RecyclerView list = startMain();
        list.getChildAt(2).findViewById(R.id.list_ringtone_layout).performClick();
        Intent detail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extras carry the row's position and the ringtone as text.
        assertEquals(2, detail.getIntExtra("KeyPositionRingtone", -1));
        assertTrue(detail.getStringExtra("KeyRingtone").contains("Retro Beep"));
        assertFalse(detail.getBooleanExtra("isPlay", true));
        // The list handed over has 3 entries, fewer than the six rows shown.
        assertEquals(3, DetailActivity.ringtoneList.size());
    }

    @Test
    public void favouritesFlipAndShowNewestFirstInTheListScreen() {
        RecyclerView list = startMain();
        View first = list.getChildAt(0);
        first.findViewById(R.id.img_favorite).performClick();
        // The favourite icon changes at once, with no wait.
        assertEquals(R.drawable.img_favorited_status, imageOf(first, R.id.img_favorite));
        list.getChildAt(2).findViewById(R.id.img_favorite).performClick();

        // A new screen reads them back, as after a restart.
        main.pause().stop().destroy();
        // A fresh activity sees only what was stored, not the earlier screen's state.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_favorites).performClick();
        ListView mine = main.get().findViewById(R.id.list_view);
        List<Ringtone> items = ((RingtoneListAdapter) mine.getAdapter()).getItems();
        // Row 2 (Retro Beep) was favourited after row 0 (Morning Bell), so newest first puts it at
        // the top.
        assertEquals(List.of("Retro Beep", "Morning Bell"), List.of(items.get(0).getName(), items.get(1).getName()));

        // With a null convertView the adapter builds a new row, so no laid-out child of the
        // ListView is needed.
        View row = mine.getAdapter().getView(0, null, mine);
        row.findViewById(R.id.img_favorite).performClick();
        // Unfavouriting restores the empty icon and leaves one stored favourite.
        assertEquals(R.drawable.img_favorite_status, imageOf(row, R.id.img_favorite));
        assertEquals(1, AppHelper.loadFavorites(main.get()).size());
    }

    @Test
    public void collectionOpensWithItsRingtonesAndNameInTheTitle() {
        RecyclerView list = startMain();
        // Row 3 is the "Funny" collection; its two ringtones replace the rows in the same
        // RecyclerView.
        list.getChildAt(3).findViewById(R.id.btn_collection).performClick();
        waitUntil(() -> rowTexts(list).equals(List.of("Duck Quack", "Laugh Track")));
        assertEquals("Funny", main.get().getTitle().toString());
        // Going back restores the full six-row list.
        main.get().onBackPressed();
        waitUntil(() -> rowTexts(list).size() == 6);
    }

    @Test
    public void filterLeavesOutTheQueriedCollection() {
        // The flag must be set before the activity is built. startMain is not used here because it
        // waits for six children, and this list ends with five items.
        AppConfig.getInstance().put("filterCollection", true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertFalse(rowTexts(list).contains("[SMS Ringtone]"));
    }

    @Test
    public void findCollectionMatchesIdNameOrHashtag() {
        startMain();
        RingtoneListFragment<?> fragment = (RingtoneListFragment<?>) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // A collection is found by hashtag, by name or by id. An unknown hashtag or null gives
        // null rather than an exception.
        assertEquals("1", fragment.findCollection("#Funny").getId());
        assertEquals("2", fragment.findCollection("classic").getId());
        assertEquals("3", fragment.findCollection("#smsringtone").getId());
        assertEquals("3", fragment.findCollection("3").getId());
        assertNull(fragment.findCollection("#nothing"));
        assertNull(fragment.findCollection(null));
    }

    @Test
    public void moreAppsListsTheAppsNotInstalled() {
        PackageInfo cutter = new PackageInfo();
        cutter.packageName = "com.techpro.cutringtone";
        // With the cutter app installed, only the one app not installed remains in the list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cutter);
        startMain();
        main.get().findViewById(R.id.btn_more_apps).performClick();
        RecyclerView apps = main.get().findViewById(R.id.recycler_view);
        waitUntil(() -> apps.getAdapter().getItemCount() == 1 && apps.getChildCount() == 1);
        assertEquals("Wallpaper Studio", ((TextView) apps.getChildAt(0).findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("More apps", main.get().getTitle().toString());
    }

    @Test
    public void favouriteMadeInTheDetailScreenShowsOnTheRowOnReturn() {
        RecyclerView list = startMain();
        View row = list.getChildAt(1);
        row.findViewById(R.id.list_ringtone_layout).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started, so it gets the same
        // extras.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        detail.get().findViewById(R.id.icon_favorite).performClick();
        detail.pause().stop().destroy();
        main.resume();
        // The favourite set on the detail screen must show on the list row once main resumes.
        waitUntil(() -> imageOf(list.getChildAt(1), R.id.img_favorite) == R.drawable.img_favorited_status);
    }

    @Test
    public void aPlaybackErrorReloadsOnceThenStops() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
            // Every load fails with an unknown error 100 ms into playback.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        View first = startMain().getChildAt(0);
        first.findViewById(R.id.icon_ringtone_status_left).performClick();
        // Each load plays 100 ms, then fails.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(2, played.size());
        assertEquals(R.drawable.icon_normal, imageOf(first, R.id.icon_ringtone_status_left));
    }

    @Test
    public void aLoadPastTheTimeoutIsReloadedAndPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Only the first load takes 15000 ms to prepare; any later load is ready at once.
            return new ShadowMediaPlayer.MediaInfo(30000, played.size() == 1 ? 15000 : 0);
        });
        View first = startMain().getChildAt(0);
        first.findViewById(R.id.icon_ringtone_status_left).performClick();
        waitUntil(() -> played.size() == 1);
        // Ten seconds is before the first load could finish, so the second load seen next can only
        // come from a reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> played.size() == 2 && imageOf(first, R.id.icon_ringtone_status_left) == R.drawable.icon_playing);
    }

    @Test
    public void aDownloadWhoseFileFailsPlaysFromItsUrlAndTheNextTapStillPlays() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1001.mp3");
        File good = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1002.mp3");
        Files.write(broken.toPath(), new byte[]{1});
        Files.write(good.toPath(), new byte[]{1});
        // Returning null for the broken file's uri makes the player refuse that source, while the
        // good file and URLs load normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(broken))) ? null
                : new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Both downloads are stored as serialized ringtones. Clearing cachedDownloads makes the
        // app read them back from the config.
        AppConfig.getInstance().putStringSet("cached_data_down", Set.of(
                Ringtone.newRingtone("1001", "Morning Bell", "/ringtones/1001.wav").online(false).file(broken.getPath()).setIndex(2).toString(),
                Ringtone.newRingtone("1002", "Soft Chime", "/ringtones/1002.wav").online(false).file(good.getPath()).setIndex(1).toString()));
        AppHelper.cachedDownloads = null;
        startMain();
        main.get().findViewById(R.id.btn_favorites).performClick();
        ListView mine = main.get().findViewById(R.id.list_view);
        waitUntil(() -> mine.getChildCount() == 2);
        mine.getChildAt(0).findViewById(R.id.icon_ringtone_status_left).performClick();
        RingtonePlayer player = RingtonePlayer.getInstance();
        // The broken file is the row tapped first. Its file is deleted and playback falls back to
        // the URL, shown by the profile playing icon.
        waitUntil(() -> !broken.exists() && imageOf(mine.getChildAt(0), R.id.icon_ringtone_status_left) == R.drawable.icon_playing_profile);
        mine.getChildAt(1).findViewById(R.id.icon_ringtone_status_left).performClick();
        // A tap on the next row must still start playback after that failure.
        waitUntil(() -> player.getRingtoneId() == 1002);
    }

    @Test
    public void downloadMadeInTheDetailScreenShowsOnTheMyRingtonesRowOnReturn() {
        // Downloads register their file by _data, which Robolectric's own media provider refuses,
        // so this provider stands in.
        MediaStoreProvider.install();
        // Favouriting row 0 gives the My ringtones list exactly one row to open.
        startMain().getChildAt(0).findViewById(R.id.img_favorite).performClick();
        main.get().findViewById(R.id.btn_favorites).performClick();
        ListView mine = main.get().findViewById(R.id.list_view);
        waitUntil(() -> mine.getChildCount() == 1);
        mine.getChildAt(0).findViewById(R.id.list_ringtone_layout).performClick();
        // main is paused before the detail screen is built, the order a real screen change
        // follows.
        main.pause();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        detail.get().findViewById(R.id.icon_set_download).performClick();
        // The download counts as done once it appears in cached_data_down.
        waitUntil(() -> !AppConfig.getInstance().getStringSet("cached_data_down").isEmpty());
        detail.pause().stop().destroy();
        main.resume();
        // On resume the My ringtones row must show the download icon.
        waitUntil(() -> imageOf(mine.getChildAt(0), R.id.icon_ringtone_status_left) == R.drawable.icon_download_status);
    }
}
