/*
 * Immutable identity of one transport request: server key id, operation code, installation UUID,
 * epoch, message counter and a random request id. prepareRequest builds it from the chosen
 * transport object and passes it to Crypto.validateIdentity with the wire route. The
 * TransportHeaderWriter also receives it, and TransportEnvelope keeps it. Equality and hashing
 * cover all six fields, and installationId and requestId must be non-null for hashCode.
 */
package app.pilot;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class TransportRequestIdentity {
    public final int keyId;
    public final int operation;
    public final UUID installationId;
    public final int epoch;
    public final long messageCounter;
    public final UUID requestId;

    public TransportRequestIdentity(int keyId, int operation, UUID installationId,
                                    int epoch, long messageCounter, UUID requestId) {
        this.keyId = keyId;
        this.operation = operation;
        this.installationId = installationId;
        this.epoch = epoch;
        this.messageCounter = messageCounter;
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
        return keyId == identity.keyId
                && operation == identity.operation
                && Intrinsics.areEqual(installationId, identity.installationId)
                && epoch == identity.epoch
                && messageCounter == identity.messageCounter
                && Intrinsics.areEqual(requestId, identity.requestId);
    }

    @Override
    public final int hashCode() {
        int r = Integer.hashCode(keyId);
        r = 31 * r + Integer.hashCode(operation);
        r = 31 * r + installationId.hashCode();
        r = 31 * r + Integer.hashCode(epoch);
        r = 31 * r + Long.hashCode(messageCounter);
        r = 31 * r + requestId.hashCode();
        return r;
    }

    @Override
    public final String toString() {
        // keyId is printed under the label serverKeyId and operation under op.
        return "TransportRequestIdentity(serverKeyId=" + keyId + ", op=" + operation + ", installation="
                + installationId + ", epoch=" + epoch + ", counter=" + messageCounter + ", requestId=" + requestId
                + ")";
    }
}
