/*
 * Bridges lifecycle events to AppOpenAdManager: for each dispatched ON_START event, callMethods
 * calls onApplicationBecameActive on the wrapped manager, and every other event is ignored.
 */
package com.welmevan.sms.collections.ads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Lifecycle dispatch target for AppOpenAdManager. It forwards only ON_START, as
 * onApplicationBecameActive, and ignores onAny calls.
 */
public class AppOpenAdManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdManager adManager;

    AppOpenAdManager_LifecycleAdapter(AppOpenAdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With no logger the call always runs; with a logger, approveCall for this method name
            // and call type 1 decides whether it runs.
            if (!hasLogger || logger.approveCall("onApplicationBecameActive", 1)) {
                adManager.onApplicationBecameActive();
            }
        }
    }
}
