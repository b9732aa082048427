/*
 * Checks how TrafficBudget charges mobile traffic from per-uid counter readings taken at
 * checkpoints. Wi-Fi growth is free, and an attempt's reservation is replaced by its measured
 * growth. Unreadable readings or saves use up the whole budget, and old charges age out of the
 * window.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficBudgetTest {
    private static UidTrafficObservation at(long elapsed, long tx, long rx) {
        return new UidTrafficObservation("boot-1", elapsed, tx, rx);
    }

    @Test
    public void mobileAttemptIsChargedItsMeasuredGrowthAndRestoredFromJson() throws Exception {
        TrafficBudget budget = new TrafficBudget(null);
        // The first reading sets the baseline: 100 bytes sent, 50 received.
        budget.onCheckpoint(at(1_000, 100, 50), NetworkRoute.MOBILE);
        TrafficAttempt attempt = new TrafficAttempt("a1", NetworkRoute.MOBILE, 98_304L);
        // A 98,304-byte reservation is charged for the pending attempt before it completes, so the
        // snapshot already counts it.
        budget.charges.add(new Charge(budget.logicalMs, 98_304L, "a1"));
        budget.pending = attempt;
        assertEquals(98_304L, budget.snapshot().mobileBytes);

        // The reservation gives way to the measured growth: 200 + 30 bytes.
        budget.completeAttempt(attempt, at(2_000, 300, 80));
        assertEquals(230L, budget.snapshot().mobileBytes);
        assertNull(budget.pending);
        // The completed charge survives a toJson round trip.
        assertEquals(230L, new TrafficBudget(budget.toJson()).snapshot().mobileBytes);
    }

    @Test
    public void wifiIsFreeAndMobilePastTheBudgetLeavesTooLittleForAnAttempt() {
        TrafficBudget budget = new TrafficBudget(null);
        budget.onCheckpoint(at(0, 0, 0), NetworkRoute.WIFI);
        // Growth of 30,000,000 bytes on Wi-Fi leaves the mobile total at 0.
        budget.onCheckpoint(at(1_000, 30_000_000, 0), NetworkRoute.WIFI);
        assertEquals(0L, budget.snapshot().mobileBytes);
        // The 39,950,000 bytes sent since the Wi-Fi checkpoint are charged to mobile.
        budget.onCheckpoint(at(2_000, 69_950_000, 0), NetworkRoute.MOBILE);
        assertTrue(budget.snapshot().remainingBytes < 98_304L);
    }

    @Test
    public void unmeasurableMobileReadingAndCorruptSaveChargeTheWholeBudget() throws Exception {
        TrafficBudget budget = new TrafficBudget(null);
        // Counters of -1 cannot be measured, so the full budget is taken and the snapshot marks
        // the accounting uncertain.
        budget.onCheckpoint(new UidTrafficObservation("boot-1", 0, -1, -1), NetworkRoute.MOBILE);
        assertEquals(0L, budget.snapshot().remainingBytes);
        assertTrue(budget.snapshot().accountingUncertain);
        assertEquals(0L, new TrafficBudget(new org.json.JSONObject().put("version", 2)).snapshot().remainingBytes);
    }

    @Test
    public void chargesOlderThanTheWindowStopCounting() {
        TrafficBudget budget = new TrafficBudget(null);
        budget.onCheckpoint(at(0, 0, 0), NetworkRoute.MOBILE);
        budget.onCheckpoint(at(1_000, 5_000, 0), NetworkRoute.MOBILE);
        assertEquals(5_000L, budget.snapshot().mobileBytes);
        // Thirty-one days later with no growth, the 5,000-byte charge from the second reading no
        // longer counts.
        budget.onCheckpoint(at(31L * 24 * 3_600_000, 5_000, 0), NetworkRoute.MOBILE);
        assertEquals(0L, budget.snapshot().mobileBytes);
    }
}
