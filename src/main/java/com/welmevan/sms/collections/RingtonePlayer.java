/*
 * Plays one ringtone at a time through a single shared MediaPlayer. MediaPlayer work runs on an
 * audio-priority HandlerThread, and every view and listener update is posted to the main looper.
 * play records the ringtone, its views and its source in prepareRingtone, then posts a PrepareTask
 * that sets the data source, starts a ten-second watchdog timer and calls prepareAsync; onPrepared
 * starts playback, and a ProgressUpdater then refreshes the bar about every 50 ms while playing. A
 * MediaPlayer error, the watchdog's timeout or a failed online setup calls retryPlayback, whose
 * PlayerLoadTask switches the base URL and prepares again; an error after such a reload ends in
 * stop and handleError. The playing, active, reloaded and ready flags, currentRingtone and
 * sourcePath are shared by the caller's thread, the worker thread and the main thread.
 */
package com.welmevan.sms.collections;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmevan.sms.collections.cache.CacheManager;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.util.AppHelper;
import com.welmevan.sms.collections.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class RingtonePlayer {
    /**
     * Lazily created by getInstance without locking and cleared by release, so the next
     * getInstance after a release builds a new MediaPlayer and worker thread.
     */
    private static RingtonePlayer sInstance;
    private PlayerFinishListener finishListener;
    private MediaPlayer mediaPlayer;
    private HandlerThread playerThread;
    private Handler mainHandler = null;
    private Ringtone currentRingtone;
    /**
     * The PrepareTask still queued on the worker thread; play and stop remove it from the queue
     * first, so of several quick play calls only the latest one prepares.
     */
    private PrepareTask prepareRunnable = null;
    private Runnable startRunnable = null;
    /**
     * One ProgressUpdater, created on first use and reposted again and again; stop and a pause
     * through togglePlayPause remove it from the worker queue.
     */
    private Runnable progressRunnable;
    private ProgressBar progressBar;
    private ImageView statusIcon;
    /**
     * -1 means no ringtone: stop and prepareRingtone set it back, and a ringtone id that does not
     * parse as an integer also leaves -1.
     */
    private int ringtoneId = -1;
    /**
     * Starts at 1 and is reset to 1 for each ringtone, so getProgress never divides by zero before
     * MediaPlayer reports a duration; after start it holds getDuration, and a value of zero or
     * below makes getProgress return 0.
     */
    private int durationMs = 1;
    /**
     * On API 21 and above isPlaying returns this flag rather than asking MediaPlayer;
     * prepareRingtone sets it before preparation finishes, so it is true while a ringtone is still
     * loading.
     */
    private boolean playing = false;
    /**
     * Marks a live playback session: onPrepared drops a preparation when it is false, getProgress
     * and getCurrentPosition return 0, and resetState only hides the progress bar when it is true.
     */
    private boolean active = false;
    private boolean selectMode = false;
    /**
     * Together with selectMode, picks the list icon in updateStatusIcon: icon_normal when set,
     * icon_download_status otherwise.
     */
    private boolean downloadFlag;
    private Handler workerHandler;
    private String sourcePath;
    /**
     * Checked at the start of play: a false value makes that single call restore it to true and
     * return without playing.
     */
    private boolean ready = true;
    private PlayerStateListener stateListener;
    private String pageName;
    /**
     * Set by play when the caller is a DetailActivity; hideProgress then leaves the bar visible.
     */
    private boolean inDetailPage = false;
    // Set by a reload, cleared by the next play: an error after the reload ends the attempt.
    private boolean reloaded;
    /**
     * Order matters: stop is reported first, finish only while the session is active and playing,
     * and only then does stop() clear playing and reset the MediaPlayer, since the finish test
     * would fail after it.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer playerCompletion) {
            notifyState("stop");
            if (active && isPlaying()) notifyState("finish");
            RingtonePlayer.this.stop();
        }
    };

    /**
     * Builds the one MediaPlayer on the music stream (through AudioAttributes on API 26 and above,
     * the legacy stream type below) and starts the audio-priority thread whose looper backs the
     * worker Handler made later by getWorkerHandler.
     */
    private RingtonePlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        playerThread = new HandlerThread("RingtonePlayerThread", Process.THREAD_PRIORITY_AUDIO);
        playerThread.start();
    }

    /**
     * Maps a state word to a listener call posted to the main looper. The ringtone is read now,
     * not when the post runs, so a play of another ringtone in between does not change which one
     * is reported. A null state gives onIdle, "Resume" must match with its capital letter, and
     * "finish" goes only to finishListener and reaches it even when no state listener is set.
     */
    private void notifyState(final String state) {
        final Ringtone ringtone = currentRingtone;
        runOnMainThread(new Runnable() {
            public void run() {
                if (stateListener != null) {
                    if (state == null) {
                        stateListener.onIdle(ringtone);
                    } else if ("playing".equals(state)) {
                        stateListener.onPlaying(ringtone);
                    } else if ("pause".equals(state)) {
                        stateListener.onPaused(ringtone);
                    } else if ("stop".equals(state)) {
                        /**
                         * Update ringtone current position
                         */
                        ringtone.setCurrentPosition(ringtone.getDuration());
                        // The position is set to the duration before saving, so the cached
                        // ringtone records play as having reached the end.
                        CacheManager.getInstance().saveRingtone(ringtone);
                        stateListener.onStopped(ringtone);
                    } else if ("Resume".equals(state)) {
                        // resume
                        stateListener.onResumed(ringtone);
                    } else if ("error".equals(state)) {
                        stateListener.onError(ringtone);
                    }
                }
                if ("finish".equals(state) && finishListener != null) {
                    finishListener.onFinished(ringtone);
                }
            }
        });
    }

    /**
     * showProgressBar here also schedules the progress updater; the icon and listeners are then
     * set to playing.
     */
    private void showPlaying() {
        showProgressBar();
        updateStatusIcon("playing");
        notifyState("playing");
    }

    public static RingtonePlayer getInstance() {
        if (sInstance == null) {
            sInstance = new RingtonePlayer();
        }
        return sInstance;
    }

    /**
     * Synchronized so the worker Handler is built once even when called from the main and worker
     * threads; once release has cleared playerThread it returns null.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null && playerThread != null) {
            workerHandler = new Handler(playerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * The bar is captured now, while the detail-page check is read later on the main thread when
     * the post runs.
     */
    private void hideProgress() {
        final ProgressBar bar = progressBar;
        if (bar != null) {
            runOnMainThread(new Runnable() {
                public void run() {
                    // Avoid hide seekbar in Detail Screen
                    if (inDetailPage) return;

                    bar.setProgress(0);
                    bar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Needs currentRingtone set. Ends the session UI, clears loading with a loading time of -1,
     * saves that to the cache and tells listeners. Crashlytics gets a report only with both an
     * exception and a non-empty url and only when crash reporting is on; the timer passes "" and
     * null, so a timeout is never recorded there.
     */
    private void handleError(String url, Exception e) {
        resetState();
        currentRingtone.setLoading(false).setLoadingTime(-1);
        CacheManager.getInstance().saveLoadingState(currentRingtone);
        notifyState("error");
        if (e != null && !TextUtils.isEmpty(url)) {
            if (AppConfig.getInstance().isCrashReportEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(new PlayErrorException("Play error: " + url + "\n", e));
            }
        }
    }

    /**
     * Starts the prepared MediaPlayer either on the worker thread or on the calling thread, as
     * AppConfig decides. In the worker case an earlier start that has not run yet is removed
     * first, and showPlaying runs right away, so the UI shows playing before start() has run; the
     * duration is read only after start.
     */
    private synchronized void startPlayback() {
        if (AppConfig.getInstance().isStartOnWorkerThread()) {
            if (startRunnable != null) {
                getWorkerHandler().removeCallbacks(startRunnable);
            }
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    RingtonePlayer.getInstance().mediaPlayer.start();
                    durationMs = mediaPlayer.getDuration();
                    currentRingtone.setLoading(false).setDuration(durationMs);
                    showProgressBar();
                }
            };
            getWorkerHandler().post(startRunnable);
        } else {
            mediaPlayer.start();
            durationMs = mediaPlayer.getDuration();
            currentRingtone.setLoading(false).setDuration(durationMs);
            showProgressBar();
        }
        showPlaying();
    }

    /**
     * Reposts the updater after 50 ms, about 20 progress updates a second, only while isPlaying is
     * true; once it turns false no new post is made and the chain ends.
     */
    private void scheduleProgressUpdate() {
        if (isPlaying()) {
            if (progressRunnable == null) {
                progressRunnable = new ProgressUpdater(this);
            }
            updateStatusIcon("playing");
            if (playerThread != null) {
                getWorkerHandler().postDelayed(progressRunnable, 50);
            }
        }
    }

    /**
     * The thread pool executor lets the reload run beside other AsyncTasks instead of queueing
     * behind them on the serial default.
     */
    private static void startLoadTask() {
        new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized to build the main-looper Handler once; every view and listener call in this
     * class goes through here, since callers include the worker thread.
     */
    private synchronized void runOnMainThread(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (mainHandler != null) {
            mainHandler.post(r);
        }
    }

    private void markActive() {
        active = true;
    }

    private void markInactive() {
        active = false;
    }

    /**
     * Only shows the bar and starts updates when a bar is bound; an exception is printed and
     * otherwise ignored.
     */
    private void showProgressBar() {
        runOnMainThread(new Runnable() {
            public void run() {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        scheduleProgressUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets reloaded before the reload, so if the reloaded source errors as well, onError stops and
     * reports instead of reloading again.
     */
    static void retryPlayback() {
        getInstance().reloaded = true;
        startLoadTask();
    }

    /**
     * Resets the previous session, then starts a new one: active and playing set, reloaded cleared
     * and the duration back to 1. The source is the local file when its path is non-empty and the
     * file exists, otherwise the URL; for example, a path whose file was deleted makes the
     * ringtone online with an empty file. The old ringtone is saved before it is replaced, and
     * onIdle is sent for the new one.
     */
    private void prepareRingtone(Ringtone ringtone, ProgressBar bar, ImageView icon) {
        if (isPlaying()) {
            stop();
        } else {
            resetState();
        }
        markActive();
        reloaded = false;
        durationMs = 1;
        playing = true;
        selectMode = false;
        // Views are only replaced when given, so a play with null views keeps the last bound ones.
        if (bar != null) {
            progressBar = bar;
        }
        if (icon != null) {
            statusIcon = icon;
        }
        ringtoneId = -1;
        try {
            ringtoneId = Integer.valueOf(ringtone.getId());
        } catch (Exception e) {
            AppHelper.logException(e);
        }
        sourcePath = ringtone.getFile();
        if (!TextUtils.isEmpty(sourcePath)) {
            // Local file is gone: fall back to the ringtone URL
            if (!new File(sourcePath).exists()) {
                sourcePath = ringtone.getUrl();
                ringtone.setFile("");
                ringtone.online(true);
            }
        } else {
            sourcePath = ringtone.getUrl();
        }
        if (currentRingtone != null) {
            CacheManager.getInstance().saveRingtone(currentRingtone);
        }
        currentRingtone = ringtone;
        notifyState(null);
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Percent of the track played, and when the duration is positive it also stores the position
     * in the ringtone. For example, a position of 1500 ms in a 6000 ms track gives 1500 / 6000 *
     * 100 = 25.
     */
    public int getProgress() {
        if (!active) return 0;

        try {
            if (durationMs > 0) {
                int pos = mediaPlayer.getCurrentPosition();
                currentRingtone.setCurrentPosition(pos);
                return (int) ((float) pos / durationMs * 100.0F);
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getDuration() {
        return durationMs;
    }

    public int getCurrentPosition() {
        if (!active) return 0;
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getRingtoneId() {
        return ringtoneId;
    }

    /**
     * Below API 21 any exception from MediaPlayer, including a null player after release, gives
     * false.
     */
    public boolean isPlaying() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return playing;
            else
                return mediaPlayer.isPlaying();
        } catch (Exception exc) {
            return false;
        }
    }

    protected boolean isActive() {
        return active;
    }

    /**
     * Returns early only when the session is inactive and nothing plays. The pause itself runs on
     * the worker thread and is posted only if the worker Handler already exists; it clears active
     * and playing there, while listeners and the icon are told of the pause at once.
     */
    public void pause() {
        if (!active && !isPlaying()) return;

        markActive();
        if (workerHandler != null) {
            getWorkerHandler().post(new Runnable() {
                public void run() {
                    if (isPlaying()) {
                        active = false;
                        playing = false;
                        mediaPlayer.pause();
                    }
                }
            });
        }
        notifyState("pause");
        updateStatusIcon("pause");
    }

    /**
     * Pausing stops the progress chain first. Resuming clears playing until the worker thread has
     * restarted MediaPlayer, so isPlaying is false for that gap; the resume is reported as
     * "playing", not "Resume".
     */
    public void togglePlayPause() {
        markActive();
        if (isPlaying()) {
            if (progressRunnable != null) {
                getWorkerHandler().removeCallbacks(progressRunnable);
            }
            pause();
        } else {
            playing = false;
            getWorkerHandler().post(new Runnable() {
                public void run() {
                    // Start player
                    mediaPlayer.start();
                    playing = true;
                    durationMs = mediaPlayer.getDuration();
                    showPlaying();
                    showProgressBar();
                }
            });
        }
    }

    /**
     * Needs an activity, since its class decides inDetailPage. The previous PrepareTask is dropped
     * from the queue before the new one is posted, and the task holds the activity only weakly.
     */
    public synchronized void play(Ringtone ringtone, BaseActivity activity, ProgressBar bar,
                                  ImageView icon, String pageName) {
        AppHelper.logDebug(">>>>> Play: " + ringtone.getName());
        if (ringtone.isOnline())
            AppHelper.logDebug(">>>>> PlayFile: " + ringtone.getFile());
        else
            AppHelper.logDebug(">>>>> PlayURL: " + ringtone.getUrl());

        // Check this call from DetailActivity or not
        if (activity.getClass().equals(DetailActivity.class)) inDetailPage = true;
        else inDetailPage = false;

        // When ready is false, this call only sets the flag back to true and plays nothing.
        if (!ready) {
            ready = true;
            return;
        }

        prepareRingtone(ringtone, bar, icon);
        // A null page name keeps the last one, which updateStatusIcon uses to pick icons.
        if (pageName != null) this.pageName = pageName;

        if (prepareRunnable != null) {
            getWorkerHandler().removeCallbacks(prepareRunnable);
        }

        prepareRunnable = new PrepareTask(activity);
        getWorkerHandler().post(prepareRunnable);
    }

    /**
     * playing is cleared at once, so isPlaying turns false right away, while stop and reset of
     * MediaPlayer run later on the worker thread; when nothing plays, MediaPlayer is left as is.
     * Pending progress, start and prepare work is removed from the worker queue before the UI is
     * reset.
     */
    public void stop() {
        if (isPlaying()) {
            playing = false;
            getWorkerHandler().post(new Runnable() {
                public void run() {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    } catch (Exception ex) {
                        AppHelper.logException(ex);
                    }
                }
            });
        }
        ringtoneId = -1;
        if (progressRunnable != null) {
            getWorkerHandler().removeCallbacks(progressRunnable);
        }
        if (startRunnable != null) {
            getWorkerHandler().removeCallbacks(startRunnable);
            startRunnable = null;
        }
        if (prepareRunnable != null) {
            getWorkerHandler().removeCallbacks(prepareRunnable);
            prepareRunnable = null;
        }
        resetState();
    }

    /**
     * Rebinds the views and shows the bar only during an active session; progress updates are not
     * started here.
     */
    public void bindViews(ProgressBar progressBar, ImageView ivStatus) {
        statusIcon = ivStatus;
        this.progressBar = progressBar;
        if (active && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setRingtoneId(int id) {
        ringtoneId = id;
    }

    public void setDisplayFlags(boolean selectMode, boolean downloadFlag) {
        this.selectMode = selectMode;
        this.downloadFlag = downloadFlag;
    }

    /**
     * Chooses the icon and background from the state, the view kind, selectMode and pageName, then
     * posts both to the main thread. A view with id icon_playing_status gets the detail pause or
     * play icon and background 0, which removes the background. For example, in a list on
     * "collection_ringtone", state "playing" with selectMode off gives icon_playing_collection on
     * bg_img_status_ringtone_left_unsellect. Outside the detail view the state must not be null.
     */
    public void updateStatusIcon(String state) {
        ImageView imageView = statusIcon;
        if (imageView != null) {
            boolean isDetail = imageView.getId() == R.id.icon_playing_status;
            int iconResId = R.drawable.icon_play_detail;
            int bgResId = 0;

            if (isDetail) {
                if ("pause".equals(state)) {
                    iconResId = R.drawable.icon_play_detail;
                } else if ("playing".equals(state)) {
                    iconResId = R.drawable.icon_pause_detail;
                }
            } else {
                if (selectMode) {
                    iconResId = downloadFlag ? R.drawable.icon_normal : R.drawable.icon_download_status;
                } else {
                    if ("pause".equals(state)) {
                        if ("home_ringtone".equals(this.pageName)) {
                            iconResId = R.drawable.icon_pause;
                        } else if ("collection_ringtone".equals(this.pageName)) {
                            iconResId = R.drawable.icon_pause_collection;
                        } else {
                            iconResId = R.drawable.icon_pause_profile;
                        }
                    } else if ("playing".equals(state)) {
                        if ("home_ringtone".equals(this.pageName)) {
                            iconResId = R.drawable.icon_playing;
                        } else if ("collection_ringtone".equals(this.pageName)) {
                            iconResId = R.drawable.icon_playing_collection;
                        } else {
                            iconResId = R.drawable.icon_playing_profile;
                        }
                    } else {
                        // Any other state, such as "stop", shows the download icon for an offline
                        // ringtone and the normal icon otherwise.
                        Ringtone ringtone = currentRingtone;
                        iconResId = (ringtone != null && !ringtone.isOnline()) ? R.drawable.icon_download_status : R.drawable.icon_normal;
                    }
                }

                if (selectMode || (!state.equals("playing") && !state.equals("pause"))) {
                    if ("home_ringtone".equals(pageName)) {
                        bgResId = R.drawable.bg_img_status_ringtone;
                    } else if ("collection_ringtone".equals(pageName)) {
                        bgResId = R.drawable.bg_img_status_ringtone_collection;
                    } else {
                        bgResId = R.drawable.bg_img_status_ringtone_profile;
                    }
                } else {
                    bgResId = R.drawable.bg_img_status_ringtone_left_unsellect;
                }
            }

            /**
             * References: to Avoid: runtime exception
             * android.view.ViewRootImpl$CalledFromWrongThreadException: Only the original thread that created a view hierarchy can touch its views
             */
            final ImageView v = imageView;
            final int finalIconResId = iconResId;
            final int finalBgResId = bgResId;
            runOnMainThread(new Runnable() {
                public void run() {
                    v.setImageResource(finalIconResId);
                    v.setBackgroundResource(finalBgResId);
                }
            });
        }
    }

    public void setFinishListener(PlayerFinishListener listener) {
        finishListener = listener;
    }

    public void setStateListener(PlayerStateListener listener) {
        stateListener = listener;
    }

    /**
     * Hides the bar only when a session is active, and always puts the icon back to its idle look.
     */
    public void resetState() {
        if (active) {
            markInactive();
            hideProgress();
        }
        updateStatusIcon("stop");
    }

    /**
     * Resets before releasing, quits the worker thread and clears the singleton so getInstance
     * starts fresh. An exception is logged and leaves the later fields as they were.
     */
    public synchronized void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            progressBar = null;
            statusIcon = null;
            currentRingtone = null;
            progressRunnable = null;
            playerThread.quit();
            playerThread = null;
            workerHandler = null;
            mainHandler = null;
            sInstance = null;
        } catch (Exception ex) {
            AppHelper.logException(ex);
        }
    }

    /**
     * Watchdog for preparation: ten seconds, with a tick each second used only for a log line. A
     * single static timer is reused; PrepareTask starts it, and onPrepared and onError cancel it.
     */
    private static class PlayerCountDownTimer extends CountDownTimer {
        private static PlayerCountDownTimer timer;

        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public static void cancelTimer() {
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * Cancelling before starting makes a second start restart the full ten seconds instead of
         * running two countdowns.
         */
        public static void startTimer() {
            if (timer == null) {
                timer = new PlayerCountDownTimer(10 * 1000, 1000);
            }
            timer.cancel();
            timer.start();
        }

        /**
         * Runs when preparation has not finished in ten seconds. It reports an error without a
         * Crashlytics record, re-applies the current base URL, reports idle and reloads. Since
         * handleError cleared active, active is set again while playing is still true, so the
         * reload's onPrepared does not drop the result.
         */
        public void onFinish() {
            RingtonePlayer player = RingtonePlayer.getInstance();
            try {
                player.handleError("", null);
                AppEndpoints.getInstance().setBaseUrl(AppEndpoints.baseUrl);
                if (player.currentRingtone != null) {
                    player.notifyState(null);
                    // handleError cleared active; the reload's prepared callback needs it unless
                    // playback was paused or stopped meanwhile.
                    if (player.isPlaying()) player.markActive();
                    RingtonePlayer.retryPlayback();
                }
            } catch (Exception e) {
                AppHelper.logException(e, "onFinish");
            }
        }

        public void onTick(long millisUntilFinished) {
            AppHelper.logDebug("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }
    }

    /**
     * Sets the bar from getProgress and reposts itself through scheduleProgressUpdate; the weak
     * reference lets a released player be collected while a post is still queued.
     */
    private static class ProgressUpdater implements Runnable {
        private WeakReference<RingtonePlayer> playerRef;

        public ProgressUpdater(RingtonePlayer player) {
            /**
             * DANGER AVOID Potential Memory Leak in Android
             */
            playerRef = new WeakReference<>(player);
        }

        public void run() {
            RingtonePlayer player = playerRef.get();
            if (player == null) return;

            if (player.progressBar != null) {
                player.progressBar.setProgress(player.getProgress());
            }
            player.scheduleProgressUpdate();
        }
    }

    /**
     * Called on the main thread through notifyState, each time with the ringtone that was current
     * when the state was sent.
     */
    public interface PlayerStateListener {
        void onPlaying(Ringtone ringtone);

        void onStopped(Ringtone ringtone);

        void onIdle(Ringtone ringtone);

        void onPaused(Ringtone ringtone);

        void onResumed(Ringtone ringtone);

        void onError(Ringtone ringtone);
    }

    /**
     * Called only when a track plays to its end while the session is active and playing.
     */
    public interface PlayerFinishListener {
        void onFinished(Ringtone ringtone);
    }

    /**
     * Reload path used by retryPlayback: it picks the other base URL and prepares again on the
     * worker thread.
     */
    private static class PlayerLoadTask extends AsyncTask<String, Integer, Boolean> {
        private Exception loadError;

        /**
         * Returns true once the prepare is queued, not when it succeeds. If the resolved source
         * URL contains the current base URL, the base flips between primary and secondary; for
         * example, with the primary base in use the reload tries the secondary. The new source is
         * that base followed by the ringtone URL.
         */
        @Override
        protected Boolean doInBackground(String[] params) {
            final RingtonePlayer player = RingtonePlayer.getInstance();
            try {
                if (player.mediaPlayer.isPlaying()) player.mediaPlayer.stop();

                String responseUrl = AppEndpoints.getInstance().getUrlResolver().resolve(player.sourcePath).getUrl();
                if (responseUrl.contains(AppEndpoints.baseUrl)) {
                    // Switch to the alternate base URL
                    AppEndpoints.baseUrl = AppEndpoints.baseUrl.equalsIgnoreCase(AppEndpoints.primaryBaseUrl) ? AppEndpoints.secondaryBaseUrl : AppEndpoints.primaryBaseUrl;
                }
                AppEndpoints.getInstance().setBaseUrl(AppEndpoints.baseUrl);

                // Reset and prepare run on the player thread with the base URL chosen above. A
                // failure to set the source or prepare is reported there through handleError.
                player.getWorkerHandler().post(new Runnable() {
                    public void run() {
                        try {
                            player.mediaPlayer.reset();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            player.mediaPlayer.setDataSource(AppEndpoints.baseUrl + player.currentRingtone.getUrl());
                            player.mediaPlayer.prepareAsync();
                        } catch (Exception ex) {
                            player.handleError(AppEndpoints.baseUrl + player.currentRingtone.getUrl(), ex);
                        }
                    }
                });
                return true;
            } catch (Exception e) {
                AppHelper.logException(e);
                loadError = e;
                return false;
            }
        }

        /**
         * Runs on the main thread; a failure before the prepare was queued is reported with its
         * exception, which lets handleError record it.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    RingtonePlayer player = RingtonePlayer.getInstance();
                    player.handleError(player.currentRingtone.getUrl(), loadError);
                }
            } catch (Exception ex) {
                AppHelper.logException(ex);
            }
        }
    }

    /**
     * Runs on the worker thread to set the data source, install the listeners and start async
     * preparation, with the countdown watchdog around it.
     */
    private static class PrepareTask implements Runnable {
        private WeakReference<BaseActivity> contextRef;

        public PrepareTask(BaseActivity context) {
            /**
             * DANGER AVOID Potential Memory Leak in Android
             */
            contextRef = new WeakReference<>(context);
        }

        /**
         * Handles an online ringtone on devices below API 21 with no connection: active is set so
         * that handleError's reset hides the progress bar, then the error is reported. True tells
         * the caller to stop.
         */
        private boolean tryFallback(BaseActivity activity, RingtonePlayer player, Ringtone ringtone) {
            if (ringtone.isOnline() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !NetworkUtils.checkConnection(activity, true)) {
                player.active = true;
                player.handleError("", null);
                return true;
            }
            return false;
        }

        /**
         * Does nothing when there is no current ringtone or the activity was collected. An online
         * source is resolved through the URL resolver and marked loading; a local one is opened as
         * a file URI. lastSource keeps the resolved URL, or for a local file its path, for error
         * reports.
         */
        @Override
        public void run() {
            RingtonePlayer player = RingtonePlayer.getInstance();
            Ringtone ringtone = player.currentRingtone;
            if (ringtone == null) return;

            String sourceUrl = player.sourcePath;
            final BaseActivity context = contextRef.get();
            if (context == null) return;

            PlayerCountDownTimer.startTimer();
            try {
                if (!AppHelper.isContextValid(context)) return;

                try {
                    player.mediaPlayer.reset();
                } catch (Exception ex) {
                    AppHelper.logException(ex);
                }

                if (ringtone.isOnline()) {
                    sourceUrl = AppEndpoints.getInstance().getUrlResolver().resolve(player.sourcePath).getUrl();
                    player.mediaPlayer.setDataSource(sourceUrl);
                    ringtone.setLoading(true);
                } else {
                    player.mediaPlayer.setDataSource(context.getApplicationContext(), Uri.fromFile(new File(player.sourcePath)));
                }

                final String lastSource = sourceUrl;

                // Preparing Listener
                player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Ignores a preparation that finishes after stop, pause or an error has
                    // cleared active.
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        PlayerCountDownTimer.cancelTimer();
                        if (!player.active) return;

                        if (tryFallback(context, player, ringtone)) return;
                        player.startPlayback();
                    }
                });

                // Error Listener
                player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    // Acts only while playing: the first error reloads, and an error after a
                    // reload stops and reports. Returning true marks the error as handled, so
                    // MediaPlayer does not go on to call the completion listener.
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            PlayerCountDownTimer.cancelTimer();
                            if (player.isPlaying() && !tryFallback(context, player, ringtone)) {
                                if (player.reloaded) {
                                    player.stop();
                                    player.handleError(lastSource, null);
                                } else {
                                    RingtonePlayer.retryPlayback();
                                }
                            }
                        } catch (Exception e) {
                            player.handleError(lastSource, e);
                        }
                        return true;
                    }
                });

                // AsyncPrepare
                player.mediaPlayer.prepareAsync();

                /**
                 * Play Online for Android 5.0 or above
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ringtone.isOnline() && !NetworkUtils.isConnected(context)) {
                    // On API 21 and above, an online ringtone with no connection keeps its session
                    // active and drops the watchdog so no timeout reload follows, then
                    // NetworkUtils checks the connection.
                    player.markActive();
                    PlayerCountDownTimer.cancelTimer();
                    NetworkUtils.checkConnection(context, true);
                }
            } catch (Exception ex) {
                // Drop the local file and play again, or reload from the network
                PlayerCountDownTimer.cancelTimer();
                if (ringtone == null) return;

                // A local file that cannot be used is deleted and the ringtone is replayed from
                // its URL through play(), which prepares again from scratch; an online failure
                // goes to the reload path instead.
                if (!ringtone.isOnline()) {
                    try {
                        File downloadedFile = new File(ringtone.getFile());
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                    } catch (Exception fex) {
                        /**
                         * Delete local file fail
                         */
                    }

                    // With the file set to "", prepareRingtone takes the URL as the source.
                    ringtone.setFile("").online(true);
                    player.play(ringtone, context, player.progressBar, player.statusIcon, player.pageName);
                    // The replay is queued; the next play() is the user's and is taken as usual.
                    player.ready = true;
                } else {
                    try {
                        RingtonePlayer.retryPlayback();
                    } catch (Exception retryError) {
                        player.handleError(sourceUrl, retryError);
                    }
                }
            }
        }
    }
}
