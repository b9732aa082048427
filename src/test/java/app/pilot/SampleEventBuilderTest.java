/*
 * Drives SampleEventBuilder through a timeline of power states to check its throttle, its monitor
 * identity and the coverage span it attaches on a change. A repeat within the throttle yields
 * null, and a change carries the previous span. A long gap or a missing wall clock starts over.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SampleEventBuilderTest {
    private static final long WALL = 1_700_000_000_000L;

    @Test
    public void repeatWithinThrottleGivesNothingAndPowerChangeCarriesCoverage() throws Exception {
        SampleEventBuilder builder = new SampleEventBuilder("boot-1");
        JSONObject first = builder.buildSample("on", 10_000, WALL, false);
        assertEquals("sample", first.getString("eventType"));
        assertTrue(first.isNull("coverage"));

        // The same state 10 s after the first sample falls inside the throttle, so nothing is
        // built.
        assertNull(builder.buildSample("on", 20_000, WALL + 10_000, false));

        // A change 15 s after the first sample keeps the monitor and reports the on span from
        // 10,000 to 25,000 ms elapsed.
        JSONObject change = builder.buildSample("off", 25_000, WALL + 15_000, false);
        assertEquals("off", change.getString("powerState"));
        JSONObject coverage = change.getJSONObject("coverage");
        assertEquals("on", coverage.getString("powerState"));
        assertEquals(10_000L, coverage.getLong("startElapsedMs"));
        assertEquals(25_000L, coverage.getLong("endElapsedMs"));
        assertEquals(first.getString("monitorId"), change.getString("monitorId"));

        // The follow-up 10 s after a change passes the throttle.
        assertNotNull(builder.buildSample("off", 35_000, WALL + 25_000, false));
    }

    @Test
    public void longGapOrUnknownClockStartsANewMonitorWithoutCoverage() throws Exception {
        SampleEventBuilder builder = new SampleEventBuilder("boot-1");
        JSONObject first = builder.buildSample("on", 10_000, WALL, false);
        // After 30 s without a sample a new monitorId is issued and no span is claimed.
        JSONObject late = builder.buildSample("off", 40_000, WALL + 30_000, false);
        assertNotEquals(first.getString("monitorId"), late.getString("monitorId"));
        assertTrue(late.isNull("coverage"));

        // A null wall time with the flag set yields an unsynchronized sample with no observedAt.
        JSONObject unsynced = builder.buildSample("on", 45_000, null, true);
        assertEquals("unsynchronized", unsynced.getString("clockQuality"));
        assertTrue(unsynced.isNull("observedAt"));
    }
}
