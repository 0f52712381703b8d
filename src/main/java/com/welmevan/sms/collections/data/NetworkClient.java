/*
 * Fetches a URL with one HTTP GET and hands the body to AppHelper.readStream as text. Any status
 * other than 200 gives null, and fetchData is the same call under another name.
 */
package com.welmevan.sms.collections.data;

import com.welmevan.sms.collections.util.AppHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs for the config and default data; the body comes back as text.
 */
public class NetworkClient {
    /**
     * Used for both connecting and reading, so a stalled server ends in an IOException after 10000
     * ms of waiting rather than blocking for good.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * The body of a successful answer; null for any other status.
     */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // getResponseCode is what sends the request, so connection failures and timeouts are
            // thrown here as IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return AppHelper.readStream(connection.getInputStream());
        } finally {
            // Runs only after readStream has returned, so the body is fully read first; it also
            // runs on the null path and when an exception is thrown.
            connection.disconnect();
        }
    }

    /**
     * Same result and same exceptions as fetchText.
     */
    public static String fetchData(String url) throws IOException {
        return fetchText(url);
    }
}
