/*
 * Holds a ringtone's identity, where its audio is (url, plus file once stored locally) and its
 * playback state, with chainable setters that return this. Gson writes every non-transient field
 * in toString.
 */
package com.welmevan.sms.collections.model;

import com.google.gson.Gson;

/**
 * A ringtone as the app lists, plays and stores it. toString is its JSON, which the stores read
 * back with Gson; two ringtones are equal when their ids are.
 */
public class Ringtone {
    private String id;
    private String name;
    private String url;
    /**
     * These defaults apply both to newRingtone and to Gson parsing: no file yet, and online.
     */
    private String file = "";
    private boolean online = true;
    private boolean favorite;
    private int index;
    private int duration;
    private int currentPosition;
    /**
     * Transient, so Gson skips these fields in both directions; a ringtone read back from JSON has
     * loading false and loadingTime 0.
     */
    private transient boolean loading;
    private transient long loadingTime;

    /**
     * Fills only id, name and url; index, duration and currentPosition start at 0, and favorite
     * starts at false.
     */
    public static Ringtone newRingtone(String id, String name, String path) {
        Ringtone ringtone = new Ringtone();
        ringtone.id = id;
        ringtone.name = name;
        ringtone.url = path;
        return ringtone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public boolean isOnline() {
        return online;
    }

    public int getIndex() {
        return index;
    }

    public int getDuration() {
        return duration;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ringtone setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public Ringtone setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
        return this;
    }

    public Ringtone setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Ringtone setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        return this;
    }

    public Ringtone setFile(String file) {
        this.file = file;
        return this;
    }

    /**
     * Same as setFile, under the short builder-style name used alongside online and favorite.
     */
    public Ringtone file(String file) {
        return setFile(file);
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    public Ringtone favorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so the same ringtone with a different file or index is equal; a
        // ringtone with a null id equals nothing.
        return o instanceof Ringtone && id != null && id.equals(((Ringtone) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
