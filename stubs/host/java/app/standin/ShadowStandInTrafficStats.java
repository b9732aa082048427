/*
 * Robolectric shadow of android.net.TrafficStats, a stand-in for tests and the start only.
 * Robolectric 4.18.1's ShadowTrafficStats answers -1 for getUidTxBytes/getUidRxBytes, and the app
 * refuses to send over mobile when they are below 0. This shadow answers the bytes that actually
 * went between the app and the stand-in server (counted by StandInServer) and keeps everything
 * else of ShadowTrafficStats. Use with @Config(shadows = ShadowStandInTrafficStats.class).
 */
package app.standin;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowStandInTrafficStats extends ShadowTrafficStats {
    @Implementation
    protected static long getUidTxBytes(int uid) {
        return StandInServer.APP_SENT.get();
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return StandInServer.APP_RECEIVED.get();
    }
}
