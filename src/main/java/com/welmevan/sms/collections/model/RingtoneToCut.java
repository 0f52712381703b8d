/*
 * Carries id, name, url and file, set once by newRingtone and written out by Gson in toString.
 * Gson leaves null fields out, so a null file produces no file key.
 */
package com.welmevan.sms.collections.model;

import com.google.gson.Gson;

/**
 * The ringtone handed to the cutter app; toString is its JSON.
 */
public class RingtoneToCut {
    private String id;
    private String name;
    private String url;
    private String file;

    public static RingtoneToCut newRingtone(String id, String name, String url, String file) {
        RingtoneToCut ringtone = new RingtoneToCut();
        ringtone.id = id;
        ringtone.name = name;
        ringtone.url = url;
        ringtone.file = file;
        return ringtone;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
