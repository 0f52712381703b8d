/*
 * Keeps one process-wide listener list. Because it is copy-on-write, one thread can iterate it
 * while other threads add or remove listeners through the returned reference.
 */
package com.welmevan.sms.collections.observers;

import com.welmevan.sms.collections.events.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the ringtone lists (favourites and downloads), told of downloads and
 * favourites.
 */
public class RingtoneObservers {
    private static final List<EventListener> observers = new CopyOnWriteArrayList<>();

    public static List<EventListener> getObservers() {
        return observers;
    }
}
