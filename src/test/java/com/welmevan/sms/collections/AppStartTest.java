/*
 * Starts the app under Robolectric and waits until the startup load has filled AppConfig. It then
 * opens MainActivity and checks the six rows of the first screen and the settings the load stored.
 * waitUntil and rowTexts are shared helpers: the other test classes poll through waitUntil, which
 * drives the paused main looper between checks, and read list rows through rowTexts.
 */
package com.welmevan.sms.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Polls for up to 15 seconds of wall-clock time. Each round first runs every task queued on
     * the main looper, so results posted back from background work are visible before the
     * condition is checked. Between rounds it sleeps 20 ms so background threads can progress. A
     * timeout or an interrupt fails the test with an AssertionError.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Reads only the rows currently laid out as children, not every adapter item. A row with a
     * ringtone name gives that name. Any other row is read as a collection button and shown in
     * brackets, e.g. "[Funny]". A row with neither view throws a NullPointerException.
     */
    public static List<String> rowTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.text_ringtone_name);
            rows.add(name != null ? name.getText().toString()
                    : "[" + ((TextView) row.findViewById(R.id.btn_collection)).getText() + "]");
        }
        return rows;
    }

    // Also the README's start command: it prints what the first screen shows.
    @Test
    public void startLoadsConfigAndDefaultDataAndListsTheRingtones() {
        // Both stored values must be present before the activity is built, so that the list is not
        // built before the startup data exists.
        waitUntil(() -> !AppConfig.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty()
                && AppConfig.getInstance().getString("collection_cache_data", "").contains("smsringtone"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Six is the three ringtone rows plus the three collection rows asserted below.
        waitUntil(() -> list.getChildCount() == 6);

        List<String> rows = rowTexts(list);
        System.out.println("== " + controller.get().getTitle());
        rows.forEach(row -> System.out.println("   " + row));
        assertEquals("US", AppConfig.getInstance().getCountry());
        assertEquals(List.of("Morning Bell", "Soft Chime", "Retro Beep", "[Funny]", "[Classic]", "[SMS Ringtone]"), rows);
        AppConfig config = AppConfig.getInstance();
        // The page of the last matching entry, here "ot".
        assertEquals("3", config.getString("defaultPageId"));
        // The value is read as a long with default 0, so a missing key fails instead of matching.
        assertEquals(1765000000000L, config.getLong("setting_last_update", 0));
        // The check runs over each raw JSON string in the set and passes when any single entry
        // carries both fields.
        assertTrue(config.getStringSet("DEFAULT_ONLINE_CACHE_DATA").stream().anyMatch(r -> r.contains("\"id\":\"1002\"") && r.contains("\"index\":1001")));
        assertEquals(7, config.getInt("max_listen", 0));
        assertEquals(AppEndpoints.SERVER + "/api/", AppEndpoints.getInstance().getServer());
        assertEquals(25, AppHelper.latestVersionCode);
        // Drives the activity through the rest of its lifecycle, so its teardown callbacks run
        // before the test ends.
        controller.pause().stop().destroy();
    }
}
