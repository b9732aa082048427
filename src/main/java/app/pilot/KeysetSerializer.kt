/*
 * Produces a JSON object holding an HPKE public key and the private keyset it belongs to, both
 * base64url-encoded. The parameters are computed once in the companion. Each serializeKeyset call
 * goes through its own builder and handle, writes the keyset to bytes, and wipes those bytes after
 * the JSON is built.
 */
package app.pilot

import com.google.crypto.tink.hybrid.HpkePrivateKey
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Arrays
import org.json.JSONObject
import p.m_2

abstract class KeysetSerializer {
    companion object {

        /**
         * Chosen once when the class loads, and the same value is later passed to both builder.c
         * and handle.n.
         */
        private val secretAccess: q.b_2 = if (t.a_2.a()) w.s_2.b else w.s_2.a

        private val parameters: w.k_2 = run {
            val kem = w.j_2.g
            val kdf = w.i_2.d
            val aead = w.h_2.e
            val variant = w.d_2.h
            if (kem == w.j_2.h && kdf != w.i_2.d) {
                throw GeneralSecurityException("Only SHA256 KDF is supported with X-Wing KEM")
            }
            w.k_2(kem, kdf, aead, variant)
        }

        fun serializeKeyset(): JSONObject {
            val builder = L.h_2()
            builder.c = secretAccess
            val entry = p.e_2(parameters)
            entry.d = p.f_2.b
            entry.a = true
            builder.c(entry)
            val handle = builder.d()
            val primaryKey: m_2 = handle.p().a()
            // The cast requires the primary key to be an HpkePrivateKey, and any other key type
            // throws ClassCastException.
            val privateKey = primaryKey as HpkePrivateKey
            val keysetBytes = try {
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    val keyset = handle.n(secretAccess)
                    // Write the keyset proto through a buffer of at most 4096 bytes.
                    val size = keyset.b(null)
                    // For example, a 300-byte keyset gets a 300-byte buffer and a 10000-byte one
                    // gets a 4096-byte buffer.
                    val output = com.google.crypto.tink.shaded.protobuf.q_2(
                        byteArrayOutputStream,
                        if (size > 4096) 4096 else size,
                    )
                    keyset.g(output)
                    if (output.f > 0) {
                        output.I0()
                    }
                    byteArrayOutputStream.toByteArray()
                }
            } catch (e: IOException) {
                // Both I/O and argument failures are rethrown as GeneralSecurityException, so
                // callers handle a single exception type.
                throw GeneralSecurityException("Serialize keyset failed", e)
            } catch (e: IllegalArgumentException) {
                throw GeneralSecurityException("Serialize keyset failed", e)
            }
            return try {
                JSONObject()
                    .put(
                        "public",
                        Crypto.encodeBase64Url(privateKey.publicKey.publicKeyBytes.toByteArray()),
                    )
                    .put("privateKeyset", Crypto.encodeBase64Url(keysetBytes))
            } finally {
                // The raw keyset bytes are zeroed whether or not building the JSON succeeded,
                // after they have been encoded into it.
                Arrays.fill(keysetBytes, 0, keysetBytes.size, 0.toByte())
            }
        }
    }
}
