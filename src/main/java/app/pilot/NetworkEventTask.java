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
        Parcelable payload = this.payload;
        switch (kind) {
            case 0:
                SensorService.handleNetworkChange(sensorService, (Network) payload, false);
                break;
            case 1:
                SensorService.handleNetworkChange(sensorService, (Network) payload, true);
                break;
            case 2: {
                FlagState flagState = sensorService.networkState;
                long networkHandle = ((Network) payload).getNetworkHandle();
                Long trackedHandle = flagState.networkHandle;
                // The stored value is cleared only when it equals the lost network's handle.
                // Losing any other network leaves it and validated unchanged, and is no connection
                // error: the device may have handed over to a new default network.
                if (trackedHandle != null && trackedHandle.longValue() == networkHandle) {
                    flagState.networkHandle = null;
                    flagState.validated = false;
                    OutboxDatabase store = sensorService.store;
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // apply() queues the lastError write asynchronously, so recordConnectionLoss may
                    // run before the value reaches disk.
                    store.prefs.edit().putString("lastError", "connection").apply();
                    OutboxDatabase storeAgain = sensorService.store;
                    if (storeAgain == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    storeAgain.recordConnectionLoss();
                }
                break;
            }
            default: {
                Intent intent = (Intent) payload;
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
