/*
 * Builds each screen in two steps, first the subclass's layout through setupContent and then a
 * banner ad in that layout's banner slot. Subclasses share helpers for registering receivers, a
 * waiting spinner and animations. The spinner follows the order prepareWaiting, then showWaiting
 * or hideWaiting, then clearWaiting. The permission helpers either confirm a permission is held or
 * start the request, a dialog or a settings screen and return false, so the caller learns the
 * outcome later.
 */
package com.welmevan.sms.collections;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welmevan.sms.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.sms.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.sms.collections.prefs.AppConfig;

/**
 * Base of the app's screens: the content comes from setupContent, then a banner ad goes into the
 * layout's banner slot. It also holds the waiting spinner and the permission steps.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Null until prepareWaiting finds the spinner in the layout, and null again after
     * clearWaiting; showWaiting and hideWaiting do nothing while it is null.
     */
    protected ProgressBar waitingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupContent must run first, because showBanner looks for the banner slot in whatever
        // layout is in place by then.
        setupContent(savedInstanceState);
        showBanner();
    }

    /**
     * Implementations set the layout here. It runs once per onCreate and gets the same bundle.
     */
    protected abstract void setupContent(Bundle savedInstanceState);

    /**
     * The banner's ad unit; screens without a banner slot are not asked.
     */
    public abstract String getBannerAdUnitId();

    private void showBanner() {
        ViewGroup container = findViewById(R.id.layout_banner_ads);
        if (container != null) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getBannerAdUnitId());
            container.addView(adView);
            // The view joins the container before the request is made, so the ad appears in place
            // once it loads.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    // Receivers only take broadcasts sent from within this app where the platform supports it
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This flag form of registerReceiver exists only from Android 13; older versions get
            // the two-argument call.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public MainApplication getMainApplication() {
        // Throws ClassCastException if the application object is not a MainApplication.
        return (MainApplication) getApplication();
    }

    // The waiting spinner: looked up by prepareWaiting, dropped by clearWaiting.
    protected void prepareWaiting() {
        // The spinner is looked up only once. A layout without progress_bar_waiting leaves the
        // field null, so a later call tries again.
        if (waitingProgress == null) {
            waitingProgress = findViewById(R.id.progress_bar_waiting);
        }
    }

    protected void showWaiting() {
        if (waitingProgress != null) {
            waitingProgress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideWaiting() {
        if (waitingProgress != null) {
            waitingProgress.setVisibility(View.GONE);
        }
    }

    protected void clearWaiting() {
        // The spinner is hidden before the reference is dropped, since hideWaiting can no longer
        // reach it once the field is null.
        hideWaiting();
        waitingProgress = null;
    }

    public boolean hasStoragePermission(Context context) {
        // Ringtone files go to the app's own storage, which needs no permission from Android 10.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission of the request code (111 storage, 102 contacts) is held. Else it
     * is requested, or, once denied for good, DialogPermissionConfirm offers the app's settings.
     */
    public boolean checkPermission(int requestCode) {
        // Storage goes through hasStoragePermission, so from Android 10 code 111 returns true
        // without asking.
        if (requestCode == 111 && hasStoragePermission(this)) {
            return true;
        }
        // Every code except 102 maps to the storage permission.
        String permission = requestCode == 102 ? Manifest.permission.WRITE_CONTACTS : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        AppConfig config = AppConfig.getInstance();
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so the stored flag tells the two apart. Trace: on the first call the
        // flag is unset, so the permission is requested. After one denial the rationale is true,
        // so it is requested again. After a denial with no more asking the rationale is false, so
        // the dialog opens.
        if (config.getBoolean("asked_" + permission) && !shouldShowRequestPermissionRationale(permission)) {
            startActivity(new Intent(this, DialogPermissionConfirm.class));
        } else {
            // The flag is stored before the request, so the next call knows the user has already
            // been asked.
            config.put("asked_" + permission, true);
            requestPermissions(new String[]{permission}, requestCode);
        }
        // Returns false whenever something was asked. The answer arrives later through
        // onRequestPermissionsResult with the same request code.
        return false;
    }

    /**
     * True when the contacts may be written; else, with ask, DialogContactPermissionConfirm
     * explains why before the permission is requested.
     */
    public boolean hasContactPermission(boolean ask) {
        // Only checks the permission; the request itself is left to the dialog it opens.
        if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ask) {
            startActivity(new Intent(this, DialogContactPermissionConfirm.class));
        }
        return false;
    }

    /**
     * Opens the write-settings screen (result 222) and returns true when the app may not change
     * the system settings.
     */
    public boolean requestWriteSettingsIfNeeded() {
        // Settings.System.canWrite exists only from Android 6, so below that this always returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 222);
            // true tells the caller that the settings screen is opening and the change has to wait
            // for its result.
            return true;
        }
        return false;
    }

    public void openAppSettings() {
        // Opens this app's own details page, where a permission that was denied for good can be
        // granted by hand.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    public void setAnimScale(View view) {
        // The animation is loaded again on every call and starts at once, replacing any animation
        // already running on the view.
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
    }

    public void setAnimAlarmRotate(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_rotate));
    }
}
