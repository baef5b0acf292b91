/*
 * Wraps one private SharedPreferences file named "tracker". It holds the form settings, the
 * tracking flag and the current trip's ID and start time. Each getter supplies its own default, so
 * a first run reads the default server, the first preset vehicle and a 5 s interval. Writes use
 * apply(), which updates memory at once and writes to disk in the background, so a read right
 * after a write sees the new value. startTrip and clearTrip bracket a trip, while the caller sets
 * the tracking flag separately. startTrip also clears the mark that the trip's start event was
 * queued.
 */
package com.jalsalio.zentrafleet.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent settings and trip state.
 *
 * <p>Trips run from "Start trip" to "End trip". The trip ID and start time are
 * kept in {@link SharedPreferences}.
 */
final class Prefs {

    /** Preset vehicle IDs and their display names. */
    static final String VEHICLE_1_ID = "zf-27eadc87";
    static final String VEHICLE_1_NAME = "MH 12 AB 1234";
    static final String VEHICLE_2_ID = "zf-b41ccefd";
    static final String VEHICLE_2_NAME = "MH 14 CD 8899";

    /** Default ingest URL. */
    static final String DEFAULT_SERVER = "https://tracker.example/gps";

    /** Demo map opened from the map button. */
    static final String DEMO_MAP_URL = "https://tracker.example/demo?auto=1";

    private final SharedPreferences sp;

    Prefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("tracker", Context.MODE_PRIVATE);
    }

    String server() {
        return sp.getString("server", DEFAULT_SERVER);
    }

    String deviceId() {
        return sp.getString("deviceId", VEHICLE_1_ID);
    }

    int intervalSec() {
        return sp.getInt("interval", 5);
    }

    boolean tracking() {
        return sp.getBoolean("tracking", false);
    }

    void save(String server, String deviceId, int intervalSec) {
        sp.edit()
                .putString("server", server)
                .putString("deviceId", deviceId)
                .putInt("interval", intervalSec)
                .apply();
    }

    void setTracking(boolean on) {
        sp.edit().putBoolean("tracking", on).apply();
    }

    /**
     * Returns an empty string when no trip is stored.
     */
    String tripId() {
        return sp.getString("tripId", "");
    }

    long tripStartedAt() {
        return sp.getLong("tripStartedAt", 0L);
    }

    /** Whether the trip's start event was queued, so a restarted service does not repeat it. */
    boolean startSent() {
        return sp.getBoolean("startSent", false);
    }

    void setStartSent() {
        sp.edit().putBoolean("startSent", true).apply();
    }

    /** Starts a new trip: stores a time-based trip ID and the start time. */
    String startTrip() {
        long now = System.currentTimeMillis();
        // The ID is the start time in whole seconds written in base 36. Example: 1,000,000 ms
        // gives 1000 s, which is "rs", so the ID is "trs". Two starts within the same second get
        // the same ID.
        String id = "t" + Long.toString(now / 1000, 36);
        sp.edit().putString("tripId", id).putLong("tripStartedAt", now).remove("startSent").apply();
        return id;
    }

    void clearTrip() {
        sp.edit().remove("tripId").remove("tripStartedAt").apply();
    }

    /** Human label for the current device ID. */
    static String vehicleName(String deviceId) {
        if (VEHICLE_1_ID.equals(deviceId)) return VEHICLE_1_NAME;
        if (VEHICLE_2_ID.equals(deviceId)) return VEHICLE_2_NAME;
        // Any other ID is returned unchanged as its own label.
        return deviceId;
    }
}
