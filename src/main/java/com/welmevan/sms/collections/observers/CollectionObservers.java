/*
 * A process-wide static list of collection-list listeners, which fragments add in initViews and
 * remove in onDestroyView.
 */
package com.welmevan.sms.collections.observers;

import com.welmevan.sms.collections.events.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the collection lists (home and collections), told of downloads and
 * favourites.
 */
public class CollectionObservers {
    /**
     * Copy-on-write, so a listener can be added or removed while others are being notified,
     * without a ConcurrentModificationException.
     */
    private static final List<EventListener> observers = new CopyOnWriteArrayList<>();

    public static List<EventListener> getObservers() {
        return observers;
    }
}
