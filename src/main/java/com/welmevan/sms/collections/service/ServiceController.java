/*
 * A lazily created singleton whose refresh hands the interstitial manager's config update to the
 * main thread.
 */
package com.welmevan.sms.collections.service;

import android.os.Handler;
import android.os.Looper;

import com.welmevan.sms.collections.ads.InterstitialAdManager;

/**
 * Restarts the app's services after the data was reloaded, so they follow the new config.
 */
public class ServiceController {
    private static ServiceController instance;

    public static synchronized ServiceController getInstance() {
        if (instance == null) {
            instance = new ServiceController();
        }
        return instance;
    }

    public void refresh() {
        // Posting to the main looper lets refresh be called from any thread; when no interstitial
        // manager exists yet, the posted task does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdManager manager = InterstitialAdManager.getInstance();
                if (manager != null) {
                    manager.updateConfig();
                }
            }
        });
    }
}
