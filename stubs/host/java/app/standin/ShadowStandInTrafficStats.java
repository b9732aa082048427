/*
 * Robolectric shadow of android.net.TrafficStats, a stand-in for tests only. Robolectric 4.18.1's
 * ShadowTrafficStats answers -1 for getUidTxBytes/getUidRxBytes and has no setter, and the app
 * refuses to send over mobile when they are below 0. This shadow answers settable values (0 by
 * default) and keeps everything else of ShadowTrafficStats. Use with
 * @Config(shadows = ShadowStandInTrafficStats.class).
 */
package app.standin;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowStandInTrafficStats extends ShadowTrafficStats {
    private static volatile long uidTxBytes;
    private static volatile long uidRxBytes;

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uidTxBytes;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uidRxBytes;
    }

    public static void setUidBytes(long txBytes, long rxBytes) {
        uidTxBytes = txBytes;
        uidRxBytes = rxBytes;
    }

    @Resetter
    public static void reset() {
        ShadowTrafficStats.restoreDefaults();
        setUidBytes(0L, 0L);
    }
}
