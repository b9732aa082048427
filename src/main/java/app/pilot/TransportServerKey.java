/*
 * Value pairing a server key id with its hpkePublic and signingSpki byte arrays. The arrays are
 * held as given, and toString prints their contents.
 */
package app.pilot;

import java.util.Arrays;

public final class TransportServerKey {
    public final int keyId;
    public final byte[] hpkePublic;
    public final byte[] signingSpki;

    public TransportServerKey(int keyId, byte[] hpkePublic, byte[] signingSpki) {
        this.keyId = keyId;
        this.hpkePublic = hpkePublic;
        this.signingSpki = signingSpki;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransportServerKey)) {
            return false;
        }
        TransportServerKey key = (TransportServerKey) other;
        return keyId == key.keyId
                && Arrays.equals(hpkePublic, key.hpkePublic)
                && Arrays.equals(signingSpki, key.signingSpki);
    }

    @Override
    public final int hashCode() {
        int r = Integer.hashCode(keyId);
        // Hashes the array contents, so keys holding equal bytes in separate arrays still get the
        // same hash.
        r = 31 * r + Arrays.hashCode(hpkePublic);
        r = 31 * r + Arrays.hashCode(signingSpki);
        return r;
    }

    @Override
    public final String toString() {
        return "TransportServerKey(keyId=" + keyId + ", hpkePublic=" + Arrays.toString(hpkePublic)
                + ", signingSpki=" + Arrays.toString(signingSpki) + ")";
    }
}
