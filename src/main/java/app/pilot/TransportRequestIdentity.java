/*
 * Immutable identity of one transport request: server key id, op code, installation UUID,
 * epoch, message counter and a random request id. prepareRequest builds it from the chosen
 * transport object and passes it to TransportCodec.validateIdentity with the wire route. The
 * PacketWriter also receives it, and TransportRequest keeps it. Equality and hashing
 * cover all six fields, and installation and requestId must be non-null for hashCode.
 */
package app.pilot;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class TransportRequestIdentity {
    public final int serverKeyId;
    public final int op;
    public final UUID installation;
    public final int epoch;
    public final long counter;
    public final UUID requestId;

    public TransportRequestIdentity(int serverKeyId, int op, UUID installation,
                                    int epoch, long counter, UUID requestId) {
        this.serverKeyId = serverKeyId;
        this.op = op;
        this.installation = installation;
        this.epoch = epoch;
        this.counter = counter;
        this.requestId = requestId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransportRequestIdentity)) {
            return false;
        }
        TransportRequestIdentity identity = (TransportRequestIdentity) other;
        return serverKeyId == identity.serverKeyId
                && op == identity.op
                && Intrinsics.areEqual(installation, identity.installation)
                && epoch == identity.epoch
                && counter == identity.counter
                && Intrinsics.areEqual(requestId, identity.requestId);
    }

    @Override
    public final int hashCode() {
        int r = Integer.hashCode(serverKeyId);
        r = 31 * r + Integer.hashCode(op);
        r = 31 * r + installation.hashCode();
        r = 31 * r + Integer.hashCode(epoch);
        r = 31 * r + Long.hashCode(counter);
        r = 31 * r + requestId.hashCode();
        return r;
    }

    @Override
    public final String toString() {
        // serverKeyId is printed under the label serverKeyId and op under op.
        return "TransportRequestIdentity(serverKeyId=" + serverKeyId + ", op=" + op + ", installation="
                + installation + ", epoch=" + epoch + ", counter=" + counter + ", requestId=" + requestId
                + ")";
    }
}
