/*
 * Immutable record of a queued packet, holding its source path, JSON body, request and three state
 * flags. Equality, hashing and toString all cover the six fields.
 */
package app.pilot;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/** A transport packet awaiting delivery, with its request and retry flags. */
public final class PendingTransport {
    public final String originalPath;
    public final JSONObject packet;
    public final TransportRequest request;
    public final boolean retried;
    public final boolean recovery;
    public final boolean migration;

    public PendingTransport(String originalPath, JSONObject packet, TransportRequest request,
                     boolean retried, boolean recovery, boolean migration) {
        this.originalPath = originalPath;
        this.packet = packet;
        this.request = request;
        this.retried = retried;
        this.recovery = recovery;
        this.migration = migration;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingTransport)) return false;
        PendingTransport that = (PendingTransport) other;
        // packet is compared with JSONObject.equals, which org.json does not override, so packets
        // match only when they are the same instance.
        return Intrinsics.areEqual(this.originalPath, that.originalPath)
                   && Intrinsics.areEqual(this.packet, that.packet)
                   && Intrinsics.areEqual(this.request, that.request)
                   && this.retried == that.retried
                   && this.recovery == that.recovery
                   && this.migration == that.migration;
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike. originalPath, packet and
        // request must be non-null here or hashing throws.
        int result = this.originalPath.hashCode();
        result = (31 * ((31 * result) + this.packet.hashCode())) + this.request.hashCode();
        result = (31 * result) + Boolean.hashCode(this.retried);
        result = (31 * result) + Boolean.hashCode(this.recovery);
        return (31 * result) + Boolean.hashCode(this.migration);
    }

    @Override
    public final String toString() {
        return "PendingTransport(originalPath=" + this.originalPath + ", packet=" + this.packet + ", request=" + this.request
                   + ", retried=" + this.retried + ", recovery=" + this.recovery + ", migration=" + this.migration + ")";
    }
}
