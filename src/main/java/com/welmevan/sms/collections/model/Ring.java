/*
 * Read-only and filled by Gson. RingtoneRecyclerFragment copies id, name and path into a Ringtone,
 * where the path becomes the url unchanged.
 */
package com.welmevan.sms.collections.model;

/**
 * A ringtone entry as the servers list it: id, name and the audio path relative to the storage
 * base URL.
 */
public class Ring {
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
