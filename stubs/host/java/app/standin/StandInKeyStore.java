/*
 * Stand-in for the Android Keystore provider ("AndroidKeyStore"), for tests and the start only.
 * KeyStore.AndroidKeyStore reads and KeyPairGenerator.EC creates EC P-256 key pairs kept in a
 * static map for the life of the process. The keys come from the JVM's own EC KeyPairGenerator
 * (SunEC, or Conscrypt when Robolectric installs it first, where SunEC cannot find the curve), so
 * signing stays plain JCA SHA256withECDSA. The KeyGenParameterSpec is read by reflection
 * (getKeystoreAlias, getAlgorithmParameterSpec), so this class does not depend on the class loader
 * that loaded the android classes.
 */
package app.standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public StandInKeyStore() {
        super(NAME, "1.0", "Stand-in AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Adds the provider at the end of the list, so it never answers requests that do not name it.
     * Idempotent; a different provider already registered under the name is replaced.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass().getName().equals(StandInKeyStore.class.getName())) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new StandInKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("stand-in keystore is not stored");
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        /**
         * Where the Android Keystore returns an X.509 certificate for a generated key pair, this
         * stub returns a KeyCertificate that only carries the public key.
         */
        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The Android Keystore reports when an entry was created, but this stub gives null for
            // every alias.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The Android Keystore can import keys given with their protection parameters, but
            // this stub refuses every import.
            throw new UnsupportedOperationException("stand-in keystore only generates keys");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("stand-in keystore only generates keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException("stand-in keystore only generates keys");
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("stand-in keystore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                String name = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                Object curve = params.getClass().getMethod("getAlgorithmParameterSpec").invoke(params);
                // Only EC P-256 keys with an alias are accepted here, while the Android Keystore
                // also generates other curves and RSA keys.
                if (name == null || !(curve instanceof ECGenParameterSpec)
                        || !((ECGenParameterSpec) curve).getName().equals("secp256r1")) {
                    throw new InvalidAlgorithmParameterException("stand-in keystore: alias and secp256r1 needed");
                }
                alias = name;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("stand-in keystore: not a KeyGenParameterSpec", e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("stand-in keystore: not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                // Keys live only in this process's static map and are lost when the JVM exits,
                // unlike the Android Keystore, which keeps them across app restarts.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in keystore: EC generation failed", e);
            }
        }
    }

    /**
     * Only carries the public key; nothing about it is a real X.509 certificate.
     */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("stand-in");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("stand-in certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("stand-in certificate");
        }

        @Override
        public String toString() {
            return "StandInCertificate(" + publicKey.getAlgorithm() + ")";
        }
    }
}
