/*
 * Opens or creates an EC P-256 signing key pair in the Android Keystore, under an alias derived
 * from an epoch and an optional installation id. The Boolean argument decides whether a missing
 * key may be generated. All keystore work runs under the shared InstallationKey.LOCK, so two
 * callers cannot race to create the same alias. Failures leave as unchecked exceptions carrying
 * short error codes.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

public final class InstallationKeyProvider {
    public final int epoch;
    public final UUID installationId;

    public InstallationKeyProvider(int epoch, UUID installationId) {
        this.epoch = epoch;
        this.installationId = installationId;
    }

    // Loads the installation signing key pair; creates it only when asked to.
    public final Object loadKeyPair(Object value) {
        try {
            int epoch = this.epoch;
            UUID installationId = this.installationId;
            boolean create = (Boolean) value;
            synchronized (InstallationKey.LOCK) {
                // Epoch must be at least 1. The check runs under the lock, before any keystore
                // access.
                if (epoch <= 0) {
                    throw new IllegalArgumentException("installation_key_epoch");
                }
                // With an id, the alias is the fixed prefix, then -<id>-e<epoch>. Without an id,
                // epoch 1 uses the bare prefix and epoch 3 gives the prefix plus -e3.
                String alias = installationId != null ? "callatix-sensor-installation-signing-v1-" + installationId + "-e" + epoch : epoch == 1 ? "callatix-sensor-installation-signing-v1" : "callatix-sensor-installation-signing-v1-e" + epoch;
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded with load(null) before its entries can be read.
                keyStore.load(null);
                if (!keyStore.containsAlias(alias)) {
                    if (!create) {
                        throw new IllegalStateException("installation_key_unavailable");
                    }
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                    // The key may only sign, and no user authentication is required to use the
                    // key.
                    keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setUserAuthenticationRequired(false).build());
                    KeyPair keyPair = keyPairGenerator.generateKeyPair();
                    return keyPair;
                }
                Key key = keyStore.getKey(alias, null);
                // An entry that is not a private key is treated the same as a missing key.
                PrivateKey privateKey = key instanceof PrivateKey ? (PrivateKey) key : null;
                if (privateKey == null) {
                    throw new IllegalStateException("installation_key_unavailable");
                }
                Certificate certificate = keyStore.getCertificate(alias);
                // The public key comes from the entry's certificate, so an entry with no
                // certificate counts as unavailable.
                PublicKey publicKey = certificate != null ? certificate.getPublicKey() : null;
                if (publicKey != null) {
                    // A key whose algorithm fails the EC check is rejected with
                    // installation_key_type.
                    if (!Intrinsics.areEqual(publicKey.getAlgorithm(), "EC")) {
                        throw new IllegalStateException("installation_key_type");
                    }
                    return new KeyPair(publicKey, privateKey);
                }
                throw new IllegalStateException("installation_key_unavailable");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
