/*
 * A one-method callback type; the implementer is handed each row View.
 */
package com.welmevan.sms.collections.events;

import android.view.View;

/**
 * Called for each bound row; the row's tag is its holder.
 */
public interface ViewBinder {
    void onBind(View row);
}
