/*
 * A checked exception that keeps the failing cause together with a message about the ringtone.
 */
package com.welmevan.sms.collections;

/**
 * A ringtone that could not be played, as reported to Crashlytics.
 */
public class PlayErrorException extends Exception {
    public PlayErrorException(String message, Exception cause) {
        super(message, cause);
    }
}
