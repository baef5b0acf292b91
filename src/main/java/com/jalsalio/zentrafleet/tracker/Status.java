/*
 * Process-wide volatile fields that TrackingService writes on each location fix and each send, and
 * other code reads for display. reset() clears only the per-session counters and messages, and
 * leaves running, lat and lon unchanged.
 */
package com.jalsalio.zentrafleet.tracker;

/** Live tracking numbers written by the TrackingService and read elsewhere in the app. */
final class Status {
    private Status() {}

    /** Whether the service is currently running. */
    static volatile boolean running;
    /** Latest location fix. */
    static volatile long lastFixAt;
    static volatile double lat;
    static volatile double lon;
    static volatile float speedKmh;
    static volatile float accuracyM;
    /** Positions successfully delivered to the server (this session). */
    static volatile long sent;
    /** Positions still queued waiting to send. */
    static volatile int queued;
    static volatile long lastSentAt;
    static volatile String serverMessage = "";
    static volatile boolean serverOk = true;
    /** Distance travelled this trip, in km. */
    static volatile double tripKm;

    /**
     * Sets serverOk back to true and serverMessage to empty, so an old error message does not
     * carry over into a new session.
     */
    static void reset() {
        lastFixAt = 0;
        speedKmh = 0;
        accuracyM = 0;
        sent = 0;
        queued = 0;
        lastSentAt = 0;
        serverMessage = "";
        serverOk = true;
        tripKm = 0;
    }
}
