/*
 * Static helpers shared by the transport, the service and the screen.
 */
package app.pilot;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class Closeables {
    private Closeables() {
    }

    /**
     * The device's current default network with the route it runs over, or null when there is
     * none. Wi-Fi is WIFI, cellular is MOBILE, anything else UNKNOWN.
     */
    public static PinnedNetwork activeNetwork(OutboxDatabase state) {
        ConnectivityManager manager = state.context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        if (network == null) return null;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        NetworkRoute route = capabilities == null ? NetworkRoute.UNKNOWN
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkRoute.WIFI
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkRoute.MOBILE
            : NetworkRoute.UNKNOWN;
        return new PinnedNetwork(network, route);
    }

    /** Whether the network is still the device's default one and validated for internet use. */
    public static boolean isNetworkBound(OutboxDatabase state, Network network) {
        ConnectivityManager manager = state.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return network.equals(manager.getActiveNetwork()) && capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
