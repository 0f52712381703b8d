/*
 * A single no-argument callback, onDone, that a caller implements to be notified.
 */
package com.welmevan.sms.collections.events;

public interface ConfirmListener {
    void onDone();
}
