/*
 * BroadcastReceiver shared by the activity and the service, with kind choosing how host is cast.
 * Kind 0 redraws MainActivity at once. Any other kind forwards the intent to the service's handler
 * as a kind 3 NetworkEventTask and drops it when that handler is null.
 */
package app.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;

import ua.callatix.sensor.pilot.MainActivity;
import ua.callatix.sensor.pilot.SensorService;

public final class ServiceEventReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * Must be a MainActivity for kind 0 and a SensorService for any other kind, or onReceive fails
     * the cast.
     */
    public final ContextWrapper host;

    public ServiceEventReceiver(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.host = contextWrapper;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        ContextWrapper contextWrapper = this.host;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) contextWrapper;
                mainActivity.refresh();
                break;
            }
            default: {
                SensorService sensorService = (SensorService) contextWrapper;
                Handler handler = sensorService.handler;
                if (handler != null) {
                    handler.post(new NetworkEventTask(intent, sensorService));
                }
                break;
            }
        }
    }
}
