/*
 * Shows one ringtone from a shared, position-indexed list and lets the user play it, step to
 * neighbouring items, set it as a call, notification, alarm or contact tone, download it, favorite
 * it or delete it. Playback goes through the shared RingtonePlayer, whose state and finish
 * callbacks drive the waiting indicator, the equalizer, a page flip to a native ad and an
 * auto-advance countdown. Setting and download requests go through confirm dialogs, permission
 * prompts, an optional question dialog and rewarded ads; the answers come back as broadcasts that
 * the inner receivers turn into applySetting calls. Online ringtones are fetched and registered in
 * MediaStore on a background task. Several static fields hold the position, the pending setting
 * and the contact URI, so they outlive a single instance.
 */
package com.welmevan.sms.collections;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.gson.Gson;
import com.welmevan.sms.collections.ads.InterstitialAdManager;
import com.welmevan.sms.collections.ads.RewardedAdListener;
import com.welmevan.sms.collections.ads.RewardedAdManager;
import com.welmevan.sms.collections.analytics.Analytics;
import com.welmevan.sms.collections.cache.CacheManager;
import com.welmevan.sms.collections.dialogs.DialogConfirmDownload;
import com.welmevan.sms.collections.dialogs.DialogConfirmInviteCut;
import com.welmevan.sms.collections.dialogs.DialogConfirmSetting;
import com.welmevan.sms.collections.dialogs.DialogConfirmWatchAds;
import com.welmevan.sms.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.sms.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.sms.collections.dialogs.DialogRingtoneQuestion;
import com.welmevan.sms.collections.dialogs.DialogSettingRingtoneSuccess;
import com.welmevan.sms.collections.events.ConfirmListener;
import com.welmevan.sms.collections.events.EventListener;
import com.welmevan.sms.collections.events.EventMessage;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.model.RingtoneToCut;
import com.welmevan.sms.collections.network.ApiClient;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.observers.CollectionObservers;
import com.welmevan.sms.collections.observers.RingtoneObservers;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.setting.RingtoneType;
import com.welmevan.sms.collections.ui.EqualizerView;
import com.welmevan.sms.collections.util.AppHelper;
import com.welmevan.sms.collections.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetailActivity extends BaseActivity implements OnClickListener, RewardedAdListener {

    /**
     * Position shown before the last move. loadCurrent compares it with currentPosition to tell
     * which way to skip an ad placeholder.
     */
    public static int previousPosition;
    /**
     * Index into ringtoneList of the ringtone on screen. It is static and is set from the
     * launching intent in setupContent.
     */
    public static int currentPosition = 0;
    /**
     * Static list that this screen pages through. Entries whose id is "nativeAd" (any case) are
     * placeholders and are skipped when stepping or when showing the next title.
     */
    public static List<Ringtone> ringtoneList = new ArrayList<>();

    private TextView onlineStatusText;
    private TextView nameText;
    private ViewFlipper flipper;
    private FrameLayout adContainer;
    private UnifiedNativeAd nativeAd;
    private CountDownTimer nextTimer;
    private PlaybackTimer playbackTimer;
    private CloseReceiver closeReceiver;
    private UnlockReceiver unlockReceiver;
    private SettingConfirmReceiver settingReceiver;
    private DownloadConfirmReceiver downloadReceiver;
    private WatchAdsReceiver watchAdsReceiver;
    private SetRingtoneTask setTask;
    private PlaceholderTask backgroundTask;
    private EqualizerView equalizer;
    private ProgressBar ringtoneProgress;
    private LinearLayout nextLayout;
    private TextView nextNameText;
    private Ringtone currentRingtone;
    private Ringtone nextRingtone;
    private RingtonePlayer player;
    /**
     * System Ringtone built from pendingUri for the "try it" preview after a successful setting.
     * It is rebuilt lazily after each new setting.
     */
    private android.media.Ringtone previewRingtone;
    /**
     * Set by SetRingtoneTask to whether a MediaStore URI was obtained. It decides between the
     * failure message and caching the ringtone as downloaded.
     */
    private boolean ringtoneCached = true;

    /**
     * Numeric ringtone ids already reported by trackDownload. It is static and copy-on-write, so
     * the once-per-id rule holds across instances and threads for the life of the process.
     */
    private static CopyOnWriteArrayList<Integer> requestedIds = new CopyOnWriteArrayList<>();

    /**
     * Contact chosen in the picker. setAsRingtone writes the custom ringtone column of this
     * contact when the setting type is CONTACT_RINGTONE.
     */
    private static Uri contactUri = null;
    /**
     * Last type that was set successfully. It picks which mock screen showSettingSuccess shows and
     * forms part of the feedback tag built in showRateOrFinish.
     */
    private static RingtoneType currentSetting = RingtoneType.RINGTONE;
    /**
     * Setting waiting on dialogs, permissions or the contact picker. applySetting and
     * handleContactPick clear it once the setting is applied.
     */
    private static RingtoneType pendingSetting;

    /**
     * Latches after the first interstitial request, so showAd runs at most once per instance.
     * CloseReceiver only finishes the screen from a MainApplication broadcast once this is true.
     */
    private boolean adDisplayed = false;
    private boolean skipDialog;
    private boolean settingShown = false;
    /**
     * True while a setting waits for the system write-settings screen or the contact picker.
     * onResume only completes the setting while this holds.
     */
    private boolean awaitingResult = false;
    /**
     * Set before the contact picker opens, so onResume and the contact permission result do not
     * open it a second time.
     */
    private boolean contactPickRequested = false;
    private boolean needQuestion;
    /**
     * Set while the question dialog is open. It keeps onResume from applying a pending setting
     * before the answer arrives.
     */
    private boolean questionAsked;
    private boolean finishOnClose;
    /**
     * Whether the flipper shows its second page. The PlaybackTimer flips it at most once per
     * playback, and refreshUi or resetFlipper clear it.
     */
    private boolean flipped = false;

    private View settingLayout;
    private View downloadContainer;
    private View fakeContainer;
    private View fakeCallContainer;
    private View fakeAlarmContainer;
    private View fakeSmsContainer;
    private ImageView playingStatusIcon;
    private ImageView pauseStatusIcon;
    private ImageView settingIcon;
    private ImageView downloadIcon;
    /**
     * Minimum open count before a question can be scheduled. It is overwritten from the "ad_count"
     * config value in setupContent, with 7 as the fallback.
     */
    private int adCount = 7;
    /**
     * MediaStore URI of the file last registered or set. It feeds the preview and the post-task
     * setAsRingtone call.
     */
    private Uri pendingUri = null;
    /**
     * Width of one equalizer bar. The flipper's width divided by this gives the bar count, so a
     * 1080-pixel-wide flipper gets 216 bars.
     */
    private int barWidth = 5;
    /**
     * Size of ringtoneList taken once in setupContent. Range checks in refreshUi and hasNext use
     * this snapshot, not the live list size.
     */
    private int ringtoneCount = 0;
    private boolean showingFirst = true;
    /**
     * Set when a rewarded ad pays out. The next onResume continues the download and clears it, and
     * onAdClosed leaves "displayed_reward" alone while it is set.
     */
    private boolean rewardEarned = false;
    /**
     * True after a rewarded ad failed to load and false after one loaded. While true,
     * canDownloadNow lets downloads through without a reward.
     */
    private boolean rewardLoaded = false;
    /**
     * Runs when the shared player reaches the end of a ringtone. It clears the equalizer and
     * progress bar, then starts the three-second countdown to the next item only when hasNext
     * finds one.
     */
    private RingtonePlayer.PlayerFinishListener finishListener = new RingtonePlayer.PlayerFinishListener() {
        @Override
        public void onFinished(Ringtone ringtone) {
            hideEqualizer();
            ringtoneProgress.setVisibility(View.INVISIBLE);
            ringtoneProgress.setProgress(0);
            if (hasNext()) {
                startCountdown();
            }
        }
    };
    /**
     * Maps both the icon and the label of each setting action to its RingtoneType.
     * bindSettingViews stores the type as the view tag, so typeClickListener reads the action from
     * whichever of the pair was tapped.
     */
    private final SparseArray<RingtoneType> iconTypeMap = new SparseArray<RingtoneType>() {
        {
            RingtoneType type = RingtoneType.RINGTONE;
            put(R.id.icon_setting_call, type);
            put(R.id.text_setting_call, type);
            type = RingtoneType.NOTIFICATION;
            put(R.id.icon_setting_notify, type);
            put(R.id.text_setting_notify, type);
            type = RingtoneType.ALARM;
            put(R.id.icon_setting_alarm, type);
            put(R.id.text_setting_alarm, type);
            type = RingtoneType.CONTACT_RINGTONE;
            put(R.id.icon_setting_contact, type);
            put(R.id.text_setting_contact, type);
            type = RingtoneType.DOWNLOAD;
            put(R.id.icon_set_download, type);
            put(R.id.text_set_download, type);
            type = RingtoneType.FAVORITE;
            put(R.id.icon_favorite, type);
            put(R.id.text_favorite, type);
        }
    };
    /**
     * Play/pause control. When the player holds a different ringtone id, it loads and starts the
     * current one with the waiting indicator. When the id matches, it rebinds the views and
     * toggles play and pause. Timers are cancelled first, so the auto-advance countdown stops even
     * when parsing the id fails.
     */
    private OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentRingtone != null) {
                int id = 0;
                try {
                    cancelTimers();
                    // Ids must be numeric. A non-numeric id throws here, and the catch below logs
                    // it with id still 0.
                    id = Integer.valueOf(currentRingtone.getId());
                    if (player.getRingtoneId() != id) {
                        player.setRingtoneId(id);
                        showWaiting();
                        player.play(currentRingtone, DetailActivity.this, ringtoneProgress, playingStatusIcon, null);
                    } else {
                        player.bindViews(ringtoneProgress, playingStatusIcon);
                        hideWaiting();
                        player.togglePlayPause();
                    }
                } catch (Exception e) {
                    AppHelper.logError(e, "Ringtones", "error item click at ringtone:" + id);
                }
            }
        }
    };
    /**
     * Handles taps on the setting actions. FAVORITE toggles at once, even offline. Every other
     * type needs a network connection when the ringtone is online, pauses playback and records the
     * type in pendingSetting before any dialog opens, because the receivers read it from there.
     */
    private OnClickListener typeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RingtoneType type = (RingtoneType) v.getTag();
            // Views without a tag fall back to a plain call ringtone.
            if (type == null) {
                type = RingtoneType.RINGTONE;
            }
            if (currentRingtone == null) {
                Analytics.getInstance().logEvent("SetRingtoneError", 1);
                return;
            }
            if (type == RingtoneType.FAVORITE) {
                toggleFavorite();
            } else {
                if (currentRingtone.isOnline() && !NetworkUtils.isConnected(getApplicationContext())) {
                    showMessage(R.string.msg_toast_connect_network);
                    return;
                }
                if (RingtonePlayer.getInstance().isPlaying()) {
                    RingtonePlayer.getInstance().pause();
                }
                skipDialog = false;
                pendingSetting = type;
                if (pendingSetting != RingtoneType.FAVORITE) {
                    cancelTimers();
                }
                // needQuestion, set by maybeScheduleQuestion, routes the request through the
                // question dialog. UnlockReceiver continues from there with startSetting on a
                // correct answer.
                if (needQuestion) {
                    showQuestion();
                } else {
                    startSetting(type);
                }
            }
        }
    };
    /**
     * Connects the shared player's states to this screen. onPlaying restarts the PlaybackTimer
     * that drives the ad flip and the next-title banner. onIdle shows the waiting indicator only
     * for online ringtones, which still have to be fetched.
     */
    private RingtonePlayer.PlayerStateListener playerListener = new RingtonePlayer.PlayerStateListener() {
        @Override
        public void onPlaying(Ringtone ringtone) {
            hideWaiting();
            restartTimer();
            player.bindViews(ringtoneProgress, playingStatusIcon);
            showEqualizer();
        }

        @Override
        public void onStopped(Ringtone ringtone) {
            clearWaiting();
            hideWaiting();
            ringtoneProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onIdle(Ringtone ringtone) {
            if (ringtone != null && ringtone.isOnline()) {
                prepareWaiting();
                showWaiting();
            }
        }

        @Override
        public void onPaused(Ringtone ringtone) {
            hideEqualizer();
        }

        @Override
        public void onResumed(Ringtone ringtone) {
            player.bindViews(ringtoneProgress, playingStatusIcon);
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaiting();
        }
    };

    private ConfirmListener deleteListener = new ConfirmListener() {
        @Override
        public void onDone() {
            showMessage(R.string.delete_msg);
        }
    };

    /**
     * Launches the ringtone-cutting app with the ringtone serialized into an extra when it is
     * installed. Otherwise it opens the store listing through the market scheme. If no activity
     * handles that scheme, the ActivityNotFoundException leads to the same listing over https
     * instead.
     */
    private void openInviteCut(Ringtone ringtone) {
        if (isCutAppInstalled()) {
            Analytics.getInstance().logEvent("open_invite_cut", 1);
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.techpro.cutringtone");
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            RingtoneToCut ringtoneData = RingtoneToCut.newRingtone(ringtone.getId(), ringtone.getName(), ringtone.getUrl(), ringtone.getFile());
            launchIntent.putExtra("open_cutringtone_other", ringtoneData.toString());
            startActivity(launchIntent);
        } else {
            try {
                Analytics.getInstance().logEvent("install_invite_cut", 1);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D=invitecut"));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                AppHelper.logError(e, "ActivityNotFoundException: ");
                Analytics.getInstance().logEvent("install_invite_cut", 1);
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D=invitecut"));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(webIntent);
            }
        }
    }

    private void showEqualizer() {
        equalizer.startAnimating();
        equalizer.setVisibility(View.VISIBLE);
    }

    private void moveNext() {
        previousPosition = currentPosition;
        currentPosition++;
        refreshUi();
    }

    private void togglePreview(boolean shouldPlay) {
        // Creates the preview lazily from the URI of the last setting and keeps it until
        // setAsRingtone clears it.
        if (pendingUri != null && previewRingtone == null) {
            previewRingtone = RingtoneManager.getRingtone(this, pendingUri);
        }
        if (previewRingtone != null) {
            // A request to play while already playing falls to the else branch and stops the
            // preview, so true acts as a toggle.
            if (shouldPlay && !previewRingtone.isPlaying()) {
                previewRingtone.play();
            } else {
                previewRingtone.stop();
            }
            // Resets the shared player's state after every preview change, because the preview and
            // the player use the sound output separately.
            RingtonePlayer.getInstance().resetState();
        }
    }

    private void movePrevious() {
        previousPosition = currentPosition;
        currentPosition--;
        refreshUi();
    }

    /**
     * Binds the ad's assets to the inflated layout. Each optional asset (call to action, icon,
     * star rating, advertiser) is hidden when the ad leaves it null. setNativeAd must come after
     * the asset views are registered. The minimum heights are in pixels: 120 when the ad has
     * video, otherwise 100.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
        VideoController videoController = nativeAd.getVideoController();
        if (videoController.hasVideoContent()) {
            mediaView.setMinimumHeight(120);
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        } else {
            mediaView.setMinimumHeight(100);
        }
    }

    /**
     * Final step before applying a setting. A null type only clears the pending setting. Online
     * ringtones first show the type's progress text and the waiting indicator, because
     * applyRingtone then downloads them on a background task.
     */
    private void applySetting(RingtoneType type) {
        awaitingResult = false;
        if (type == null) {
            pendingSetting = null;
        } else {
            if (currentRingtone.isOnline()) {
                String label = getString(type.getProgressTextRes());
                onlineStatusText.setText(label);
                onlineStatusText.setVisibility(View.VISIBLE);
                showWaiting();
            }
            applyRingtone(currentRingtone, type);
            pendingSetting = null;
        }
    }

    /**
     * Result of the contact picker. It stores the chosen contact URI and applies the pending
     * setting to it, showing progress first. Nothing is applied when the result has no URI or no
     * setting is pending. Failures are logged, and the method always returns true.
     */
    private boolean handleContactPick(Intent data) {
        try {
            contactUri = data.getData();
            if (contactUri != null && pendingSetting != null) {
                String msg = getString(pendingSetting.getProgressTextRes());
                onlineStatusText.setText(msg);
                onlineStatusText.setVisibility(View.VISIBLE);
                showWaiting();
                applyRingtone(currentRingtone, pendingSetting);
                pendingSetting = null;
            }
        } catch (Exception e) {
            AppHelper.logError(e, "Set Ringtone for Contact error");
        }
        return true;
    }

    /**
     * Re-renders the screen after currentPosition changes. It resets the flipper, equalizer,
     * timers and setting panel, then loads and plays the new item only when the position is in
     * range. The direction passed to loadCurrent comes from previousPosition, so moveNext and
     * movePrevious must set it first. Outside the range, the buttons and icons below still
     * describe the previous ringtone.
     */
    private void refreshUi() {
        flipped = false;
        showFirstPage();
        hideEqualizer();
        cancelTimers();
        hideSettingPanel();
        // The argument means "disable", so the previous button greys out at position 0 or below.
        setPreviousEnabled(currentPosition <= 0);
        if (currentPosition >= 0 && currentPosition < ringtoneCount) {
            loadCurrent(previousPosition < currentPosition);
            setNextEnabled(!hasNext());
            playCurrent();
        }
        updateDownloadButton();
        updateFavoriteIcon();
        loadNativeAd();
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }
        // Clears the reward-shown flag for the new ringtone, so a reward watched for the last item
        // does not carry over.
        AppConfig.getInstance().putBoolean("displayed_reward", false);
    }

    /**
     * Routes a setting request. Downloads that still need a reward open the watch-ads dialog.
     * Allowed downloads run at once when storage permission is held, otherwise they go through the
     * download confirm dialog, whose answer DownloadConfirmReceiver handles. Every other type
     * opens the setting confirm dialog, and SettingConfirmReceiver continues from there.
     */
    private void startSetting(RingtoneType type) {
        Intent intent;
        if (type == RingtoneType.DOWNLOAD) {
            if (!canDownloadNow()) {
                intent = new Intent(getApplicationContext(), DialogConfirmWatchAds.class);
                startActivity(intent);
                if (RingtonePlayer.getInstance().isPlaying()) {
                    RingtonePlayer.getInstance().pause();
                }
                return;
            }
            if (hasStoragePermission(getApplicationContext())) {
                applySetting(type);
            } else {
                intent = new Intent(getApplicationContext(), DialogConfirmDownload.class);
                startActivity(intent);
            }
        } else {
            intent = new Intent(getApplicationContext(), DialogConfirmSetting.class);
            startActivity(intent);
        }
    }

    /**
     * Applies a registered URI. A null URI fails, except for a DOWNLOAD of a ringtone that is
     * already offline. System types go through RingtoneManager. CONTACT_RINGTONE writes the
     * contact's custom ringtone column, and is skipped without an error when no contact was
     * picked. A SecurityException gets the permission toast, and other failures get the type's
     * failure text. For DOWNLOAD, showToast separates a fresh download (counted and announced)
     * from a file that was already on the device.
     */
    private void setAsRingtone(Uri uri, RingtoneType type, Ringtone ringtone, boolean showToast) {
        if (uri == null && (type != RingtoneType.DOWNLOAD || ringtone.isOnline())) {
            showMessage(type.getFailedTextRes());
        } else {
            if (type != RingtoneType.DOWNLOAD) {
                try {
                    if (type != RingtoneType.CONTACT_RINGTONE) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type.getRingtoneManagerType(), uri);
                    } else {
                        if (contactUri != null) {
                            ContentValues values = new ContentValues(1);
                            values.put("custom_ringtone", uri.toString());
                            getContentResolver().update(contactUri, values, null, null);
                        }
                    }
                    AppHelper.countSetRingtone();
                    // Recorded only after the write succeeded, so the success mock screen and
                    // feedback tag use the type that was actually applied.
                    currentSetting = type;
                    // A new setting gets a new preview.
                    previewRingtone = null;
                    pendingUri = uri;
                    Intent successIntent = new Intent(this, DialogSettingRingtoneSuccess.class);
                    successIntent.putExtra("confirm_setting_success", type.getSuccessDialogKey());
                    startActivity(successIntent);
                } catch (Exception e) {
                    AppHelper.logError(e, "DetailActivity", "Exception");
                    if (e instanceof SecurityException) {
                        showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                    } else {
                        showMessage(type.getFailedTextRes());
                    }
                }
            } else if (showToast) {
                AppHelper.countSetRingtone();
                showMessage(type.getSuccessTextRes());
                updateDownloadButton();
                AppConfig.getInstance().increaseDownloadCount();
            } else {
                showMessage(R.string.ringtone_already_downloaded);
            }
            // Logged on every path that gets past the null-URI check, including ones where the
            // write failed.
            Analytics.getInstance().logEventWithParams("SetRingtone", "", "", 1);
        }
    }

    /**
     * Gives every mapped view its type tag, the shared click listener and the app typeface.
     * Typefaces are applied only to TextViews, so icon views keep their look.
     */
    private void bindSettingViews(View parent) {
        Typeface typeface = AppHelper.getTypeface(getApplicationContext());
        for (int i = 0; i < iconTypeMap.size(); i++) {
            int viewId = iconTypeMap.keyAt(i);
            RingtoneType type = iconTypeMap.valueAt(i);
            bindSettingView(parent, viewId, type, typeface);
        }
    }

    private void bindSettingView(View parent, int viewId, RingtoneType type, Typeface typeface) {
        View view = parent.findViewById(viewId);
        view.setTag(type);
        view.setOnClickListener(typeClickListener);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    private void showFirstPage() {
        if (!showingFirst) {
            showingFirst = true;
            flipper.setDisplayedChild(0);
        }
    }

    // Reports each ringtone id only once per process
    private void trackDownload(Ringtone ringtone, RingtoneType type) {
        // Ids that do not parse, or parse to zero or less, are never cached or reported.
        String id = ringtone.getId();
        Integer key = parseIntOrZero(id);
        // addIfAbsent checks and inserts in one step, so two tasks finishing together cannot both
        // report the same id.
        if (key > 0 && requestedIds.addIfAbsent(key)) {
            // Caches the ringtone the task finished with, even if the user has moved on.
            CacheManager.getInstance().addRingtone(ringtone, type.getActionKey());
            // The server is told the action key of the type, so a download and an alarm setting
            // are reported with different keys.
            String[] params = {id, type.getActionKey()};
            new RingtoneStatsTask().execute(params);
        }
    }

    private void hideEqualizer() {
        // isAnimating returns a boxed Boolean that may be null, so it is checked for null before
        // unboxing.
        if (equalizer != null && equalizer.isAnimating() != null && equalizer.isAnimating()) {
            equalizer.stopAnimating();
            equalizer.setVisibility(View.GONE);
        }
    }

    private void hideSettingPanel() {
        if (settingShown) {
            toggleSettingPanel(false);
        }
    }

    /**
     * Toggles the download and delete actions by whether the ringtone is online. Offline ringtones
     * can only be deleted. Online ones show the reward-viewed icon once canDownloadNow allows the
     * download, and get a container 60 dp high.
     */
    private void updateDownloadButton() {
        if (!currentRingtone.isOnline()) {
            downloadIcon.setVisibility(View.GONE);
            findViewById(R.id.text_set_download).setVisibility(View.GONE);
            findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.text_delete).setVisibility(View.VISIBLE);
            updateSettingIcons(false);
        } else {
            int iconRes = canDownloadNow() ? R.drawable.img_button_download_viewed_reward : R.drawable.img_button_download_click;
            downloadIcon.setImageResource(iconRes);
            setViewHeight(downloadContainer, 60);
            downloadIcon.setVisibility(View.VISIBLE);
            findViewById(R.id.text_set_download).setVisibility(View.VISIBLE);
            findViewById(R.id.icon_delete).setVisibility(View.GONE);
            findViewById(R.id.text_delete).setVisibility(View.GONE);
            updateSettingIcons(true);
        }
    }

    private void showRewardedDownloadIcon() {
        int iconRes = R.drawable.img_button_download_viewed_reward;
        downloadIcon.setImageResource(iconRes);
    }

    private void updateFavoriteIcon() {
        if (AppHelper.isFavorite(getApplicationContext(), currentRingtone)) {
            ((ImageView) findViewById(R.id.icon_favorite)).setImageResource(R.drawable.icon_favorite_active);
        } else {
            ((ImageView) findViewById(R.id.icon_favorite)).setImageResource(R.drawable.icon_favorite_detail);
        }
    }

    /**
     * Heights are given in dp and converted with the system density, so 60 dp at density 3.0
     * becomes 180 pixels.
     */
    private void setViewHeight(View view, int heightDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = dpToPx(heightDp);
        view.setLayoutParams(params);
    }

    /**
     * Schedules the question when the open count has reached adCount and is a multiple of 5. With
     * adCount 7, counts 10, 15 and 20 qualify, but 5 and 7 do not. needQuestion is never cleared
     * in this class, so every later setting request on this instance goes through the question
     * dialog.
     */
    private void maybeScheduleQuestion() {
        if (AppHelper.getOpenCount() >= adCount && AppHelper.getOpenCount() % 5 == 0) {
            needQuestion = true;
            AppHelper.onQuestionScheduled();
        }
    }

    // Skips a native ad placeholder in the direction of travel
    private void loadCurrent(boolean movingForward) {
        // Only one placeholder is skipped, and currentPosition moves with it so the stored
        // position stays on the ringtone shown. With [A, ad, B], moving forward from 0 lands on 2
        // and shows B. An index outside the list is logged, and the previous ringtone stays
        // current.
        try {
            currentRingtone = ringtoneList.get(currentPosition);
            if (currentRingtone.getId().equalsIgnoreCase("nativeAd")) {
                if (movingForward) {
                    currentPosition++;
                } else {
                    currentPosition--;
                }
                currentRingtone = ringtoneList.get(currentPosition);
            }
            nameText.setText(currentRingtone.getName());
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * Offline ringtones already have a file, so they are registered and set on this thread, with
     * showToast false. Online ringtones, or an offline path that throws, go to SetRingtoneTask.
     * ringtoneCached and pendingUri are reset first, because the task overwrites them from its
     * worker thread.
     */
    private void applyRingtone(Ringtone ringtone, RingtoneType type) {
        try {
            if (!ringtone.isOnline()) {
                Uri uri = createMediaUri(ringtone, type);
                setAsRingtone(uri, type, ringtone, false);
                return;
            }
        } catch (Exception e) {
            AppHelper.logError(e, "setRingtone");
        }
        ringtoneCached = true;
        pendingUri = null;
        setTask = new SetRingtoneTask(this);
        setTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SetRequest(ringtone, type));
    }

    private boolean isCutAppInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.techpro.cutringtone", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Runs once the user has confirmed a setting. Contact ringtones open the picker when
     * hasContactPermission(true) allows it. Other types are applied at once when
     * requestWriteSettingsIfNeeded returns false. Otherwise awaitingResult lets onResume or
     * onActivityResult finish the setting after the system screen returns.
     */
    private void onSettingPermissionGranted(RingtoneType type) {
        awaitingResult = true;
        questionAsked = false;
        if (pendingSetting == RingtoneType.CONTACT_RINGTONE) {
            contactPickRequested = false;
            if (hasContactPermission(true)) {
                pickContact();
                return;
            }
            return;
        }
        if (!requestWriteSettingsIfNeeded()) {
            applySetting(type);
        }
    }

    /**
     * Stops whatever is playing and triggers the play/pause handler as if its button were tapped,
     * so the current item starts with the same id check.
     */
    private void playCurrent() {
        player.stop();
        ringtoneProgress.setProgress(0);
        pauseClickListener.onClick(playingStatusIcon);
    }

    /**
     * Shows the mock screen for the last type set: the alarm mock for ALARM, the SMS mock for
     * NOTIFICATION, and the call mock for anything else, including contact ringtones.
     */
    private void showSettingSuccess() {
        fakeContainer.setVisibility(View.VISIBLE);
        fakeCallContainer.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        View view = fakeCallContainer;
        if (currentSetting == RingtoneType.ALARM) {
            view = fakeAlarmContainer;
        } else if (currentSetting == RingtoneType.NOTIFICATION) {
            view = fakeSmsContainer;
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Stops only the auto-advance countdown and hides the next-title banner. The PlaybackTimer
     * keeps running.
     */
    private void cancelTimers() {
        if (nextTimer != null) {
            nextTimer.cancel();
        }
        setNextLayoutVisible(false);
    }

    private void showAd(boolean force) {
        if (!adDisplayed) {
            adDisplayed = true;
            InterstitialAdManager.getInstance().requestShow(force);
        }
    }

    /**
     * Flipping to the ad page needs a loaded native ad and a ringtone at least 15 seconds long
     * that is still playing, and happens only once per playback.
     */
    private boolean shouldShowAd() {
        return !flipped && nativeAd != null && player.getDuration() >= 15000 && player.isPlaying();
    }

    private void flipToNext() {
        if (!flipped) {
            showingFirst = false;
            flipper.showNext();
            flipped = true;
        }
    }

    private void sendCloseBroadcast() {
        Intent refreshIntent = new Intent("ShowDownloaded");
        getApplicationContext().sendBroadcast(refreshIntent);
        finish();
    }

    /**
     * A single PlaybackTimer is reused. Cancel followed by start makes it count its full 100
     * seconds again from each onPlaying.
     */
    private void restartTimer() {
        if (playbackTimer == null) {
            playbackTimer = new PlaybackTimer();
        }
        playbackTimer.cancel();
        playbackTimer.start();
    }

    /**
     * Needs the permission checked with request code 111. When that check returns false, nothing
     * happens here, and onRequestPermissionsResult receives the answer. On confirm, the file is
     * deleted, the cached lists are dropped, and the ringtone is marked online with no file, so
     * both observer groups show it as not downloaded before the screen closes.
     */
    private void confirmDelete() {
        if (!checkPermission(111)) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.confirm_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RingtonePlayer.getInstance().stop();
                        AppHelper.deleteRingtoneFile(getApplicationContext(), currentRingtone.getFile(), deleteListener);
                        AppHelper.cachedDownloads = null;
                        AppHelper.cachedLocalRingtones = null;
                        currentRingtone.online(true).file("");
                        for (EventListener listener : RingtoneObservers.getObservers()) {
                            listener.onEvent(new EventMessage<>("UpdateDownload", currentRingtone));
                        }
                        for (EventListener listener : CollectionObservers.getObservers()) {
                            listener.onEvent(new EventMessage<>("UpdateDownload", currentRingtone));
                        }
                        finish();
                        Analytics.getInstance().logEvent("DeleteRingtone", 1);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
        // Opening the dialog sets "showAppOpenAds" to false.
        AppConfig.getInstance().putBoolean("showAppOpenAds", false);
    }

    /**
     * Fills the "Next:" banner, with the label in white and the title in green. If the next slot
     * is a placeholder, the title comes from the slot after it. With 10 items at position 7 and a
     * placeholder at 8, the title comes from 9.
     */
    private void showNextRingtone() {
        try {
            if (hasNext()) {
                nextRingtone = ringtoneList.get(currentPosition + 1);
                if (nextRingtone.getId().equalsIgnoreCase("nativeAd")) {
                    int nextIndex = currentPosition < ringtoneList.size() - 1 ? currentPosition + 2 : currentPosition;
                    nextRingtone = ringtoneList.get(nextIndex);
                }
                Spannable spanString = new SpannableString(getResources().getString(R.string.next_ringtone) + ": ");
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nextNameText.setText(spanString);
                spanString = new SpannableString(nextRingtone.getName());
                spanString.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nextNameText.append(spanString);
                setNextLayoutVisible(true);
            } else {
                setNextLayoutVisible(false);
            }
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * The argument means "disable": true dims the next button to half alpha and turns it off.
     */
    private void setNextEnabled(boolean disable) {
        if (disable) {
            findViewById(R.id.icon_play_next).setAlpha(0.5f);
            findViewById(R.id.icon_play_next).setEnabled(false);
        } else {
            findViewById(R.id.icon_play_next).setAlpha(1.0f);
            findViewById(R.id.icon_play_next).setEnabled(true);
        }
    }

    private void setNextLayoutVisible(boolean visible) {
        if (visible) {
            if (findViewById(R.id.icon_next_detail) != null) {
                ((ImageView) findViewById(R.id.icon_next_detail)).setImageResource(R.drawable.icon_next_title_bar);
            }
            nextLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.GONE);
        }
    }

    private void setPreviousEnabled(boolean disable) {
        if (disable) {
            findViewById(R.id.icon_play_pre).setAlpha(0.5f);
            findViewById(R.id.icon_play_pre).setEnabled(false);
        } else {
            findViewById(R.id.icon_play_pre).setAlpha(1.0f);
            findViewById(R.id.icon_play_pre).setEnabled(true);
        }
    }

    /**
     * Expanding shows the panel with its animation and, on large screens, hides the invite block.
     * Collapsing sets settingShown false at once but makes the panel invisible and restores the
     * invite block only when the hide animation ends.
     */
    private void toggleSettingPanel(boolean expand) {
        if (expand) {
            settingShown = true;
            settingLayout.setVisibility(View.VISIBLE);
            if (screenInches() > AppHelper.largeScreenInches) {
                findViewById(R.id.layout_invite_cut_ringtone).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide_setting_default));
                findViewById(R.id.layout_invite_cut_ringtone).setVisibility(View.INVISIBLE);
            }
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show_setting_default);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            settingLayout.setAnimation(anim);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide_setting_default);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    settingLayout.setVisibility(View.INVISIBLE);
                    if (screenInches() > AppHelper.largeScreenInches) {
                        Animation animShow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show_setting_default);
                        findViewById(R.id.layout_invite_cut_ringtone).setAnimation(animShow);
                        findViewById(R.id.layout_invite_cut_ringtone).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            settingLayout.startAnimation(anim);
            settingShown = false;
        }
    }

    /**
     * Online ringtones (active true) get the disabled setting image, because settings need a
     * downloaded file. Offline ones get the clickable image.
     */
    private void updateSettingIcons(boolean active) {
        settingIcon.setImageResource(active ? R.drawable.img_button_setting_disable : R.drawable.img_button_setting_click);
        settingIcon.setBackgroundResource(active ? R.drawable.bg_icon_feature_detail : R.drawable.bg_icon_download_detail);
    }

    /**
     * Exit path after a setting. While the app has not been rated and feedback has not been shown,
     * it broadcasts a feedback request tagged "<action key>_<ringtone id>", using "1000000" when
     * no ringtone is loaded, and closes. Otherwise it asks for a forced interstitial.
     */
    private void showRateOrFinish() {
        if (!AppConfig.getInstance().getFlag("rate_app_key") && !getMainApplication().isFeedbackShown()) {
            String ringtoneId = currentRingtone != null ? currentRingtone.getId() : "1000000";
            String tag = currentSetting.getActionKey() + "_" + ringtoneId;
            Intent intent = new Intent("ShowDialogInviteReceiver");
            intent.putExtra("TypeFeedbackKey", tag);
            getApplicationContext().sendBroadcast(intent);
            finish();
        } else {
            showAd(true);
        }
    }

    private static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Short toast. showToast posts to the UI thread, so background code such as createMediaUri can
     * call it.
     */
    private void showMessage(int message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * AppHelper.toggleFavorite returns true when the ringtone is now a favorite. The FAVORITE
     * failure text is used as the removal message. Both observer groups are told, so the other
     * lists refresh their hearts.
     */
    private void toggleFavorite() {
        ImageView icon = findViewById(R.id.icon_favorite);
        boolean added = AppHelper.toggleFavorite(getApplicationContext(), currentRingtone);
        if (added) {
            showMessage(RingtoneType.FAVORITE.getSuccessTextRes());
            icon.setImageResource(R.drawable.icon_favorite_active);
        } else {
            icon.setImageResource(R.drawable.icon_favorite_detail);
            showMessage(RingtoneType.FAVORITE.getFailedTextRes());
        }

        for (EventListener l : CollectionObservers.getObservers()) {
            l.onEvent(new EventMessage<>("UpdateFavorite", currentRingtone));
        }
        for (EventListener l : RingtoneObservers.getObservers()) {
            l.onEvent(new EventMessage<>("UpdateFavorite", currentRingtone));
        }
    }

    /**
     * questionAsked keeps onResume from completing a setting while the dialog is open.
     * UnlockReceiver handles the answer.
     */
    private void showQuestion() {
        questionAsked = true;
        startActivity(new Intent(this, DialogRingtoneQuestion.class));
    }

    // Screen diagonal in inches
    private double screenInches() {
        // density times 160 gives pixels per inch, so dividing each dimension by it gives inches.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A 1080 x 1920 screen at density 3.0 gives 2.25 and 4.0 inches, so a diagonal of about
        // 4.59.
        double density = dm.density * 160.0f;
        double widthSquared = Math.pow(dm.widthPixels / density, 2);
        double inches = Math.sqrt(Math.pow(dm.heightPixels / density, 2.0) + widthSquared);
        AppHelper.logDebug("inches: {}", inches + ",widthSquared : " + widthSquared);
        return inches;
    }

    /**
     * Three-second countdown shown on the next icon. Ticks swap the icon through the 3, 2 and 1
     * images, with every count below 2 showing the 1 image. When it finishes, it restores the
     * plain icon and moves to the next item. Any running countdown is cancelled first, and layouts
     * without the icon skip the countdown.
     */
    private void startCountdown() {
        try {
            ImageView icon = findViewById(R.id.icon_next_detail);
            if (icon == null) {
                return;
            }

            if (nextTimer != null) {
                nextTimer.cancel();
            }

            nextTimer = new CountDownTimer(3000, 1000) {
                int count = 3;

                @Override
                public void onFinish() {
                    icon.setImageResource(R.drawable.icon_next_title_bar);
                    moveNext();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (count == 3) {
                        icon.setImageResource(R.drawable.icon_next_title_bar_3);
                    } else if (count == 2) {
                        icon.setImageResource(R.drawable.icon_next_title_bar_2);
                    } else {
                        icon.setImageResource(R.drawable.icon_next_title_bar_1);
                    }
                    count--;
                }
            };
            nextTimer.start();
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input, which trackDownload treats as not
     * reportable.
     */
    private static Integer parseIntOrZero(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public String getBannerAdUnitId() {
        return getString(R.string.admod_ad_detail_banner_unit_id);
    }

    // Registers the ringtone file in MediaStore, updating the existing row when there is one
    private Uri createMediaUri(Ringtone ringtone, RingtoneType type) {
        // Returns null for a null type, a file that could not be created, or any exception. It
        // also stores the new file path on the ringtone. It runs on the SetRingtoneTask worker
        // thread as well as on the main thread.
        if (type == null) {
            return null;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            RingtoneType[] types = RingtoneType.values();

            // Each type's MediaStore flag column is set true only for the requested type and false
            // for the others. Setting ALARM marks the file as an alarm and clears its ringtone and
            // notification flags.
            for (RingtoneType ringtoneType : types) {
                boolean add = ringtoneType.getMediaColumn().equals(type.getMediaColumn());
                values.put(ringtoneType.getMediaColumn(), add);
            }

            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            File file = AppHelper.createRingtoneFile(this, ringtone, type);
            if (file == null) {
                showMessage(R.string.permission_denied);
                return null;
            }
            ringtone.file(file.getPath());

            values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());

            Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            String whereClause = MediaStore.MediaColumns.DATA + "=?";
            String[] whereArgs = {file.getAbsolutePath()};

            Cursor cursor = getContentResolver().query(baseUri, null, whereClause, whereArgs, null);
            // A file path already in MediaStore gets its row updated and its existing id appended
            // to the URI. A new path is inserted.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                getContentResolver().update(baseUri, values, whereClause, whereArgs);
                long rowId = Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                cursor.close();
                return ContentUris.withAppendedId(baseUri, rowId);
            } else {
                if (cursor != null) cursor.close();
                return getContentResolver().insert(baseUri, values);
            }
        } catch (Exception e) {
            AppHelper.logError(e, "DetailActivity", "Exception");
        }
        return null;
    }

    private boolean hasNext() {
        // True only when an item exists after the current one. With 10 items, position 8 has a
        // next item and position 9 does not, nor does position 8 when slot 9 is an ad placeholder.
        return ringtoneCount > 0 && ringtoneCount > currentPosition + 1 && !(ringtoneCount == currentPosition + 2
                && ringtoneList.get(currentPosition + 1).getId().equalsIgnoreCase("nativeAd"));
    }

    private void hideFakeViews() {
        fakeContainer.setVisibility(View.GONE);
        fakeCallContainer.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
    }

    /**
     * Returns to the first page only if the flipper was flipped, then cancels the PlaybackTimer so
     * it cannot flip again until restarted.
     */
    private void resetFlipper() {
        if (flipped) {
            showingFirst = true;
            flipper.showPrevious();
        }
        flipped = false;
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }
    }

    private void setupEqualizer() {
        equalizer = findViewById(R.id.equalizer);
        equalizer.setBarWidth(barWidth);
    }

    /**
     * Wires up the mock call, alarm and SMS screens shown after a successful setting. Each one is
     * stamped with the current time and date. All of their containers and the two call buttons
     * route to the branch of onClick that stops the preview and leaves.
     */
    private void setupFakeViews() {
        setAnimScale(findViewById(R.id.icon_accept_call));
        setAnimAlarmRotate(findViewById(R.id.icon_fake_alarm));
        fakeContainer = findViewById(R.id.container_show_fake);
        fakeCallContainer = findViewById(R.id.container_fake_call);
        fakeCallContainer.setOnClickListener(this);
        fakeAlarmContainer = findViewById(R.id.container_fake_alarm);
        fakeAlarmContainer.setOnClickListener(this);
        fakeSmsContainer = findViewById(R.id.container_fake_sms);
        fakeSmsContainer.setOnClickListener(this);
        findViewById(R.id.icon_decline_call).setOnClickListener(this);
        findViewById(R.id.icon_accept_call).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_time_alarm)).setText(AppHelper.timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_time_sms)).setText(AppHelper.timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_time_day_sms)).setText(AppHelper.dateFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_msg_fake_sms_time_day)).setText(AppHelper.dateFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_msg_fake_sms_time)).setText(AppHelper.timeFormat.format(Calendar.getInstance().getTime()));
    }

    private void updateInviteButton() {
        if (isCutAppInstalled()) {
            ((TextView) findViewById(R.id.btn_invite_cut)).setText(R.string.open_invite_cut);
        } else {
            ((TextView) findViewById(R.id.btn_invite_cut)).setText(R.string.install_invite_cut);
        }
    }

    /**
     * unlockedIds is kept in AppConfig under "list_id_ringtone", which onUserEarnedReward adds to.
     */
    private boolean canDownloadNow() {
        Set<String> downloadedIds = AppConfig.getInstance().getStringSet("list_id_ringtone");
        // Download is allowed without a reward when the config does not require one, or when
        // rewardLoaded is true, or when this id was already unlocked. rewardLoaded becomes true in
        // onAdLoadFailed and false in onRewardedAdLoaded.
        return !AppConfig.getInstance().isRewardRequired() || this.rewardLoaded
                || downloadedIds.contains(currentRingtone.getId());
    }

    /**
     * Builds the screen. Both position fields are set to the intent's position, so the first
     * loadCurrent has no direction. The ringtone shown first comes from the JSON extra, not from
     * the list. Any exception inside the try block is logged, and playback still starts. The close
     * and unlock receivers are registered outside the try, so they exist even when setup fails
     * partway.
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // The large layout is chosen by the screen's physical diagonal, not its pixel count, and
        // the same test later picks the invite button or the arrow button.
        setContentView(screenInches() > AppHelper.largeScreenInches ? R.layout.activity_detail : R.layout.activity_detail_small);
        player = RingtonePlayer.getInstance();

        previousPosition = currentPosition = getIntent().getExtras().getInt("KeyPositionRingtone");

        prepareWaiting();
        getSupportActionBar().hide();
        try {
            String ringtoneJson = getIntent().getExtras().getString("KeyRingtone");
            currentRingtone = new Gson().fromJson(ringtoneJson, Ringtone.class);
            ringtoneCount = ringtoneList.size();
            settingIcon = findViewById(R.id.icon_setting);
            settingIcon.setOnClickListener(this);
            setPreviousEnabled(currentPosition <= 0);
            setNextEnabled(!hasNext());
            findViewById(R.id.icon_play_pre).setOnClickListener(this);
            findViewById(R.id.icon_play_next).setOnClickListener(this);
            nextLayout = findViewById(R.id.layout_next_ringtone);

            playingStatusIcon = findViewById(R.id.icon_playing_status);
            pauseStatusIcon = findViewById(R.id.icon_pause_status);
            pauseStatusIcon.setOnClickListener(pauseClickListener);
            findViewById(R.id.layout_icon_back_detail).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            waitingProgress = findViewById(R.id.progress_bar_waiting);
            onlineStatusText = findViewById(R.id.text_set_online);
            onlineStatusText.setVisibility(View.GONE);
            downloadContainer = findViewById(R.id.containerDownload);
            downloadIcon = findViewById(R.id.icon_set_download);
            findViewById(R.id.icon_delete).setOnClickListener(this);
            findViewById(R.id.text_delete).setOnClickListener(this);
            // Large screens get the invite button. Small screens get an arrow that opens the
            // setting panel, but only for downloaded ringtones.
            if (screenInches() > AppHelper.largeScreenInches) {
                updateInviteButton();
                findViewById(R.id.btn_invite_cut).setOnClickListener(v -> onInviteClick(v));
            } else {
                findViewById(R.id.button_down_arrow).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentRingtone.isOnline()) {
                            showToast(R.string.toast_need_download, Toast.LENGTH_LONG);
                        } else {
                            cancelTimers();
                            toggleSettingPanel(!settingShown);
                        }
                    }
                });
            }
            nextNameText = findViewById(R.id.next_ringtone_name);
            nameText = findViewById(R.id.name_ringtone);
            nameText.setText(currentRingtone.getName());
            ringtoneProgress = findViewById(R.id.progressBar);
            ringtoneProgress.setClickable(false);
            ringtoneProgress.setEnabled(false);
            findViewById(R.id.icon_next_detail).setOnClickListener(this);
            findViewById(R.id.next_ringtone_name).setOnClickListener(this);
            findViewById(R.id.container_detail).setOnClickListener(this);
            settingLayout = findViewById(R.id.layout_setting_default);
            updateDownloadButton();
            updateFavoriteIcon();
            setupEqualizer();
            adContainer = findViewById(R.id.ad_place_detail);
            loadNativeAd();

            flipper = findViewById(R.id.viewFlipper);
            // Posted so it runs after layout, when the flipper has a real size. The equalizer then
            // fills the lower half and gets one bar per barWidth of width.
            flipper.post(new Runnable() {
                @Override
                public void run() {
                    int screenWidth = flipper.getWidth();
                    int barCount = screenWidth / barWidth;
                    int halfScreenHeight = flipper.getHeight() / 2;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfScreenHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    equalizer.setLayoutParams(params);
                    equalizer.setBarCount(barCount);
                }
            });

            flipper.setAutoStart(false);

            Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);

            bindSettingViews(findViewById(screenInches() > AppHelper.largeScreenInches ? R.id.container_detail : R.id.layout_detail_ringtone));

            // The setting panel must be bound before the question is scheduled and before the
            // receivers that continue a setting are registered.
            adCount = AppConfig.getInstance().getInt("ad_count", adCount);
            maybeScheduleQuestion();
            setupFakeViews();
            settingReceiver = new SettingConfirmReceiver();
            registerAppReceiver(settingReceiver, new IntentFilter("confirmSettingRingtone"));
            downloadReceiver = new DownloadConfirmReceiver();
            registerAppReceiver(downloadReceiver, new IntentFilter("confirm_download"));
            watchAdsReceiver = new WatchAdsReceiver();
            registerAppReceiver(watchAdsReceiver, new IntentFilter("confirmWatchAds"));
            // The shared player keeps these listeners. onDestroy detaches the finish listener.
            player.setStateListener(playerListener);
            player.setFinishListener(finishListener);
            InterstitialAdManager.getInstance().updateConfig();
            AppHelper.onDetailCreated();
        } catch (Exception e) {
            AppHelper.logError(e, "Error: ");
        }

        playCurrent();

        closeReceiver = new CloseReceiver();
        registerAppReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));
        unlockReceiver = new UnlockReceiver();
        registerAppReceiver(unlockReceiver, new IntentFilter("UnlockItem"));
        InterstitialAdManager.getInstance().updateConfig();
        RewardedAdManager.getInstance(this).setListener(this);
        AppConfig.getInstance().putBoolean("displayed_reward", false);
        Analytics.getInstance().logEvent("open_detail", 1);
        // The first-open hint is shown once per install, and a stored flag keeps it from showing
        // again.
        if (!AppConfig.getInstance().getBoolean("show_toast_first_open", false)) {
            showToast(R.string.toast_need_download, Toast.LENGTH_LONG);
            AppConfig.getInstance().put("show_toast_first_open", true);
        }
    }

    private void onInviteClick(View v) {
        openInviteDialog();
    }

    /**
     * Requests a new native ad, which refreshUi does on every move. A newly loaded ad destroys the
     * previous one and replaces the view in the ad container. Video ads start muted. Load failures
     * are only logged, so nativeAd keeps the older ad, or stays null.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(DetailActivity.this, getString(R.string.admod_ad_native_detail_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(final UnifiedNativeAd ad) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = ad;
                UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.native_ad_unified_detail, null);
                populateAdView(ad, adView);
                adContainer.removeAllViews();
                adContainer.addView(adView);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppHelper.logDebug("load native failed: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppHelper.logDebug("load detail native ad success");
            }
        }).build();

        adLoader.loadAd(InterstitialAdManager.getInstance().buildAdRequest());
    }

    /**
     * Stops playback before the dialog opens. The extra tells the dialog whether the cutting app
     * is installed, and CloseReceiver opens it on approval.
     */
    private void openInviteDialog() {
        RingtonePlayer.getInstance().stop();
        hideEqualizer();
        Intent intent = new Intent(DetailActivity.this, DialogConfirmInviteCut.class);
        intent.putExtra("confirm_invite_cutringtone", isCutAppInstalled());
        startActivity(intent);
    }

    private void showToast(final int text, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), text, duration).show();
                } catch (Exception e) {
                    AppHelper.logError(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Request code 103 is handled in onActivityResult. contactUri is cleared first, so a cancelled
     * pick leaves no earlier contact behind.
     */
    private void pickContact() {
        contactPickRequested = true;
        contactUri = null;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 103);
    }

    /**
     * After a paid reward the flag stays set so the unlocked download can continue. Otherwise
     * closing the ad clears it.
     */
    @Override
    public void onAdClosed() {
        if (rewardEarned) {
            return;
        }
        AppConfig.getInstance().putBoolean("displayed_reward", false);
    }

    /**
     * With no rewarded ad available, downloads are no longer held back by canDownloadNow.
     */
    @Override
    public void onAdLoadFailed() {
        rewardLoaded = true;
    }

    /**
     * Cancels the running set task and stops the shared player, so neither keeps working for a
     * closed screen.
     */
    @Override
    public void finish() {
        if (setTask != null) {
            setTask.cancel(true);
            setTask = null;
        }
        RingtonePlayer.getInstance().stop();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 222 is the return from the write-settings screen, and 103 the contact picker.
        // Contact settings are skipped under 222 because they go through the picker.
        if (requestCode == 222) {
            if (pendingSetting != RingtoneType.CONTACT_RINGTONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    if (checkPermission(111)) {
                        applySetting(pendingSetting);
                    }
                } else {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == 103) {
            awaitingResult = false;
            if (resultCode == RESULT_OK) {
                if (!hasContactPermission(false)) {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                    return;
                }
                handleContactPick(data);
            }
        }
        // Every return from another activity clears the app-open ad flags.
        AppConfig.getInstance().putBoolean("showAppOpenAds", false);
        getMainApplication().setShowAds(false);
    }

    @Override
    public void onBackPressed() {
        MainApplication.getInstance().setShowAds(false);
        AppConfig.getInstance().putBoolean("showAppOpenAds", false);
        togglePreview(false);
        if (settingShown) {
            toggleSettingPanel(false);
        }
        // The first back press shows an interstitial when online and enabled by config, instead of
        // leaving. The screen closes when CloseReceiver gets the MainApplication broadcast. A
        // later press leaves normally because adDisplayed is set.
        if (!adDisplayed && NetworkUtils.isConnected(this) && AppConfig.getInstance().isBackAdEnabled()) {
            showAd(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // All five mock-screen targets end the success flow: they stop the preview, offer feedback
        // or an ad, and hide the mocks.
        if (viewId != R.id.icon_accept_call
                && viewId != R.id.icon_decline_call
                && viewId != R.id.container_fake_call
                && viewId != R.id.container_fake_alarm
                && viewId != R.id.container_fake_sms) {
            if (viewId == R.id.icon_setting) {
                if (currentRingtone.isOnline()) {
                    showToast(R.string.toast_need_download, Toast.LENGTH_LONG);
                } else {
                    cancelTimers();
                    toggleSettingPanel(!settingShown);
                }
            } else if (viewId == R.id.icon_delete || viewId == R.id.text_delete) {
                confirmDelete();
            } else if (viewId == R.id.icon_play_pre) {
                movePrevious();
            } else if (viewId == R.id.icon_play_next
                    || viewId == R.id.icon_next_detail
                    || viewId == R.id.next_ringtone_name) {
                moveNext();
            } else if (viewId == R.id.container_detail) {
                hideSettingPanel();
            }
        } else {
            togglePreview(false);
            showRateOrFinish();
            hideFakeViews();
        }
    }

    /**
     * Releases what this instance registered. Only the finish listener is removed from the shared
     * player, which outlives the activity.
     */
    @Override
    public void onDestroy() {
        if (setTask != null) {
            setTask.cancel(true);
            setTask = null;
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        if (settingReceiver != null) {
            unregisterReceiver(settingReceiver);
            settingReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (nextTimer != null) {
            nextTimer.cancel();
        }
        if (player != null) {
            player.setFinishListener(null);
        }
        if (watchAdsReceiver != null) {
            unregisterReceiver(watchAdsReceiver);
            watchAdsReceiver = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player.isActive()) {
            player.pause();
        }
        togglePreview(false);
    }

    /**
     * Code 111 is the permission checked before downloads and settings, and 102 the contact
     * permission. An empty grant array counts as granted in both. A grant applies the pending
     * setting when it is a download or when the app can already write system settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (pendingSetting == RingtoneType.DOWNLOAD) {
                    showToast(R.string.download_failed_confirm, Toast.LENGTH_LONG);
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            } else if (pendingSetting != null) {
                if (pendingSetting == RingtoneType.DOWNLOAD || Settings.System.canWrite(this)) {
                    applySetting(pendingSetting);
                }
            } else {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        } else if (requestCode == 102) {
            // The picker opens only once per request and only when a setting is still pending and
            // system settings are writable.
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && !contactPickRequested && pendingSetting != null && Settings.System.canWrite(this)) {
                pickContact();
            } else {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        }
        AppConfig.getInstance().putBoolean("showAppOpenAds", false);
        getMainApplication().setShowAds(false);
    }

    /**
     * Completes two flows that left the screen. A paid reward restarts the download through
     * startSetting, which now passes because the id was added to the unlocked set. A setting that
     * waited for the write-settings screen is applied, or goes to the contact picker, once that
     * permission is present and no question dialog is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rewardEarned) {
            startSetting(RingtoneType.DOWNLOAD);
            Analytics.getInstance().logEvent("view_rewarded", 1);
            rewardEarned = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !questionAsked
                && awaitingResult
                && pendingSetting != null
                && Settings.System.canWrite(this)) {
            if (pendingSetting == RingtoneType.CONTACT_RINGTONE) {
                if (!contactPickRequested && hasContactPermission(false)) {
                    pickContact();
                }
            } else if (hasStoragePermission(getApplicationContext())) {
                applySetting(pendingSetting);
            }
        }
        AppHelper.onDetailResumed();
    }

    @Override
    public void onRewardedAdLoaded() {
        rewardLoaded = false;
    }

    /**
     * The reward is saved per ringtone id in "list_id_ringtone", so canDownloadNow lets that id
     * through on later visits as well.
     */
    @Override
    public void onUserEarnedReward(RewardItem item) {
        rewardEarned = true;
        AppConfig.getInstance().putBoolean("displayed_reward", true);
        showRewardedDownloadIcon();
        AppConfig.getInstance().put("showRewardAdsCount", 0);
        Set<String> unlockedIds = AppConfig.getInstance().getStringSet("list_id_ringtone");
        unlockedIds.add(currentRingtone.getId());
        AppConfig.getInstance().putStringSet("list_id_ringtone", unlockedIds);
    }

    /**
     * Downloads and registers an online ringtone off the main thread. It holds the activity
     * weakly, so a closed screen is skipped rather than kept alive. doInBackground writes
     * pendingUri and ringtoneCached on the activity. onPostExecute reads them back on the main
     * thread, then caches, applies and reports the ringtone.
     */
    private static class SetRingtoneTask extends AsyncTask<SetRequest, Integer, Ringtone> {
        private RingtoneType setting;
        private WeakReference<DetailActivity> activityRef;

        private SetRingtoneTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Ringtone doInBackground(SetRequest... params) {
            DetailActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return null;
            }
            SetRequest request = params[0];
            Ringtone ringtone = request.ringtone;
            setting = request.setting;
            activity.pendingUri = activity.createMediaUri(ringtone, request.setting);
            activity.ringtoneCached = activity.pendingUri != null;
            return ringtone;
        }

        @Override
        public void onPostExecute(Ringtone ringtone) {
            DetailActivity activity = activityRef.get();
            // Nothing runs when the activity has gone or no ringtone came back.
            if (activity == null || activity.getApplicationContext() == null || ringtone == null) {
                cancel(true);
            } else {
                activity.onlineStatusText.setVisibility(View.GONE);
                activity.hideWaiting();
                try {
                    if (!activity.ringtoneCached && setting != null) {
                        activity.showMessage(setting.getFailedTextRes());
                        return;
                    }
                    if (activity.ringtoneCached) {
                        AppConfig config = AppConfig.getInstance();
                        Set<String> ringtones = config.getStringSet("cached_data_down");
                        // Saves the ringtone as offline, with an index one past the current set
                        // size. A set of four entries gives index 5. cachedDownloads is then
                        // cleared, so the next read rebuilds the list.
                        ringtones.add(ringtone.online(false).setIndex(ringtones.size() + 1).toString());
                        config.putStringSet("cached_data_down", ringtones);
                        AppHelper.cachedDownloads = null;
                        for (EventListener l : RingtoneObservers.getObservers()) {
                            l.onEvent(new EventMessage<>("UpdateDownload", ringtone));
                        }
                        for (EventListener l : CollectionObservers.getObservers()) {
                            l.onEvent(new EventMessage<>("UpdateDownload", ringtone));
                        }
                    }
                    // Marking the ringtone offline above means a cached DOWNLOAD passes here.
                    // showToast true makes setAsRingtone treat it as a fresh download.
                    if (activity.pendingUri != null || setting == RingtoneType.DOWNLOAD && !ringtone.isOnline()) {
                        activity.setAsRingtone(activity.pendingUri, setting, ringtone, true);
                    }
                    activity.trackDownload(ringtone, setting);
                } catch (Exception e) {
                    AppHelper.logError(e);
                }
            }
        }
    }

    /**
     * Reports an action for a ringtone id. The second parameter is the action key and defaults to
     * "down" when it is missing.
     */
    private static class RingtoneStatsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String type = params.length > 1 ? params[1] : "down";
            CollectionRepository.execute(ApiClient.getInstance().getService().sendAction(params[0], type), false);
            return null;
        }
    }

    /**
     * Dispatches by the "SendFrom" extra. A MainApplication broadcast closes the screen once an
     * interstitial was requested. The permission dialogs open app settings or request contact
     * permission on approval. The success dialog starts the preview or ends the flow. The invite
     * dialog launches the cutting app. A declined permission dialog falls through to the rejection
     * toast.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (MainApplication.class.getSimpleName().equalsIgnoreCase(sendFrom)) {
                if (adDisplayed) {
                    if (finishOnClose) {
                        sendCloseBroadcast();
                    }
                    finish();
                }
            } else {
                if (DialogPermissionConfirm.class.getSimpleName().equalsIgnoreCase(sendFrom)) {
                    boolean approved = intent.getBooleanExtra("isApproved", false);
                    if (approved) {
                        openAppSettings();
                        return;
                    }
                } else if (DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(sendFrom)) {
                    boolean approved = intent.getBooleanExtra("isApproved", false);
                    if (approved && pendingSetting == RingtoneType.CONTACT_RINGTONE) {
                        checkPermission(102);
                        return;
                    }
                } else if (DialogSettingRingtoneSuccess.class.getSimpleName().equals(sendFrom)) {
                    boolean isPlay = intent.getBooleanExtra("isApproved", false);
                    if (isPlay) {
                        Analytics.getInstance().logEvent("TryNewRingtone", 1);
                        showSettingSuccess();
                        togglePreview(true);
                    } else {
                        showRateOrFinish();
                    }
                    return;
                } else {
                    if (DialogConfirmInviteCut.class.getSimpleName().equals(sendFrom)
                            && intent.getBooleanExtra("isApproved", false)) {
                        openInviteCut(currentRingtone);
                    }
                    return;
                }

                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Result of the question dialog. A correct answer continues the pending setting through
     * startSetting. A wrong answer only shows a message, and a dismissal clears awaitingResult.
     */
    private class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            boolean approved = intent.getBooleanExtra("isApproved", false);
            if (DialogRingtoneQuestion.class.getSimpleName().equals(sendFrom)) {
                boolean isCorrect = intent.getBooleanExtra("isCorrect", false);
                if (approved) {
                    if (isCorrect && pendingSetting != null) {
                        startSetting(pendingSetting);
                    } else {
                        showMessage(R.string.answer_incorrect);
                    }
                } else {
                    awaitingResult = false;
                }
            }
        }
    }

    /**
     * A missing "isApproved" extra counts as approval. Either way, app-open ads are suppressed for
     * the return to this screen.
     */
    private class SettingConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSetting = intent.getBooleanExtra("isApproved", true);
            if (isSetting && DetailActivity.pendingSetting != null) {
                onSettingPermissionGranted(DetailActivity.pendingSetting);
            }
            getMainApplication().setShowAds(false);
            AppConfig.getInstance().putBoolean("showAppOpenAds", false);
        }
    }

    /**
     * A missing extra counts as approval. The download still needs the permission checked with
     * code 111, and onRequestPermissionsResult picks it up when that check fails.
     */
    private class DownloadConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isDownload = intent.getBooleanExtra("isApproved", true);
            if (isDownload) {
                if (!checkPermission(111)) {
                    return;
                }
                applySetting(RingtoneType.DOWNLOAD);
            } else {
                showMessage(R.string.download_failed_confirm);
            }
        }
    }

    /**
     * When showRewardedAd returns false, the download continues without a reward, behind the same
     * storage check as startSetting. When it returns true, onUserEarnedReward and onResume finish
     * the download.
     */
    private class WatchAdsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWatch = intent.getBooleanExtra("isApproved", true);
            if (isWatch && !RewardedAdManager.getInstance(DetailActivity.this).showRewardedAd()) {
                if (hasStoragePermission(getApplicationContext())) {
                    applySetting(RingtoneType.DOWNLOAD);
                } else {
                    Intent confirmIntent = new Intent(getApplicationContext(), DialogConfirmDownload.class);
                    startActivity(confirmIntent);
                }
            }
        }
    }

    /**
     * Runs for 100 seconds with one-second ticks, restarted on each onPlaying. After 5 seconds it
     * may flip to the ad page. Within the last 6 seconds of a ringtone of known length, it shows
     * the next title, flips back and stops. On a 30-second ringtone, a tick at 24.5 seconds leaves
     * 5.5 seconds and shows the banner.
     */
    private class PlaybackTimer extends CountDownTimer {
        private PlaybackTimer() {
            super(100000, 1000);
        }

        @Override
        public void onFinish() {
            resetFlipper();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            if (100000 - millisUntilFinished >= 5000 && shouldShowAd()) {
                flipToNext();
            }
            if (ringtonePlayer.getDuration() > 0) {
                if (ringtonePlayer.getDuration() - ringtonePlayer.getCurrentPosition() <= 6000) {
                    showNextRingtone();
                    resetFlipper();
                    cancel();
                }
            }
        }
    }

    /**
     * Carries the ringtone and setting type into SetRingtoneTask as its single parameter.
     */
    private class SetRequest {
        private Ringtone ringtone;
        private RingtoneType setting;

        private SetRequest(Ringtone ringtone, RingtoneType setting) {
            this.ringtone = ringtone;
            this.setting = setting;
        }
    }

    private static class PlaceholderTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // If this task ever runs, it throws AbstractMethodError on its worker thread.
            // onDestroy cancels it when backgroundTask holds one.
            throw new AbstractMethodError();
        }
    }
}
