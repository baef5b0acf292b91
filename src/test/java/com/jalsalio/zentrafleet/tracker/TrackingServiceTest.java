/*
 * Runs TrackingService under Robolectric with simulated location fixes and a plain-http
 * PositionServer as the trip's server, and checks the queries sent and the values written to
 * Status. Before each test, Status is reset, fine location is granted, and Prefs holds a running
 * trip whose ID the expected queries contain. start() saves the server URL, first vehicle and
 * interval before building the service, so they are in Prefs when it starts. fix() stamps every
 * location with the same wall time, so every query carries timestamp=1700000000, and idles the
 * looper so the fix is handled before the test goes on.
 */
package com.jalsalio.zentrafleet.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    private Application app;
    private Prefs prefs;
    /**
     * Closed after each test; close() first waits for sends to go quiet, so no send from one test
     * reaches the next.
     */
    private PositionServer server;
    private String tripId;

    @Before
    public void tripSavedAsRunning() throws Exception {
        Status.reset();
        Status.running = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new PositionServer();
        prefs = new Prefs(app);
        prefs.setTracking(true);
        tripId = prefs.startTrip();
    }

    @After
    public void closeServer() {
        server.close();
    }

    /** The host's part of starting the service, with the given interval in seconds. */
    private ServiceController<TrackingService> start(int intervalSec) {
        prefs.save(server.url, Prefs.VEHICLE_1_ID, intervalSec);
        // Start ID 1; the stop test sends the notification's intent as start ID 2.
        return Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
    }

    private void fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // 1,700,000,000,000 ms appears in the queries in seconds, as timestamp=1700000000.
        l.setTime(1_700_000_000_000L);
        // Elapsed realtime is set to the current clock, which idling the looper moves forward.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void runsInForegroundAndQueuesOneFixPerInterval() throws Exception {
        // An interval of 1 s, so the second fix tests the throttle.
        ServiceController<TrackingService> service = start(1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop", n.actions[0].title.toString());
        assertTrue(Status.running);

        fix(LocationManager.GPS_PROVIDER, 18.5, 73.8, 5);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the provider's own clock only
        fix(LocationManager.GPS_PROVIDER, 18.6, 73.8, 5);   // within the interval: not queued
        assertEquals(18.6, Status.lat, 0);
        // Looper time alone did not let the second fix through, so real time is passed as well
        // before the third fix.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        fix(LocationManager.GPS_PROVIDER, 18.7, 73.8, 5);

        // Only the first queued fix of the trip carries tripevent=start; lat and lon are sent with
        // seven decimals and accuracy with one.
        assertEquals("id=zf-27eadc87&timestamp=1700000000&trip=" + tripId
                + "&tripevent=start&lat=18.5000000&lon=73.8000000&accuracy=5.0", server.next());
        assertEquals("id=zf-27eadc87&timestamp=1700000000&trip=" + tripId
                + "&lat=18.7000000&lon=73.8000000&accuracy=5.0", server.next());
        service.destroy();
    }

    @Test
    public void stopActionEndsTheTrip() throws Exception {
        // An interval of 0 queues every fix at once.
        ServiceController<TrackingService> service = start(0);
        fix(LocationManager.GPS_PROVIDER, 18.5, 73.8, 5);
        server.next();

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Replays the Stop action's saved intent as a second start command, as tapping it would.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(prefs.tracking());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        // The end event goes out when the service is destroyed and carries the last fix's
        // position.
        assertTrue(server.next().contains("&trip=" + tripId + "&tripevent=end&lat=18.5000000"));
        assertFalse(Status.running);
    }

    @Test
    public void killedTripGoesOnWithoutEndOrSecondStart() throws Exception {
        ServiceController<TrackingService> service = start(0);
        fix(LocationManager.GPS_PROVIDER, 18.5, 73.8, 5);
        server.next();
        // A destroy without the Stop action leaves the trip running and sends no end event within
        // a second.
        service.destroy();
        assertNull(server.queries.poll(1, TimeUnit.SECONDS));

        start(0);   // the system's restart of the service
        fix(LocationManager.GPS_PROVIDER, 18.6, 73.8, 5);
        // The restarted service keeps the same trip ID and sends no second start event.
        assertEquals("id=zf-27eadc87&timestamp=1700000000&trip=" + tripId
                + "&lat=18.6000000&lon=73.8000000&accuracy=5.0", server.next());
    }

    @Test
    public void networkFixIsIgnoredWhileGpsIsFresh() {
        // The network provider is enabled so that its fixes reach the service.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start(0).get();
        fix(LocationManager.NETWORK_PROVIDER, 19.0, 74.0, 30);   // no GPS yet: taken
        assertEquals(19.0, Status.lat, 0);
        fix(LocationManager.GPS_PROVIDER, 18.5, 73.8, 5);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);       // the network provider's period
        fix(LocationManager.NETWORK_PROVIDER, 19.1, 74.0, 30);
        // The later network fix, arriving while the GPS fix is still fresh, did not replace the
        // GPS position.
        assertEquals(18.5, Status.lat, 0);
    }

    @Test
    public void tripDistanceCountsOnlyAccurateRealMoves() {
        start(0).get();
        double degPerKm = 1 / 111.195;   // latitude degrees per km on Android's sphere
        fix(LocationManager.GPS_PROVIDER, 18.5, 73.8, 5);
        fix(LocationManager.GPS_PROVIDER, 18.5 + 0.008 * degPerKm, 73.8, 5);      // 8 m: jitter
        fix(LocationManager.GPS_PROVIDER, 18.5 + 0.128 * degPerKm, 73.8, 5);      // 120 m
        fix(LocationManager.GPS_PROVIDER, 18.5 + 6.128 * degPerKm, 73.8, 5);      // 6 km: a jump
        fix(LocationManager.GPS_PROVIDER, 18.5 + 6.228 * degPerKm, 73.8, 80);     // inaccurate
        // Worked: only the 120 m step from the 8 m fix to the 128 m fix counts; the 8 m jitter,
        // the 6 km jump and the fix with 80 m accuracy add nothing, so the total is 0.12 km.
        assertEquals(0.12, Status.tripKm, 0.002);
    }
}
