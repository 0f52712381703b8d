/*
 * Needs Analytics.init to have run first, or getInstance returns null.
 */
package com.welmevan.sms.collections.analytics;

/**
 * Logs the start of the app once the event log is ready.
 */
public class AnalyticsInitializer {

    public static void init() {
        Analytics.getInstance().logEvent("app_start", 1);
    }
}
