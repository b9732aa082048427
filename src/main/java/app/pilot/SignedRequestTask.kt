/*
 * Puts several callable operations behind one function-reference object, chosen by kind and by the
 * number of arguments. A no-argument call returns true or the tracker's current BootElapsedTime. A
 * one-argument call either forwards an action to the activity or signs a challenge. A two-argument
 * call posts a message over the network the tracker has bound. The receiver's type must match the
 * chosen path, or the casts throw ClassCastException.
 */
package app.pilot

import android.os.SystemClock
import java.io.InputStream
import java.net.URL
import java.security.KeyPair
import java.security.Signature
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.FunctionReference
import ua.callatix.sensor.pilot.MainActivity

internal class SignedRequestTask(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, private val kind: Int) : FunctionReference(arity, receiver, owner, name, signature, 0), () -> Any?, (Any?) -> Any?, (Any?, Any?) -> Any? {

    override fun invoke(): Any? = when (kind) {
        1 -> {
            receiver as WifiBindingTracker
            true
        }
        else -> (receiver as WifiBindingTracker).currentObservationTime()
    }

    override operator fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val action = p1 as Screen
            val activity = receiver as MainActivity
            activity.dispatch(action)
            Unit
        }
        else -> {
            val challenge = p1 as ByteArray
            val signer = receiver as InstallationKey
            // Locking on the signer serializes loading its key pair and signing, so concurrent
            // calls on one signer run one at a time.
            synchronized(signer) {
                // Accept between 1 and 65536 bytes.
                if (challenge.size !in 1..65536) {
                    throw IllegalArgumentException("proof_capacity")
                }

                val signature: Signature = Signature.getInstance("SHA256withECDSA")
                // provider.loadKeyPair(false) must yield a KeyPair, and the result is the DER-encoded
                // ECDSA signature over the SHA-256 hash of the challenge.
                signature.initSign((signer.provider.loadKeyPair(false) as KeyPair).private)
                signature.update(challenge)
                signature.sign()
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val observation = p1 as SignedToken
        val integrity = p2 as String
        val tracker = receiver as WifiBindingTracker
        // Only send while the request is still valid for the bound network.
        val net = tracker.findMatchingNetwork(observation) ?: return Unit
        if (!(observation.isFresh(tracker.currentObservationTime()) && tracker.isWifiBindingValid(observation, net))) return Unit
        val payload = observation.envelope
        // Defensive copy of the payload.
        val payloadCopy = payload.copyOf()

        // Set headers and write the request body.
        val conn = net.network.openConnection(
            URL("https://service.example" + observation.path)
        ) as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx answer surfaces as its status code and is
            // dropped below.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setRequestProperty("X-Callatix-Integrity", integrity)
            // Abort if the request is no longer valid for the bound network.
            if (!observation.isFresh(tracker.currentObservationTime()) || !tracker.isWifiBindingValid(observation, net)) return Unit
            // Fixed-length mode declares the body length from the copied array's size, so the body
            // is streamed instead of buffered.
            conn.setFixedLengthStreamingMode(payloadCopy.size)
            conn.outputStream.use { stream ->
                stream.write(payloadCopy)
            }

            // Read the response code.
            val status = conn.responseCode
            if (status in 300..399) return Unit // Ignore redirects.

            val stream: InputStream? = if (status in 200..299) conn.inputStream else conn.errorStream
            // The 3-second read budget starts only once the status code has been received, and the
            // body is drained and discarded, never returned.
            val start = SystemClock.elapsedRealtime()
            val deadline = start + 3000
            if (stream == null) return Unit
            stream.use { s ->
                val buffer = ByteArray(4096)
                var total = 0
                while (true) {
                    var remaining: Long = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0) {
                        break
                    }
                    if (remaining > 3000) {
                        remaining = 3000
                    }
                    // readTimeout is lowered before every read to the time left before the
                    // deadline, capped at 3000 ms.
                    conn.readTimeout = remaining.toInt()
                    val count = s.read(buffer)
                    if (count < 0) {
                        break
                    }
                    total += count
                    // Reading stops once more than 20400 bytes have arrived, for example after
                    // five full 4096-byte reads, which total 20480.
                    if (total > 20400) {
                        break
                    }
                }
            }
        } finally {
            // disconnect runs on every exit, including the early returns inside the try block.
            conn.disconnect()
        }
        return Unit
    }
}
