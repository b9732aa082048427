/*
 * Produces a JSON object holding an HPKE public key and the private keyset it belongs to, both
 * base64url-encoded. The parameters are computed once in the companion. Each serializeKeyset call
 * goes through its own builder and handle, writes the keyset to bytes, and wipes those bytes after
 * the JSON is built.
 */
package app.pilot

import com.google.crypto.tink.Configuration
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePrivateKey
import com.google.crypto.tink.hybrid.HybridConfig2026
import java.security.GeneralSecurityException
import java.util.Arrays
import org.json.JSONObject

abstract class KeysetSerializer {
    companion object {

        /**
         * Chosen once when the class loads, and the same value is later passed to the builder and
         * to the keyset serialization.
         */
        @JvmField
        val configuration: Configuration = HybridConfig2026.get()

        @JvmField
        val parameters: HpkeParameters = run {
            val kem = HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256
            val kdf = HpkeParameters.KdfId.HKDF_SHA256
            val aead = HpkeParameters.AeadId.AES_256_GCM
            val variant = HpkeParameters.Variant.NO_PREFIX
            if (kem == HpkeParameters.KemId.X_WING && kdf != HpkeParameters.KdfId.HKDF_SHA256) {
                throw GeneralSecurityException("Only SHA256 KDF is supported with X-Wing KEM")
            }
            HpkeParameters.builder().setKemId(kem).setKdfId(kdf).setAeadId(aead).setVariant(variant).build()
        }

        @JvmStatic
        fun serializeKeyset(): JSONObject {
            val builder = KeysetHandle.newBuilder()
            builder.setConfiguration(configuration)
            val entry = KeysetHandle.generateEntryFromParameters(parameters)
            entry.withRandomId()
            entry.makePrimary()
            builder.addEntry(entry)
            val handle = builder.build()
            val primaryKey: Key = handle.primary.key
            // The cast requires the primary key to be an HpkePrivateKey, and any other key type
            // throws ClassCastException.
            val privateKey = primaryKey as HpkePrivateKey
            // Failures of the keyset serialization come out as GeneralSecurityException.
            val keysetBytes = TinkProtoKeysetFormat.serializeKeyset(handle, InsecureSecretKeyAccess.get(), configuration)
            return try {
                JSONObject()
                    .put(
                        "public",
                        TransportCodec.encodeBase64Url(privateKey.publicKey.publicKeyBytes.toByteArray()),
                    )
                    .put("privateKeyset", TransportCodec.encodeBase64Url(keysetBytes))
            } finally {
                // The raw keyset bytes are zeroed whether or not building the JSON succeeded,
                // after they have been encoded into it.
                Arrays.fill(keysetBytes, 0, keysetBytes.size, 0.toByte())
            }
        }
    }
}
