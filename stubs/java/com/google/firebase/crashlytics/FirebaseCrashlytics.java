// Stand-in for the Firebase Crashlytics class of this name: logs the exception, sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Only writes a warning to the log; nothing is sent.
        Log.w("FirebaseCrashlytics", "recordException", throwable);
    }
}
