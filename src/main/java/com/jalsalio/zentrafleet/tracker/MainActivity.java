/*
 * Runs the tracker screen. It loads saved settings into the form, checks and saves them when a
 * trip starts, then goes through the permission chain (foreground location and notifications
 * first, then background location) before starting TrackingService. Two flags together decide
 * whether a trip is running: the tracking flag saved in Prefs and the in-memory static Status
 * fields. The screen treats the trip as running if either flag is set. While the activity is
 * resumed, a one-second tick redraws everything from Status and Prefs, so handlers only change
 * state and leave all display work to render(). The permission callback and the dialog buttons
 * call back into askBackgroundLocation and beginService, so a start request ends either in
 * beginService or in a dialog.
 */
package com.jalsalio.zentrafleet.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tracker screen. Two vehicles and three time modes, chosen in plain words.
 *
 * <p>Permissions are asked in order: location and notifications first, then
 * background location ("Allow all the time") before a trip starts or from its
 * own button.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that tell onRequestPermissionsResult which step is answering: REQ_PERMS for
     * foreground location plus notifications, REQ_BG for background location, REQ_LOC for
     * foreground location asked by the background-location button.
     */
    private static final int REQ_PERMS = 1, REQ_BG = 2, REQ_LOC = 3;

    private Prefs prefs;
    /**
     * Handler on the main looper, because tick touches views and must run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView statusText, vehicleBadge;
    private View statusDot;
    private TextView speed, lastFix, accuracy, sent, queued, coords, serverMsg;
    private Button toggle, vehicle1, vehicle2, int5, int10, int30, bgLocation, battery;
    private EditText deviceId, serverUrl;

    /**
     * Interval in seconds picked by the chips. It lives only in this field until startTracking
     * saves it, so onCreate reloads the last saved value and an unsaved choice is lost when the
     * activity is recreated.
     */
    private int interval;
    /**
     * Set when the background-location dialog is shown for a start request, so the REQ_BG result
     * still starts the trip while the saved tracking flag is false. beginService clears it.
     */
    private boolean pendingStart;

    /**
     * Redraws, then reposts itself 1000 ms later. The loop starts with onResume's post and runs
     * until onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        prefs = new Prefs(this);

        // Pads the root by the top and bottom insets so content stays clear of the system bars.
        // From API 30 the keyboard inset is included, so an open keyboard lifts the form. The
        // insets are returned unconsumed.
        findViewById(R.id.root).setOnApplyWindowInsetsListener((v, i) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets in = i.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                top = in.top;
                bottom = in.bottom;
            } else {
                top = i.getSystemWindowInsetTop();
                bottom = i.getSystemWindowInsetBottom();
            }
            v.setPadding(0, top, 0, bottom);
            return i;
        });

        TextView title = findViewById(R.id.title);
        // The legacy HTML mode lets the font tag colour part of the title.
        title.setText(Html.fromHtml("ZentraFleet<font color='#0B8F82'>360</font> Tracker",
                Html.FROM_HTML_MODE_LEGACY));
        ((TextView) findViewById(R.id.footer)).setText(
                "Version " + BuildConfig.VERSION_NAME + " \u00b7 Example Labs");

        statusText = findViewById(R.id.statusText);
        vehicleBadge = findViewById(R.id.vehicleBadge);
        statusDot = findViewById(R.id.statusDot);
        speed = findViewById(R.id.speed);
        lastFix = findViewById(R.id.lastFix);
        accuracy = findViewById(R.id.accuracy);
        sent = findViewById(R.id.sent);
        queued = findViewById(R.id.queued);
        coords = findViewById(R.id.coords);
        serverMsg = findViewById(R.id.serverMsg);
        toggle = findViewById(R.id.toggle);
        vehicle1 = findViewById(R.id.vehicle1);
        vehicle2 = findViewById(R.id.vehicle2);
        int5 = findViewById(R.id.int5);
        int10 = findViewById(R.id.int10);
        int30 = findViewById(R.id.int30);
        deviceId = findViewById(R.id.deviceId);
        serverUrl = findViewById(R.id.serverUrl);

        // The form starts from saved values; on first run Prefs supplies its defaults.
        deviceId.setText(prefs.deviceId());
        serverUrl.setText(prefs.server());
        interval = prefs.intervalSec();

        // Preset chips only fill the ID field. The text watcher also refreshes the chips after any
        // edit, so typing a preset ID by hand selects its chip too.
        vehicle1.setOnClickListener(v -> {
            deviceId.setText(Prefs.VEHICLE_1_ID);
            refreshChips();
        });
        vehicle2.setOnClickListener(v -> {
            deviceId.setText(Prefs.VEHICLE_2_ID);
            refreshChips();
        });
        // Interval chips change only the in-memory interval; nothing is saved until a trip starts.
        int5.setOnClickListener(v -> { interval = 5; refreshChips(); });
        int10.setOnClickListener(v -> { interval = 10; refreshChips(); });
        int30.setOnClickListener(v -> { interval = 30; refreshChips(); });

        deviceId.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { refreshChips(); }
        });

        toggle.setOnClickListener(v -> {
            // Either flag counts as running. If only the saved flag is set, for example after
            // Status was reset, the button still ends the trip rather than starting another.
            if (Status.running || prefs.tracking()) stopTracking();
            else startTracking();
        });

        findViewById(R.id.openMap).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.DEMO_MAP_URL))));

        bgLocation = findViewById(R.id.bgLocation);
        battery = findViewById(R.id.battery);
        // Asks for background location with thenStart false, so declining starts nothing.
        bgLocation.setOnClickListener(v -> askBackgroundLocation(false));
        battery.setOnClickListener(v -> requestBatteryExemption());

        refreshChips();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the service when a trip is saved as running but Status says the service is not
        // running. It does this only if fine location is still granted; otherwise the trip shows
        // as waiting for GPS.
        if (prefs.tracking() && !Status.running && hasLocation()) TrackingService.start(this);
        // Draws at once, then keeps drawing every second.
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    private void startTracking() {
        String id = deviceId.getText().toString().trim();
        String server = serverUrl.getText().toString().trim();
        if (id.isEmpty()) { deviceId.setError("Enter the device ID"); return; }
        if (!server.startsWith("https://")) {
            serverUrl.setError("Must start with https://");
            return;
        }
        // Saved before any prompt, so later starts from the permission callbacks use these stored
        // values rather than rereading the form.
        prefs.save(server, id, interval);

        // Only missing permissions are asked for. Fine and coarse location are requested together,
        // but hasLocation checks only fine, so a user who granted only approximate location is
        // asked again.
        List<String> need = new ArrayList<>();
        if (!hasLocation()) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);

        // A missing foreground permission ends this call; the flow continues in
        // onRequestPermissionsResult with REQ_PERMS.
        if (!need.isEmpty()) {
            requestPermissions(need.toArray(new String[0]), REQ_PERMS);
            return;
        }
        // Background location is requested only once foreground location is held.
        if (needsBackgroundLocation()) {
            askBackgroundLocation(true);
            return;
        }
        beginService();
    }

    /**
     * The background permission exists only from API 29; below that this returns false, so older
     * devices skip that step.
     */
    private boolean needsBackgroundLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains and requests background location. When {@code thenStart} is set,
     * the trip starts afterwards whether or not it is granted.
     */
    private void askBackgroundLocation(boolean thenStart) {
        // Already granted, or a device below API 29: start directly if a start was asked for.
        if (!needsBackgroundLocation()) {
            if (thenStart) beginService();
            return;
        }
        // Reached only from the button (thenStart false): a start request holds location already.
        if (!hasLocation()) {
            // Need location first; the REQ_LOC answer comes back here without starting a trip.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
            return;
        }
        pendingStart = thenStart;
        // From API 30 the "Allow all the time" choice appears on a separate system screen, hence
        // the different wording.
        String how = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? "On the next screen choose \"Allow all the time\"."
                : "Choose \"Allow all the time\".";
        new AlertDialog.Builder(this)
                .setTitle("Keep tracking during the whole drive")
                .setMessage("Android sometimes closes apps in the background. With location "
                        + "set to \"While using the app\", tracking then stops until you open "
                        + "the app again, and the map shows a straight line for that part of "
                        + "the trip.\n\n" + how)
                .setPositiveButton("Continue", (d, w) ->
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_BG))
                .setNegativeButton(thenStart ? "Start anyway" : "Not now", (d, w) -> {
                    // With thenStart set, "Start anyway" runs the trip with foreground-only
                    // location; "Not now" does nothing.
                    if (thenStart) beginService();
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);

        // A start request begins the trip. A trip already saved as running keeps its trip ID and
        // Status; only its service is started again.
        if (code == REQ_BG) {
            // Granted or not, the trip continues with whatever Android allows.
            if (pendingStart) beginService();
            else if (prefs.tracking()) TrackingService.start(this);
            return;
        }
        if (code != REQ_PERMS && code != REQ_LOC) return;

        // Only fine location decides the outcome here; a refused notification permission does not
        // block the start. Only REQ_PERMS, a start request, goes on to start the trip.
        if (hasLocation()) {
            if (needsBackgroundLocation()) {
                askBackgroundLocation(code == REQ_PERMS);
            } else if (code == REQ_PERMS) {
                beginService();
            }
        } else {
            // Location refused: nothing starts, and the dialog offers this app's settings page.
            new AlertDialog.Builder(this)
                    .setTitle("Location permission needed")
                    .setMessage("The tracker needs location access to share this vehicle's "
                            + "position. Open settings and allow Location for ZentraFleet Tracker.")
                    .setPositiveButton("Open settings", (d, w) ->
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Turns the saved settings into a running trip. If the GPS provider is off, it only shows a
     * warning and opens location settings; startup continues either way.
     */
    private void beginService() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Turn on phone Location (GPS) for accurate tracking",
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        // Order matters. Status is reset and a new trip ID and start time are stored, then the
        // saved flag is set before the service starts, so onResume can restart the trip if the
        // process dies. Marking running and rendering at once avoids waiting up to a second for
        // the next tick.
        pendingStart = false;
        Status.reset();
        prefs.startTrip();
        prefs.setTracking(true);
        TrackingService.start(this);
        Status.running = true;
        render();
        // Prompts for the battery exemption on every start while it is not granted.
        maybeSuggestBattery();
    }

    private void stopTracking() {
        // Only "End trip" changes state. The saved flag is cleared first so onResume will not
        // restart the service; removing the trip start time then hides the badge.
        new AlertDialog.Builder(this)
                .setTitle("End this trip?")
                .setMessage("The trip will be saved and you can play it back on the web.")
                .setPositiveButton("End trip", (d, w) -> {
                    prefs.setTracking(false);
                    TrackingService.stop(this);
                    prefs.clearTrip();
                    Status.running = false;
                    render();
                    Toast.makeText(this, "Trip saved", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Keep driving", null)
                .show();
    }

    /**
     * Checks fine location only.
     */
    private boolean hasLocation() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void maybeSuggestBattery() {
        if (!ignoringBattery()) requestBatteryExemption();
    }

    private boolean ignoringBattery() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * If the app is already exempt, opens the general battery list for review. Otherwise it sends
     * the per-app request; if that intent cannot be started, it falls back to the list, then to
     * the app details page.
     */
    private void requestBatteryExemption() {
        if (ignoringBattery()) {
            openBatterySettings();
            return;
        }
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            openBatterySettings();
        }
    }

    private void openBatterySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Chip selection follows the trimmed ID text and the interval. A custom ID selects neither
     * vehicle chip.
     */
    private void refreshChips() {
        String id = deviceId.getText().toString().trim();
        vehicle1.setSelected(Prefs.VEHICLE_1_ID.equals(id));
        vehicle2.setSelected(Prefs.VEHICLE_2_ID.equals(id));
        int5.setSelected(interval == 5);
        int10.setSelected(interval == 10);
        int30.setSelected(interval == 30);
    }

    /**
     * Rebuilds every view from Status and Prefs. It runs each second and after every state change.
     */
    private void render() {
        boolean on = Status.running || prefs.tracking();
        long now = System.currentTimeMillis();
        // A fix counts as fresh if it is under 60 s old; lastFixAt 0 means no fix yet. Example: a
        // fix 45 s ago shows the trip state, while one 61 s ago shows "Waiting for GPS".
        boolean fresh = Status.lastFixAt > 0 && (now - Status.lastFixAt) < 60_000;

        String s;
        int c;
        // Three states: no trip, a trip with a stale fix, and a trip with a fresh fix. The last
        // splits on whether the server accepted the most recent send.
        if (!on) {
            s = "No trip running";
            c = 0xFF94A3B8;
        } else if (!fresh) {
            s = "Waiting for GPS\u2026";
            c = 0xFFD97706;
        } else {
            s = Status.serverOk ? "Trip in progress" : "Trip in progress (offline)";
            c = Status.serverOk ? 0xFF0B8F82 : 0xFFD97706;
        }
        // A new oval drawable filled with the state colour is built on every render.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(c);
        statusDot.setBackground(gd);
        statusText.setText(s);

        // Shown only during a trip that has a start time. Example: a start at 08:05 with 12.34 km
        // gives "Since 08:05 · 12.3 km".
        long startedAt = prefs.tripStartedAt();
        vehicleBadge.setText(on && startedAt > 0
                ? String.format(Locale.US, "Since %s \u00b7 %.1f km",
                        new SimpleDateFormat("HH:mm", Locale.US).format(new Date(startedAt)),
                        Status.tripKm)
                : "");

        // Speed shows 0 when there is no trip or the fix is stale, so an old speed is not
        // displayed. It is rounded to whole km/h.
        speed.setText(String.valueOf(Math.round(on && fresh ? Status.speedKmh : 0.0F)));
        lastFix.setText(Status.lastFixAt == 0 ? "\u2013" : ago(now - Status.lastFixAt));
        // An accuracy of zero or less shows a dash.
        accuracy.setText(Status.accuracyM > 0
                ? String.format(Locale.US, "\u00b1 %d m", Math.round(Status.accuracyM)) : "\u2013");
        sent.setText(String.valueOf(Status.sent));
        queued.setText(String.valueOf(Status.queued));
        coords.setText(Status.lastFixAt == 0 ? ""
                : String.format(Locale.US, "%.6f, %.6f", Status.lat, Status.lon));

        // During a trip this shows the sender's last message; otherwise it shows usage hints. The
        // warning colour appears only during a trip with a server problem.
        serverMsg.setText(on ? Status.serverMessage
                : "Tap Start trip before you drive and End trip when you arrive. "
                        + "Each trip appears separately on the web.");
        serverMsg.setTextColor(Status.serverOk || !on ? 0xFF64748B : 0xFFB45309);

        // Both checks run every tick, so the labels update within a second of returning from
        // settings.
        boolean bgOk = !needsBackgroundLocation();
        boolean battOk = ignoringBattery();
        bgLocation.setText(bgOk ? "\u2713  Location allowed all the time" : "Allow location all the time");
        battery.setText(battOk ? "\u2713  Allowed to run in background" : "Allow running in background");
        bgLocation.setTextColor(bgOk ? 0xFF0B8F82 : 0xFFB45309);
        battery.setTextColor(battOk ? 0xFF0B8F82 : 0xFFB45309);

        toggle.setText(on ? "End trip" : "Start trip");
        toggle.setBackgroundResource(on ? R.drawable.bg_stop : R.drawable.bg_primary);
        // The form and chips are locked during a trip, so saved settings cannot change under a
        // running service.
        deviceId.setEnabled(!on);
        serverUrl.setEnabled(!on);
        vehicle1.setEnabled(!on);
        vehicle2.setEnabled(!on);
        int5.setEnabled(!on);
        int10.setEnabled(!on);
        int30.setEnabled(!on);
    }

    /**
     * Integer division truncates. Example: 125,000 ms gives 125 s, which prints "2 min ago";
     * 7,300,000 ms gives 7300 s, which prints "2 h ago". A negative age, such as after a clock
     * change, is clamped to "0 s ago".
     */
    private static String ago(long ms) {
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + " s ago";
        if (s < 3600) return (s / 60) + " min ago";
        return (s / 3600) + " h ago";
    }
}
