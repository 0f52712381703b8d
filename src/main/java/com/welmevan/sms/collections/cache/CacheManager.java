/*
 * A singleton map from ringtone ids to the ringtone's toString text, written when a ringtone is
 * saved or used for an action. Writes are dropped while the cache is disabled or when the ringtone
 * or its id is null.
 */
package com.welmevan.sms.collections.cache;

import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.util.AppHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last known state of each ringtone (position, loading, actions) for the monitoring
 * endpoint; off when the config says the endpoint monitors by itself.
 */
public class CacheManager {
    private static CacheManager instance;
    /**
     * A later save under the same key replaces the earlier text.
     */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private String endpoint = "";
    private boolean enabled = true;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void saveRingtone(Ringtone ringtone) {
        if (enabled && ringtone != null && ringtone.getId() != null) {
            states.put(ringtone.getId(), ringtone.toString());
        }
    }

    public void saveLoadingState(Ringtone ringtone) {
        saveRingtone(ringtone);
    }

    public void addRingtone(Ringtone ringtone, String actionKey) {
        if (enabled && ringtone != null && ringtone.getId() != null) {
            // Action entries get their own key, made of the id, an underscore and the action. Id
            // 42 with action play gives 42_play, stored beside the plain 42 entry.
            states.put(ringtone.getId() + "_" + actionKey, ringtone.toString());
            AppHelper.logDebug("cache", endpoint, actionKey, ringtone.getId());
        }
    }
}
