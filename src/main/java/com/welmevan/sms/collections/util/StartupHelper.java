/*
 * Registers one low-importance notification channel on Android 8.0 and later, where channels
 * exist, using the app info's channel name as both its id and its visible name.
 */
package com.welmevan.sms.collections.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welmevan.sms.collections.MainApplication;

/**
 * Start-up work that needs the application: the app's notification channel.
 */
public class StartupHelper {

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = MainApplication.getInstance().getAppInfo().getNotifyChannelName();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // NotificationManager allows an existing id to be registered again at each start-up
            // without creating a duplicate.
            manager.createNotificationChannel(new NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW));
        }
    }
}
