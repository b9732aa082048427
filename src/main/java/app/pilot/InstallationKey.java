/*
 * Exposes the installation signing public key as encoded bytes, either creating the key on demand
 * or requiring it to exist already.
 */
package app.pilot;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.UUID;

public final class InstallationKey {
    public static final KeyLock LOCK = new KeyLock();
    public final InstallationKeyProvider provider;

    public InstallationKey(int epoch, UUID installationId) {
        InstallationKeyProvider keyProvider = new InstallationKeyProvider(epoch, installationId);
        this.provider = keyProvider;
    }

    /**
     * Both methods return a copy, so callers may change the array. They lock this instance, and
     * the provider also holds the shared LOCK.
     */
    public final synchronized byte[] getOrCreatePublicKey() {
        byte[] encoded = ((KeyPair) this.provider.loadKeyPair(Boolean.TRUE)).getPublic().getEncoded();
        byte[] copy = Arrays.copyOf(encoded, encoded.length);
        return copy;
    }

    public final synchronized byte[] getPublicKey() {
        // Throws installation_key_unavailable instead of creating a missing key.
        byte[] encoded = ((KeyPair) this.provider.loadKeyPair(Boolean.FALSE)).getPublic().getEncoded();
        byte[] copy = Arrays.copyOf(encoded, encoded.length);
        return copy;
    }
}
