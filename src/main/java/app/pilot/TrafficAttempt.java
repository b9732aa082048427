/*
 * Immutable value linking an attempt id to its network route and reserved byte count;
 * TrafficBudget persists it as its pending attempt.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

/** Binds one reservation to an attempt identifier. */
public final class TrafficAttempt {
    public final String attemptId;
    public final NetworkRoute route;
    public final long reservedBytes;

    public TrafficAttempt(String attemptId, NetworkRoute route, long reservedBytes) {
        Intrinsics.checkNotNullParameter(route, "route");
        this.attemptId = attemptId;
        this.route = route;
        this.reservedBytes = reservedBytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TrafficAttempt)) return false;
        TrafficAttempt that = (TrafficAttempt) other;
        // Value equality on all three fields is how completeAttempt accepts only the attempt that
        // is pending.
        return Intrinsics.areEqual(this.attemptId, that.attemptId)
                   && this.route == that.route
                   && this.reservedBytes == that.reservedBytes;
    }

    @Override
    public final int hashCode() {
        int result = this.attemptId == null ? 0 : this.attemptId.hashCode();
        // Combines the same three fields as equals, so equal attempts hash alike.
        return (31 * ((31 * result) + this.route.hashCode())) + Long.hashCode(this.reservedBytes);
    }

    @Override
    public final String toString() {
        return "TrafficAttempt(id=" + this.attemptId + ", route=" + this.route + ", reservedBytes=" + this.reservedBytes + ")";
    }
}
