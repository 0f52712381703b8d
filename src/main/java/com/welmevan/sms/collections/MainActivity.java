/*
 * Shows the home list, the favorites list or the apps list by swapping fragments in one container,
 * and keeps the title and the mode field in step with the fragment shown. The tab buttons go
 * through onClick to showList; the policy and FAQ buttons open PolicyActivity with a key that
 * picks the text. Both broadcast receivers are registered in setupContent and removed in
 * onDestroy. The playback callbacks only change the action bar subtitle.
 */
package com.welmevan.sms.collections;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welmevan.sms.collections.analytics.Analytics;
import com.welmevan.sms.collections.fragment.RingtoneListViewFragment;
import com.welmevan.sms.collections.fragment.RingtoneRecyclerFragment;
import com.welmevan.sms.collections.prefs.AppConfig;

/**
 * The launcher screen: the main list, the user's ringtones and the other apps, with the privacy
 * policy and FAQ. It refreshes the list on "UpdateListView" and invites to rate on
 * "ShowDialogInviteReceiver".
 */
public class MainActivity extends BaseActivity implements ListHost {
    /**
     * This mode is handled here rather than by RingtoneRecyclerFragment, because it alone uses
     * RingtoneListViewFragment.
     */
    private static final String MODE_MINE = "mine";
    /**
     * Remembered so that an UpdateListView broadcast rebuilds the list the user is on, not always
     * the home list.
     */
    private String mode = RingtoneRecyclerFragment.MODE_HOME;
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new fragment is built for the same mode, so the list reads its data again.
            showList(mode);
        }
    };
    private final BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra names where the request came from; it only goes into the logged event.
            showRateDialog(intent.getStringExtra("TypeFeedbackKey"));
        }
    };

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        // Every tab and link button shares this activity's onClick.
        for (int id : new int[]{R.id.btn_home, R.id.btn_favorites, R.id.btn_more_apps, R.id.btn_policy, R.id.btn_faq}) {
            findViewById(id).setOnClickListener(this);
        }
        showList(RingtoneRecyclerFragment.MODE_HOME);
        // Registered here and unregistered in onDestroy, so each receiver lives exactly as long as
        // this activity instance.
        registerAppReceiver(updateReceiver, new IntentFilter("UpdateListView"));
        registerAppReceiver(rateReceiver, new IntentFilter("ShowDialogInviteReceiver"));
    }

    @Override
    public String getBannerAdUnitId() {
        return null;
    }

    private void showList(String listMode) {
        mode = listMode;
        Fragment fragment = MODE_MINE.equals(listMode) ? new RingtoneListViewFragment() : RingtoneRecyclerFragment.newInstance(listMode);
        // commitNow runs the replace at once, so the fragment is in the container before the title
        // changes and before a back press looks it up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        // The mine mode shows favorites and the apps mode shows more_apps; home or any other mode
        // shows the app name.
        setTitle(MODE_MINE.equals(listMode) ? R.string.favorites
                : RingtoneRecyclerFragment.MODE_APPS.equals(listMode) ? R.string.more_apps : R.string.app_name);
    }

    private void showRateDialog(String feedbackTag) {
        // Marked as shown before the dialog opens, whichever button is then chosen.
        getMainApplication().setFeedbackShown(true);
        Analytics.getInstance().logEvent("ShowRateDialog", "from", feedbackTag, 1);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the store opens, so the app counts as rated even if the
                        // user leaves the store without rating.
                        AppConfig.getInstance().put("rate_app_key", true);
                        // If no installed app handles the market scheme, the same page opens in a
                        // browser instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_home) {
            showList(RingtoneRecyclerFragment.MODE_HOME);
        } else if (id == R.id.btn_favorites) {
            showList(MODE_MINE);
        } else if (id == R.id.btn_more_apps) {
            showList(RingtoneRecyclerFragment.MODE_APPS);
        } else {
            Intent intent = new Intent(this, PolicyActivity.class);
            intent.putExtra("key_policy", id == R.id.btn_policy ? "key_policy" : "key_faq");
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A collection opened inside the home list is closed first, so only a back press at the
        // top level leaves the activity.
        if (fragment instanceof RingtoneRecyclerFragment && ((RingtoneRecyclerFragment) fragment).isShowingCollection()) {
            ((RingtoneRecyclerFragment) fragment).showHome();
            setTitle(R.string.app_name);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Clears the loading subtitle that onPlaybackLoading set.
        getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onPlaybackLoading() {
        getSupportActionBar().setSubtitle(R.string.loading);
    }

    @Override
    protected void onDestroy() {
        // Both receivers must be removed here, or the destroyed activity would stay reachable
        // through them.
        unregisterReceiver(updateReceiver);
        unregisterReceiver(rateReceiver);
        super.onDestroy();
    }
}
