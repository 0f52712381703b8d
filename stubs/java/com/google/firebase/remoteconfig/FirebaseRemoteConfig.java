// Stand-in for Firebase Remote Config: values come from an in-memory map, no network.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    /**
     * Only values put through set are returned; there is no fetch, activate or default map.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile int lastFetchStatus = 0;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        String value = key == null ? null : values.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> lastFetchStatus;
    }

    // Not in the real SDK: lets tests give a remote value. Marks the values as fetched.
    public void set(String key, String value) {
        values.put(key, value);
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
    }
}
