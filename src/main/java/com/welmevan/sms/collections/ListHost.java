/*
 * Implemented by MainActivity, which turns these calls into a loading subtitle.
 */
package com.welmevan.sms.collections;

/**
 * The activity that hosts a ringtone list hears when the list's playback loads and when it ends.
 */
public interface ListHost {
    void onPlaybackCompleted();

    void onPlaybackLoading();
}
