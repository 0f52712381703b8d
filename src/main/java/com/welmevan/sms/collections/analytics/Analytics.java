/*
 * A singleton event logger that writes each event to logcat as one line with the package name, the
 * event, one parameter and a value.
 */
package com.welmevan.sms.collections.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's event log. No analytics service is bundled, so events go to the system log.
 */
public class Analytics {
    private static Analytics instance;
    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Keeps the application context so no activity is held. init must run before getInstance,
        // which otherwise returns null.
        instance = new Analytics(context.getApplicationContext());
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(String name, int value) {
        // An event without a parameter logs an empty name and an empty value for it.
        logEvent(name, "", "", value);
    }

    public void logEvent(String name, String param, String paramValue, int value) {
        Log.i("Analytics", context.getPackageName() + " " + name + " " + param + "=" + paramValue + " value=" + value);
    }

    public void logEventWithParams(String name, String param, String paramValue, int value) {
        logEvent(name, param, paramValue, value);
    }
}
