/*
 * Carries one network or broadcast event to the service's handler and applies it there when run.
 * ServiceNetworkCallback posts kinds 0 to 2 with a Network, and ServiceEventReceiver uses the
 * Intent constructor, which fixes kind 3. Kinds 0 and 1 pass the network to handleNetworkChange
 * with false or true. Kind 2 records the loss of the tracked network, and any other kind reacts to
 * a broadcast.
 */
package app.pilot;

import android.content.Intent;
import android.net.Network;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import ua.callatix.sensor.pilot.SensorService;

public final class NetworkEventTask implements Runnable {
    public final int kind;
    /**
     * Holds a Network for kinds 0 to 2 and an Intent, possibly null, for kind 3. run() casts by
     * kind, so a mismatched pair fails with ClassCastException.
     */
    public final Parcelable payload;
    public final SensorService service;

    public NetworkEventTask(SensorService sensorService, Network network, int kind) {
        this.kind = kind;
        this.service = sensorService;
        this.payload = network;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        SensorService sensorService = this.service;
        Parcelable parcelable = this.payload;
        switch (kind) {
            case 0:
                SensorService.handleNetworkChange(sensorService, (Network) parcelable, false);
                break;
            case 1:
                SensorService.handleNetworkChange(sensorService, (Network) parcelable, true);
                break;
            case 2: {
                FlagState flagState = sensorService.networkState;
                long networkHandle = ((Network) parcelable).getNetworkHandle();
                Long timestamp = flagState.timestamp;
                // Only the loss of the tracked network clears it and marks the connection error.
                // Losing any other network, as in a hand-over to a new default, changes nothing.
                if (timestamp != null && timestamp.longValue() == networkHandle) {
                    flagState.timestamp = null;
                    flagState.verified = false;
                    OutboxDatabase appComponents = sensorService.store;
                    if (appComponents == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    appComponents.recordError("connection");
                }
                break;
            }
            default: {
                Intent intent = (Intent) parcelable;
                String action = intent != null ? intent.getAction() : null;
                // Any other action, including a null intent, passes false to observe.
                boolean powerSaveChanged = Intrinsics.areEqual(action, "android.os.action.POWER_SAVE_MODE_CHANGED");
                sensorService.observe(powerSaveChanged);
                break;
            }
        }
    }

    public NetworkEventTask(Intent intent, SensorService sensorService) {
        this.kind = 3;
        this.payload = intent;
        this.service = sensorService;
    }
}
