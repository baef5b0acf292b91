package com.jalsalio.zentrafleet.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noTripRunning() {
        Status.reset();
        Status.running = false;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithFirstRunDefaults() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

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
}
