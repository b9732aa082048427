/*
 * Receives ConnectivityManager network callbacks and posts each one to the service's handler as a
 * NetworkEventTask, so the work runs on that handler's thread. Availability maps to kind 1,
 * capability changes to kind 0 and loss to kind 2.
 */
package app.pilot;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import ua.callatix.sensor.pilot.SensorService;

public final class ServiceNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final SensorService service;

    public ServiceNetworkCallback(SensorService sensorService) {
        this.service = sensorService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        // Only the Network is passed on; the kind number alone tells the task which callback
        // fired.
        Intrinsics.checkNotNullParameter(network, "network");
        SensorService sensorService = this.service;
        Handler handler = sensorService.handler;
        // With a null handler the event is dropped, not queued for later.
        if (handler != null) {
            handler.post(new NetworkEventTask(sensorService, network, 1));
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        // The capabilities are checked for null but not forwarded, so the task cannot see what
        // changed.
        Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        SensorService sensorService = this.service;
        Handler handler = sensorService.handler;
        if (handler != null) {
            handler.post(new NetworkEventTask(sensorService, network, 0));
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        SensorService sensorService = this.service;
        Handler handler = sensorService.handler;
        if (handler != null) {
            handler.post(new NetworkEventTask(sensorService, network, 2));
        }
    }
}
