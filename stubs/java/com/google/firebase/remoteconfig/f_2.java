// Stand-in for the Firebase Remote Config class of this name: values come from an in-memory map, no network.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class f_2 {
    private static final f_2 INSTANCE = new f_2();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile int lastFetchStatus = 0;

    public static f_2 f() {
        return INSTANCE;
    }

    public String h(String key) {
        String value = key == null ? null : values.get(key);
        return value == null ? "" : value;
    }

    // The last fetch status: -1 means values were fetched.
    public Info e() {
        return new Info();
    }

    // Not in the real SDK: lets tests give a remote value. Marks the values as fetched.
    public void set(String key, String value) {
        values.put(key, value);
        lastFetchStatus = -1;
    }

    public class Info {
        public int a() {
            return lastFetchStatus;
        }
    }
}
