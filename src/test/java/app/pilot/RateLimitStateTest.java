/*
 * Checks that RateLimitState grants one pass per day of boot-elapsed time. A change of boot id
 * rebases the count rather than resetting it. An unreadable saved record starts with a full day to
 * wait, and negative elapsed time is rejected with IllegalArgumentException.
 */
package app.pilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RateLimitStateTest {
    @Test
    public void allowsOnceADayOfElapsedTimeOnOneBoot() {
        RateLimitState state = new RateLimitState(null);
        assertTrue(state.advance(new BootElapsedTime(1_000, "boot-1")));
        assertFalse(state.advance(new BootElapsedTime(3_600_000, "boot-1")));
        // A new boot only rebases: the day is not used up by the reboot.
        assertFalse(state.advance(new BootElapsedTime(5, "boot-2")));
        // Boot-2 was rebased at 5 ms, so 86,400,005 is exactly 86,400,000 ms, one day, after the
        // rebase.
        assertTrue(state.advance(new BootElapsedTime(86_400_005L, "boot-2")));
    }

    @Test
    public void corruptRecordStartsAFullDayAndBadTimeIsRefused() throws Exception {
        RateLimitState state = new RateLimitState(new JSONObject().put("version", 9));
        assertFalse(state.advance(new BootElapsedTime(1, "boot-1")));
        assertFalse(state.advance(new BootElapsedTime(2, "boot-1")));
        try {
            state.advance(new BootElapsedTime(-1, "boot-1"));
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
    }
}
