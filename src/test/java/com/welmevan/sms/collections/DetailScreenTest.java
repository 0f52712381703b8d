/*
 * Drives DetailActivity through playback and through setting a ringtone, notification, alarm or
 * contact sound. It also covers download, delete, favourites and invites. Robolectric shadows
 * stand in for the media player, the write-settings app-op, the content resolver, the package
 * manager and started activities. setUp gives every media source a ten-second length, installs a
 * MediaStoreProvider whose rows the tests read back, and waits for the startup config. open passes
 * the list through the static DetailActivity.ringtoneList. The screen's dialogs are activities,
 * which answer builds from the next started intent and clicks, so the answer calls must follow the
 * order in which the screen starts its dialogs.
 */
package com.welmevan.sms.collections;

import static com.welmevan.sms.collections.AppStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.welmevan.sms.collections.dialogs.DialogConfirmInviteCut;
import com.welmevan.sms.collections.dialogs.DialogConfirmSetting;
import com.welmevan.sms.collections.dialogs.DialogConfirmWatchAds;
import com.welmevan.sms.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.sms.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.sms.collections.dialogs.DialogRingtoneQuestion;
import com.welmevan.sms.collections.dialogs.DialogSettingRingtoneSuccess;
import com.welmevan.sms.collections.events.EventListener;
import com.welmevan.sms.collections.events.EventMessage;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.observers.RingtoneObservers;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    /**
     * Controller of the screen opened last, kept so a test can drive its lifecycle after open
     * returns.
     */
    private ActivityController<DetailActivity> detail;
    /**
     * Collects what the screen inserts into the media store; tests read its rows to check the
     * copied file and its flags.
     */
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        // Every source reports a 10000 ms duration and a zero preparation delay. The near-end
        // timings below are therefore counted against ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        media = MediaStoreProvider.install();
        ConfigTest.awaitStart();
    }

    /**
     * Builds online ringtones named "Ringtone " plus the id, with the path /ringtones/<id>.wav.
     * Passing "nativeAd" as an id puts an ad slot into the list.
     */
    static List<Ringtone> ringtones(String... ids) {
        List<Ringtone> list = new ArrayList<>();
        for (String id : ids) {
            list.add(Ringtone.newRingtone(id, "Ringtone " + id, "/ringtones/" + id + ".wav"));
        }
        return list;
    }

    private DetailActivity open(List<Ringtone> list, int position) {
        // The list travels through a static field and not through the intent, so it must be set
        // before the activity is built. The intent carries only the chosen ringtone's string form
        // and its position.
        DetailActivity.ringtoneList = list;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("KeyRingtone", list.get(position).toString()).putExtra("KeyPositionRingtone", position);
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        return detail.get();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid. MODE_ERRORED makes the screen treat the
     * permission as not granted.
     */
    static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // Answers the dialog that the screen opened last with the given button.
    static <T extends Activity> T answer(Activity from, Class<T> dialog, int button) {
        // The dialog must be the next started activity; if the screen started something else
        // first, the class name assertion fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(dialog.getName(), intent.getComponent().getClassName());
        T shown = Robolectric.buildActivity(dialog, intent).setup().get();
        shown.findViewById(button).performClick();
        // Idling runs whatever the click posts to the main looper, so the screen has acted on the
        // answer before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    static String name(Activity activity) {
        return ((TextView) activity.findViewById(R.id.name_ringtone)).getText().toString();
    }

    static int imageOf(Activity activity, int id) {
        // Returns the resource id the image's drawable was created from, so tests can compare it
        // with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playbackPausesAndSkipsNativeAdSlots() {
        List<Ringtone> list = ringtones("1001", "1002", "nativeAd", "1004");
        DetailActivity screen = open(list, 1);
        RingtonePlayer player = RingtonePlayer.getInstance();
        // Playback starts by itself at the opened position, ringtone 1002.
        waitUntil(() -> player.isPlaying() && player.getRingtoneId() == 1002);
        screen.findViewById(R.id.icon_pause_status).performClick();
        waitUntil(() -> !player.isPlaying());

        // Next from 1002 skips the nativeAd slot and lands on 1004. Because 1004 is the last
        // entry, next becomes disabled.
        screen.findViewById(R.id.icon_play_next).performClick();
        assertEquals("Ringtone 1004", name(screen));
        waitUntil(() -> player.isPlaying() && player.getRingtoneId() == 1004);
        assertFalse(screen.findViewById(R.id.icon_play_next).isEnabled());
        // Previous from 1004 skips the ad slot again, back to 1002, and then reaches 1001. At the
        // first entry previous is disabled and next is enabled again.
        screen.findViewById(R.id.icon_play_pre).performClick();
        assertEquals("Ringtone 1002", name(screen));
        screen.findViewById(R.id.icon_play_pre).performClick();
        assertEquals("Ringtone 1001", name(screen));
        assertFalse(screen.findViewById(R.id.icon_play_pre).isEnabled());
        assertTrue(screen.findViewById(R.id.icon_play_next).isEnabled());
    }

    @Test
    public void nearTheEndTheNextBarShowsAndACountdownMovesOn() {
        DetailActivity screen = open(ringtones("1001", "1002"), 0);
        RingtonePlayer player = RingtonePlayer.getInstance();
        waitUntil(() -> player.isPlaying());
        // After five of the ten seconds, the bar for the next ringtone is visible and names it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_next_ringtone).getVisibility());
        assertEquals("Next: Ringtone 1002", ((TextView) screen.findViewById(R.id.next_ringtone_name)).getText().toString());

        // Five more seconds reach the end and the countdown icon reaches icon_next_title_bar_3.
        // Three seconds after that the screen has moved to 1002 and plays it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> imageOf(screen, R.id.icon_next_detail) == R.drawable.icon_next_title_bar_3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Ringtone 1002", name(screen));
        waitUntil(() -> player.isPlaying() && player.getRingtoneId() == 1002);
    }

    @Test
    public void setAsRingtoneAsksWritesRegistersAndTriesTheSound() {
        // With writes denied, confirming the setting sends the user to the manage-write-settings
        // screen for a result.
        allowWriteSettings(false);
        DetailActivity screen = open(ringtones("1003"), 0);
        screen.findViewById(R.id.icon_setting_call).performClick();
        answer(screen, DialogConfirmSetting.class, R.id.btn_dialog_yes);
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // Removes one more plainly started activity from the queue, so the wait below only sees
        // what the screen starts after the result.
        shadowOf(screen).getNextStartedActivity();

        allowWriteSettings(true);
        // The op is allowed before RESULT_OK is delivered, so when the screen goes on it finds the
        // permission granted.
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        // A newly started activity shows that the write has finished and the success dialog was
        // started.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The first inserted row must point at a copied file of over 1000 bytes, flagged as a
        // ringtone and not as an alarm. The default ringtone URI must be media id 1 on some
        // volume.
        ContentValues row = media.rows.get(0);
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 1000);
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertTrue(uri.toString(), uri.toString().matches("content://media/\\w+/audio/media/1"));

        // Yes on the success dialog shows the fake-call view. Tapping that view finishes the
        // screen and broadcasts ShowDialogInviteReceiver, with TypeFeedbackKey set to "ringtone_"
        // plus the id.
        answer(screen, DialogSettingRingtoneSuccess.class, R.id.btn_dialog_yes);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_fake_call).getVisibility());
        screen.findViewById(R.id.container_fake_call).performClick();
        assertTrue(screen.isFinishing());
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ShowDialogInviteReceiver".equals(i.getAction())).findFirst().get();
        assertEquals("ringtone_1003", invite.getStringExtra("TypeFeedbackKey"));
    }

    @Test
    public void settingTheSameFileAgainUpdatesItsRow() {
        DetailActivity screen = open(ringtones("1004"), 0);
        // Setting the same ringtone twice must update the existing row and not insert a second
        // one. The result is one row, flagged as a notification, still at media id 1.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.icon_setting_notify).performClick();
            answer(screen, DialogConfirmSetting.class, R.id.btn_dialog_yes);
            waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            // Takes the started activity off the queue, so the next round's answer finds its own
            // confirmation dialog.
            shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(1, media.rows.size());
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("/1"));
    }

    /**
     * Copies a stub wav into the app's external files dir as Ringtone_<id>.wav and returns the
     * ringtone marked offline with that path. REPLACE_EXISTING lets a test copy the same id twice.
     */
    private Ringtone downloaded(String id) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Ringtone_" + id + ".wav");
        Files.copy(Path.of("stubs/server/ringtones/" + id + ".wav"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return ringtones(id).get(0).online(false).file(file.getPath());
    }

    /**
     * Events delivered to the ringtone observers once listenToTheLists has registered the
     * collector. As an instance field, it starts empty for each test.
     */
    private final List<EventMessage<Ringtone>> events = new ArrayList<>();

    private void listenToTheLists() {
        RingtoneObservers.getObservers().add((EventListener<Ringtone>) events::add);
    }

    @Test
    public void contactRingtoneAsksForThePermissionThenWritesThePickedContact() {
        DetailActivity screen = open(ringtones("1006"), 0);
        screen.findViewById(R.id.icon_setting_contact).performClick();
        answer(screen, DialogConfirmSetting.class, R.id.btn_dialog_yes);
        // The contact-permission explanation follows the setting confirmation; after it the screen
        // requests WRITE_CONTACTS.
        answer(screen, DialogContactPermissionConfirm.class, R.id.btn_dialog_yes);
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The permission is granted on the shadow before the callback runs with request code 102.
        // The screen answers with a contact pick for a result.
        screen.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/contacts/7");
        // Returning contact 7 makes the screen set that contact's custom_ringtone to the
        // registered media URI, which ends in /audio/media/1.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        waitUntil(() -> !shadowOf(screen.getContentResolver()).getUpdateStatements().isEmpty());
        ShadowContentResolver.UpdateStatement update = shadowOf(screen.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(contact, update.getUri());
        assertTrue(update.getContentValues().getAsString("custom_ringtone").endsWith("/audio/media/1"));
    }

    @Test
    public void permissionDeniedForGoodLeadsToTheAppSettings() {
        // Marking the permission as asked before makes the screen show a third dialog. Its yes
        // opens this package's app details settings instead of requesting again.
        AppConfig.getInstance().put("asked_" + Manifest.permission.WRITE_CONTACTS, true);
        DetailActivity screen = open(ringtones("1006"), 0);
        screen.findViewById(R.id.icon_setting_contact).performClick();
        answer(screen, DialogConfirmSetting.class, R.id.btn_dialog_yes);
        answer(screen, DialogContactPermissionConfirm.class, R.id.btn_dialog_yes);
        answer(screen, DialogPermissionConfirm.class, R.id.btn_dialog_yes);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welmevan.sms.collections", settings.getDataString());
    }

    @Test
    public void downloadAfterARewardIsStoredLocalAndUnlockedForGood() {
        // With requireReward set, download first offers an ad. Yes adds the id to list_id_ringtone
        // straight away, before any file is stored.
        AppConfig.getInstance().put("requireReward", true);
        listenToTheLists();
        DetailActivity screen = open(ringtones("1005"), 0);
        screen.findViewById(R.id.icon_set_download).performClick();
        answer(screen, DialogConfirmWatchAds.class, R.id.btn_dialog_yes);
        assertTrue(AppConfig.getInstance().getStringSet("list_id_ringtone").contains("1005"));

        detail.pause().resume();
        // The stored entry is the Gson form of the ringtone. It comes back as id 1005, offline,
        // with a file of over 1000 bytes.
        waitUntil(() -> !AppConfig.getInstance().getStringSet("cached_data_down").isEmpty());
        Ringtone stored = new Gson().fromJson(AppConfig.getInstance().getStringSet("cached_data_down").iterator().next(), Ringtone.class);
        assertEquals("1005", stored.getId());
        assertFalse(stored.isOnline());
        assertTrue(new File(stored.getFile()).length() > 1000);
        waitUntil(() -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_delete).getVisibility());
        // The first observer event must be UpdateDownload. DetailActivity's private static
        // requestedIds must hold 1005 exactly once, as an Integer.
        assertEquals("UpdateDownload", events.get(0).getAction());
        assertEquals(List.of(1005), (List<?>) getStatic(DetailActivity.class, "requestedIds"));
    }

    /**
     * Reads a private static field through reflection. Any lookup or access failure becomes an
     * AssertionError, so the test fails at that point.
     */
    static Object getStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void downloadOfALocalRingtoneSaysItIsThere() throws Exception {
        // A ringtone that is already offline with a file is not downloaded again; only a toast is
        // shown.
        DetailActivity screen = open(List.of(downloaded("1007")), 0);
        screen.findViewById(R.id.icon_set_download).performClick();
        assertEquals("This ringtone is already downloaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheFileAndClosesTheScreen() throws Exception {
        listenToTheLists();
        Ringtone local = downloaded("1008");
        DetailActivity screen = open(List.of(local), 0);
        screen.findViewById(R.id.icon_delete).performClick();
        // Delete asks through a framework AlertDialog, which the test confirms with its positive
        // button before idling the looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(local.getFile()).exists());
        assertTrue(screen.isFinishing());
        // The observer receives the ringtone as online again after its file has been removed.
        assertTrue(events.get(0).getData().isOnline());
        assertEquals("Ringtone deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteFlipsAndTheFavouritesFollow() {
        DetailActivity screen = open(ringtones("1001"), 0);
        // Each click flips both the icon and the stored favourites: the first click adds 1001, the
        // second removes it.
        screen.findViewById(R.id.icon_favorite).performClick();
        assertEquals(R.drawable.icon_favorite_active, imageOf(screen, R.id.icon_favorite));
        assertEquals("1001", AppHelper.loadFavorites(screen).get(0).getId());
        screen.findViewById(R.id.icon_favorite).performClick();
        assertEquals(R.drawable.icon_favorite_detail, imageOf(screen, R.id.icon_favorite));
        assertTrue(AppHelper.loadFavorites(screen).isEmpty());
    }

    /**
     * The question shows two numbers to add. The helper keeps only digits and spaces, adds the
     * first two numbers and checks whether the yes button shows that sum. For example, a message
     * holding 3 and 4 gives "7". If yes reads 7 and a right answer is wanted, yes is clicked;
     * otherwise no is clicked.
     */
    private static void answerQuestion(Activity from, boolean right) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DialogRingtoneQuestion.class.getName(), intent.getComponent().getClassName());
        DialogRingtoneQuestion question = Robolectric.buildActivity(DialogRingtoneQuestion.class, intent).setup().get();
        String[] parts = ((TextView) question.findViewById(R.id.text_dialog_message)).getText().toString().replaceAll("[^0-9 ]", "").trim().split(" +");
        String sum = String.valueOf(Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]));
        boolean yesIsRight = ((TextView) question.findViewById(R.id.btn_dialog_yes)).getText().toString().equals(sum);
        question.findViewById(yesIsRight == right ? R.id.btn_dialog_yes : R.id.btn_dialog_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyFifthOpenFromAdCountOnAsksTheQuestionFirst() {
        // With ad_count 2 and open_count 5, the next setting asks the question first. A right
        // answer leads on to the setting confirmation. A wrong one only shows a toast and starts
        // nothing.
        AppConfig.getInstance().put("ad_count", 2);
        AppConfig.getInstance().put("open_count", 5);
        DetailActivity screen = open(ringtones("1001"), 0);
        screen.findViewById(R.id.icon_setting_alarm).performClick();
        answerQuestion(screen, true);
        assertEquals(DialogConfirmSetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.icon_setting_alarm).performClick();
        answerQuestion(screen, false);
        assertEquals("Incorrect answer, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void inviteOpensTheCutterWhenInstalledElseItsStorePage() {
        DetailActivity screen = open(ringtones("1001"), 0);
        assertEquals("Install Ringtone Cutter", ((TextView) screen.findViewById(R.id.btn_invite_cut)).getText().toString());
        screen.findViewById(R.id.btn_invite_cut).performClick();
        answer(screen, DialogConfirmInviteCut.class, R.id.btn_dialog_yes);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("market://details?id=com.techpro.cutringtone"));

        // Once the package and a launcher activity are registered, the same button opens that
        // activity and passes the ringtone in the open_cutringtone_other extra.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.techpro.cutringtone");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.techpro.cutringtone";
        info.activityInfo.name = "com.techpro.cutringtone.Main";
        PackageInfo cutter = new PackageInfo();
        cutter.packageName = "com.techpro.cutringtone";
        shadowOf(screen.getPackageManager()).installPackage(cutter);
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(launcher, info);
        screen.findViewById(R.id.btn_invite_cut).performClick();
        answer(screen, DialogConfirmInviteCut.class, R.id.btn_dialog_yes);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.techpro.cutringtone", opened.getComponent().getPackageName());
        assertTrue(opened.getStringExtra("open_cutringtone_other").contains("\"id\":\"1001\""));
    }

    @Test
    public void afterASettingTheRateInviteShowsOnceThenAnAd() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DetailActivity screen = open(List.of(downloaded("1002")), 0);
        screen.findViewById(R.id.icon_setting_alarm).performClick();
        answer(screen, DialogConfirmSetting.class, R.id.btn_dialog_yes);
        // No on the success dialog finishes the screen and shows the "Rate this app" dialog. Its
        // positive button sets the rate_app_key flag.
        answer(screen, DialogSettingRingtoneSuccess.class, R.id.btn_dialog_no);
        assertTrue(screen.isFinishing());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.getInstance().getFlag("rate_app_key"));

        // After rating, a second setting must not show a new alert dialog. The invite broadcast
        // must have been sent only once across both settings.
        DetailActivity next = open(List.of(downloaded("1003")), 0);
        next.findViewById(R.id.icon_setting_alarm).performClick();
        answer(next, DialogConfirmSetting.class, R.id.btn_dialog_yes);
        answer(next, DialogSettingRingtoneSuccess.class, R.id.btn_dialog_no);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isFinishing());
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ShowDialogInviteReceiver".equals(i.getAction())).count());
        main.pause().stop().destroy();
    }
}
