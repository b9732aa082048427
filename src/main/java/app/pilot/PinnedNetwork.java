/*
 * Pairs a platform Network with the NetworkRoute it was admitted under, as an immutable value
 * whose equality and hash cover both fields.
 */
package app.pilot;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class PinnedNetwork {
    public final Network network;
    public final NetworkRoute route;

    public PinnedNetwork(Network network, NetworkRoute route) {
        this.network = network;
        this.route = route;
    }

    /**
     * Networks compare with null-tolerant equality, and routes compare by reference.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PinnedNetwork)) {
            return false;
        }
        PinnedNetwork other = (PinnedNetwork) o;
        if (!Intrinsics.areEqual(network, other.network)) {
            return false;
        }
        return route == other.route;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination, so equal instances, which share network and
        // route, hash alike.
        return (network.hashCode() * 31) + route.hashCode();
    }

    @Override
    public final String toString() {
        return "PinnedNetwork(network=" + network + ", route=" + route + ')';
    }
}
