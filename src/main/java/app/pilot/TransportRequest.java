/*
 * Holds a parsed request identity with its path, its envelope bytes and its digest.
 * SensorProtocol.verifyTransportMigration reads the identity fields and re-encodes the digest.
 */
package app.pilot;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class TransportRequest {
    public final byte[] digest;
    public final byte[] envelope;
    public final TransportRequestIdentity identity;
    public final String path;

    @Override
    public String toString() {
        // The envelope and digest are printed byte by byte in decimal, so the output grows with
        // the envelope size.
        return "TransportRequest(identity=" + this.identity + ", path=" + this.path + ", envelope=" + Arrays.toString(this.envelope) + ", digest=" + Arrays.toString(this.digest) + ')';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransportRequest)) {
            return false;
        }
        TransportRequest transportRequest = (TransportRequest) other;
        return Intrinsics.areEqual(this.identity, transportRequest.identity) && Intrinsics.areEqual(this.path, transportRequest.path) && Arrays.equals(this.envelope, transportRequest.envelope) && Arrays.equals(this.digest, transportRequest.digest);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes array contents, so equal bytes held in separate arrays give the
        // same hash.
        return (((((this.identity.hashCode() * 31) + this.path.hashCode()) * 31) + Arrays.hashCode(this.envelope)) * 31) + Arrays.hashCode(this.digest);
    }

    /**
     * The arrays are stored as given, so later changes made by the caller show through envelope
     * and digest.
     */
    public TransportRequest(TransportRequestIdentity identity, String path, byte[] envelope, byte[] digest) {
        this.identity = identity;
        this.path = path;
        this.envelope = envelope;
        this.digest = digest;
    }
}
