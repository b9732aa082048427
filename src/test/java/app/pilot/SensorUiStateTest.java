/*
 * Checks the status, address and details texts that SensorUiState derives from being enabled,
 * bound or offline, from the pending count and from access restrictions.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensorUiStateTest {
    /**
     * Full access with no restriction; setting the last flag alone gives a restriction that the UI
     * reports as a notice.
     */
    private static final AccessState FULL = new AccessState(true, true, true, false, false, false);

    /**
     * Fixes every other constructor argument, including the 12:30 time shown in the status text.
     */
    private static SensorUiState state(boolean enabled, boolean bound, boolean offline, int pending, AccessState access) {
        return new SensorUiState(enabled, bound, "on", pending, offline, "12:30", "12:30:00", access, false, false,
            false, false, false, null, 0L, null, false, true, null, "active", false, null);
    }

    @Test
    public void offlineSensorShowsLostConnectionAndRetry() {
        SensorUiState offline = state(true, true, true, 2, FULL);
        // The offline status text includes the pending count, here 2.
        assertEquals("Зв’язок втрачено · 2 в черзі", offline.getStatusText());
        assertEquals("retry", offline.getDetailsKind());
        assertEquals("Адреса недоступна", offline.getAddressText());
    }

    @Test
    public void unboundSensorAsksToConnectAndRestrictionsGiveANotice() {
        SensorUiState unbound = state(false, false, false, 0, FULL);
        assertEquals("Не підключено", unbound.getStatusText());
        assertEquals("Підключіть датчик", unbound.getAddressText());
        assertEquals("none", unbound.getDetailsKind());
        SensorUiState saver = state(true, true, false, 0, new AccessState(true, true, true, false, false, true));
        assertEquals("notice", saver.getDetailsKind());
        assertEquals("Сигнал о 12:30", saver.getStatusText());
    }
}
