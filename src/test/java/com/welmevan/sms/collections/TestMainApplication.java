package com.welmevan.sms.collections;

import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

/**
 * MainApplication as a device starts it: Robolectric creates no manifest provider, so
 * lifecycle-process's provider is attached here before the application's onCreate.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".lifecycle-process";
        new ProcessLifecycleOwnerInitializer().attachInfo(this, info);
        super.onCreate();
    }
}
