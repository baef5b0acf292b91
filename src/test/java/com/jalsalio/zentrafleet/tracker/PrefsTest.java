/*
 * Checks two Prefs rules: a trip ID is derived from the second the trip starts, and only preset
 * vehicle IDs get a plate name.
 */
package com.jalsalio.zentrafleet.tracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void tripIdIsTheStartSecondInBase36() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        String id = prefs.startTrip();
        // Example: a start at 1,700,000,000,000 ms is second 1700000000, which is s44we8 in base
        // 36, giving ts44we8.
        assertEquals("t" + Long.toString(prefs.tripStartedAt() / 1000, 36), id);
        assertEquals(id, prefs.tripId());
    }

    @Test
    public void vehicleNameNamesPresetsAndKeepsOtherIds() {
        assertEquals("MH 12 AB 1234", Prefs.vehicleName("zf-27eadc87"));
        assertEquals("MH 14 CD 8899", Prefs.vehicleName("zf-b41ccefd"));
        // Any ID that is not a preset comes back unchanged.
        assertEquals("zf-custom", Prefs.vehicleName("zf-custom"));
    }
}
