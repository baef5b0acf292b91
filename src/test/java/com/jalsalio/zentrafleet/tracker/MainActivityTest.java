/*
 * Drives MainActivity under Robolectric through its form, permission prompts, trip start and end,
 * and live status display, with a Prefs over the same test application so settings can be seeded
 * before the screen opens and read back after. Status fields are static and survive between tests,
 * so each test resets them before anything opens. Clicks and dialog presses idle the main looper
 * so that posted work has run before the asserts. Started activities and services are read back
 * from the shadows one intent per read, so a read consumes what it checks. Permission answers are
 * delivered by calling onRequestPermissionsResult directly.
 */
package com.jalsalio.zentrafleet.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission that is checked and asked for before a trip starts; BACKGROUND is asked for
     * separately, after an explanation dialog.
     */
    private static final String FOREGROUND = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private Application app;
    private Prefs prefs;

    /**
     * Runs before every test, because a trip left running or counters left in Status by an earlier
     * test would change what the screen shows.
     */
    @Before
    public void noTripRunning() {
        Status.reset();
        Status.running = false;
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity
     * already has its views laid out and has run its start-up work, such as restarting a saved
     * trip.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Grants apply to the whole application, so they have to be made before open() or before the
     * step that checks them.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * With every permission the trip start can need already held, the toggle goes straight to
     * starting a trip.
     */
    private void grantAll() {
        grant(FOREGROUND, Manifest.permission.ACCESS_COARSE_LOCATION, BACKGROUND,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Works for EditText and Button too, since both extend TextView, so one helper reads form
     * fields, labels and button text.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets anything the handler posted, such as a dialog or a status
     * refresh, run before the test asserts.
     */
    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the most recently shown dialog and fails at once on a different title, so a test never
     * presses a button on the wrong dialog.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Drains every activity intent started since the last drain and returns their actions in
     * order; a later read no longer sees them.
     */
    private List<String> startedActions(MainActivity a) {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        return actions;
    }

    /**
     * Consumes only the next started service intent, so each call checks one start; it is true
     * only when that intent names TrackingService.
     */
    private boolean serviceStarted() {
        Intent i = shadowOf(app).getNextStartedService();
        return i != null && TrackingService.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void opensWithFirstRunDefaults() {
        MainActivity a = open();

        // With nothing saved yet, the form shows the default server, the first vehicle's ID, the
        // first vehicle chip and the 5 s chip selected, and the idle status.
        assertEquals("https://tracker.example/gps", text(a, R.id.serverUrl));
        assertEquals("zf-27eadc87", text(a, R.id.deviceId));
        assertTrue(a.findViewById(R.id.vehicle1).isSelected());
        assertFalse(a.findViewById(R.id.vehicle2).isSelected());
        assertTrue(a.findViewById(R.id.int5).isSelected());
        assertFalse(a.findViewById(R.id.int10).isSelected());
        assertEquals("No trip running", text(a, R.id.statusText));
        assertEquals("Start trip", text(a, R.id.toggle));
        assertEquals("ZentraFleet360 Tracker", text(a, R.id.title));
        assertEquals("Version 1.5.0 \u00b7 Example Labs", text(a, R.id.footer));
    }

    @Test
    public void opensWithSavedSettings() {
        // A saved interval of 30 selects int30 and deselects the default int5, so the chips follow
        // the saved value.
        prefs.save("https://fleet.test/gps", Prefs.VEHICLE_2_ID, 30);
        MainActivity a = open();

        assertEquals("https://fleet.test/gps", text(a, R.id.serverUrl));
        assertEquals(Prefs.VEHICLE_2_ID, text(a, R.id.deviceId));
        assertTrue(a.findViewById(R.id.vehicle2).isSelected());
        assertTrue(a.findViewById(R.id.int30).isSelected());
        assertFalse(a.findViewById(R.id.int5).isSelected());
    }

    @Test
    public void vehicleChipsFollowTheDeviceId() {
        MainActivity a = open();
        // Clicking a chip writes that vehicle's preset ID into the field.
        click(a, R.id.vehicle2);
        assertEquals(Prefs.VEHICLE_2_ID, text(a, R.id.deviceId));
        assertTrue(a.findViewById(R.id.vehicle2).isSelected());
        assertFalse(a.findViewById(R.id.vehicle1).isSelected());

        EditText id = a.findViewById(R.id.deviceId);
        // A leading space still selects vehicle1, so the text is trimmed before it is compared; an
        // ID that matches no preset leaves both chips unselected.
        id.setText(" " + Prefs.VEHICLE_1_ID);
        assertTrue(a.findViewById(R.id.vehicle1).isSelected());
        id.setText("zf-custom");
        assertFalse(a.findViewById(R.id.vehicle1).isSelected());
        assertFalse(a.findViewById(R.id.vehicle2).isSelected());
    }

    @Test
    public void intervalChipIsSavedWhenATripStarts() {
        grantAll();
        MainActivity a = open();
        click(a, R.id.int10);
        assertTrue(a.findViewById(R.id.int10).isSelected());
        assertFalse(a.findViewById(R.id.int5).isSelected());
        // Choosing a chip alone saves nothing: Prefs keeps the default 5 until the toggle starts a
        // trip.
        assertEquals(5, prefs.intervalSec());

        click(a, R.id.toggle);
        assertEquals(10, prefs.intervalSec());
    }

    @Test
    public void startTripSavesTheTripAndStartsTracking() {
        grantAll();
        MainActivity a = open();
        ((EditText) a.findViewById(R.id.serverUrl)).setText(" https://fleet.test/gps ");
        click(a, R.id.vehicle2);
        click(a, R.id.toggle);

        assertEquals("https://fleet.test/gps", prefs.server());
        assertEquals(Prefs.VEHICLE_2_ID, prefs.deviceId());
        // A non-empty trip ID and a positive start time show that starting the trip also opened a
        // new trip record.
        assertNotEquals("", prefs.tripId());
        assertTrue(prefs.tripStartedAt() > 0);
        assertTrue(prefs.tracking());
        assertTrue(serviceStarted());
        // Starting a trip also asks the system for the battery-optimisation exemption; all started
        // activities are searched, not just the last one.
        assertTrue(startedActions(a).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        assertEquals("End trip", text(a, R.id.toggle));
    }

    @Test
    public void formErrorsStartNothing() {
        grantAll();
        MainActivity a = open();
        EditText id = a.findViewById(R.id.deviceId);
        // An ID made only of spaces counts as empty.
        id.setText("  ");
        click(a, R.id.toggle);
        assertEquals("Enter the device ID", id.getError().toString());

        id.setText(Prefs.VEHICLE_1_ID);
        EditText server = a.findViewById(R.id.serverUrl);
        server.setText("http://fleet.test/gps");
        click(a, R.id.toggle);
        assertEquals("Must start with https://", server.getError().toString());

        assertFalse(prefs.tracking());
        assertFalse(serviceStarted());
        // Neither refused attempt saved anything: the server in Prefs is still the default.
        assertEquals(Prefs.DEFAULT_SERVER, prefs.server());
    }

    @Test
    public void refusedLocationOffersTheAppSettings() {
        MainActivity a = open();
        // With nothing granted, the toggle asks for location instead of starting a trip.
        click(a, R.id.toggle);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(FOREGROUND));

        // Every requested permission is answered as denied, which brings up the dialog that offers
        // the app's settings page.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(1, asked, denied);
        press(dialog("Location permission needed"), AlertDialog.BUTTON_POSITIVE);

        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this package's details page through a package: URI.
        assertEquals("package:com.jalsalio.zentrafleet.tracker", settings.getDataString());
        assertFalse(serviceStarted());
    }

    @Test
    public void backgroundLocationIsExplainedThenAskedFor() {
        MainActivity a = open();
        click(a, R.id.bgLocation);   // location first; its answer goes on to the explanation
        // The grant is made before the answer is delivered, so the activity finds fine location
        // held; the answer reuses the request code of the last request.
        grant(FOREGROUND, Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{FOREGROUND}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog explained = dialog("Keep tracking during the whole drive");
        assertEquals("Not now",
                explained.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Accepting the explanation requests background location alone.
        press(explained, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(BACKGROUND),
                List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // Asked from its own button, the answer starts no trip.
        a.onRequestPermissionsResult(2, new String[]{BACKGROUND},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(serviceStarted());

        // Asked on the way to a trip, "Start anyway" starts it.
        click(a, R.id.toggle);
        AlertDialog d = dialog("Keep tracking during the whole drive");
        assertEquals("Start anyway", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        // "Start anyway" skips background location and still starts the trip.
        assertTrue(prefs.tracking());
        assertTrue(serviceStarted());

        // Asked again during that trip, the answer keeps the trip and its counters.
        Status.tripKm = 1.5;
        click(a, R.id.bgLocation);
        press(dialog("Keep tracking during the whole drive"), AlertDialog.BUTTON_POSITIVE);
        a.onRequestPermissionsResult(2, new String[]{BACKGROUND},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // An unchanged tripKm shows that the late answer neither restarted nor reset the running
        // trip.
        assertEquals(1.5, Status.tripKm, 0);
    }

    @Test
    public void batteryButtonAsksForTheExemption() {
        MainActivity a = open();
        click(a, R.id.battery);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.jalsalio.zentrafleet.tracker", ask.getDataString());

        // Once the shadow PowerManager reports the app as exempt, the same button opens the
        // general battery-optimisation settings instead of asking again.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        click(a, R.id.battery);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void mapButtonOpensTheDemoMap() {
        MainActivity a = open();
        click(a, R.id.openMap);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map opens through a view intent on the demo URL with auto=1.
        assertEquals("https://tracker.example/demo?auto=1", map.getDataString());
    }

    @Test
    public void showsLiveStatusAndLocksTheFormDuringATrip() {
        // With a trip saved as running and no fix yet, the status shows the waiting text.
        prefs.setTracking(true);
        prefs.startTrip();
        MainActivity a = open();
        assertEquals("Waiting for GPS\u2026", text(a, R.id.statusText));

        // The Status fields are written directly, and idling one second lets the screen's periodic
        // refresh pick them up.
        Status.lastFixAt = System.currentTimeMillis() - 3000;
        Status.lat = 18.5204;
        Status.lon = 73.8567;
        Status.speedKmh = 42.4f;
        Status.accuracyM = 7.6f;
        Status.sent = 12;
        Status.queued = 3;
        Status.tripKm = 12.34;
        Status.serverMessage = "Server received the latest position";
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Trip in progress", text(a, R.id.statusText));
        // The 12.34 km trip is shown to one decimal as 12.3; the start time is matched only as
        // hh:mm, since it comes from the clock.
        assertTrue(text(a, R.id.vehicleBadge).matches("Since \\d\\d:\\d\\d \u00b7 12\\.3 km"));
        assertEquals("42", text(a, R.id.speed));
        // The fix was set 3 s in the past, and the pattern also allows 4 s because the clock moves
        // on during the idle.
        assertTrue(text(a, R.id.lastFix).matches("[34] s ago"));
        // Accuracy is rounded to whole metres: 7.6 becomes 8.
        assertEquals("\u00b1 8 m", text(a, R.id.accuracy));
        assertEquals("12", text(a, R.id.sent));
        assertEquals("3", text(a, R.id.queued));
        // Coordinates are shown with six decimals.
        assertEquals("18.520400, 73.856700", text(a, R.id.coords));
        assertEquals("Server received the latest position", text(a, R.id.serverMsg));
        // The form is locked while a trip runs.
        assertFalse(a.findViewById(R.id.deviceId).isEnabled());
        assertFalse(a.findViewById(R.id.int5).isEnabled());

        // Clearing serverOk alone switches the status to its offline form.
        Status.serverOk = false;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Trip in progress (offline)", text(a, R.id.statusText));
    }

    @Test
    public void endTripStopsTrackingAndClearsTheTrip() {
        grantAll();
        MainActivity a = open();
        click(a, R.id.toggle);
        assertTrue(serviceStarted());

        click(a, R.id.toggle);
        // Ending a trip asks for confirmation; the positive button ends it.
        press(dialog("End this trip?"), AlertDialog.BUTTON_POSITIVE);

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TrackingService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(prefs.tracking());
        // The trip ID is cleared to empty, and the form unlocks again.
        assertEquals("", prefs.tripId());
        assertFalse(Status.running);
        assertEquals("Trip saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Start trip", text(a, R.id.toggle));
        assertTrue(a.findViewById(R.id.deviceId).isEnabled());
    }

    @Test
    public void reopeningDuringASavedTripRestartsTheService() {
        // With tracking saved as on and all permissions held, opening the screen alone starts the
        // service again, with no click.
        grantAll();
        prefs.setTracking(true);
        open();
        assertTrue(serviceStarted());
    }
}
