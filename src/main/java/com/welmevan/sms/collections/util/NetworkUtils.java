/*
 * Answers connectivity from ConnectivityManager's active network and, when asked, tells the user
 * with a short toast when there is none.
 */
package com.welmevan.sms.collections.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.welmevan.sms.collections.R;

/**
 * Connection checks.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * True when connected; else, with showMessage, the user is asked to connect.
     */
    public static boolean checkConnection(Context context, boolean showMessage) {
        boolean connected = isConnected(context);
        // The toast appears only when disconnected and asked for; the returned result is the same
        // either way.
        if (!connected && showMessage) {
            Toast.makeText(context, R.string.msg_toast_connect_network, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
