/*
 * Sends encrypted request envelopes as HTTPS POSTs over a pinned network, meters each attempt
 * against a mobile traffic budget kept in preferences, and checks, decrypts and parses the signed
 * reply frames. send builds the request path: it calls postEnvelope, which reserves budget, writes
 * the body, reads a bounded reply and settles the attempt in its finally block. send then
 * validates the frame, verifies its signature, decrypts it and turns the JSON into a TransportResult
 * or a TransportException. enroll creates transport keys before taking the host lock and stores
 * them under it. onResponse records the declared network mode after successful transport replies.
 * The OutboxDatabase preferences and one in-memory budget, guarded by synchronized(budget), are the
 * shared state.
 */
package app.pilot

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import app.text.Dispatcher

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.URL
import java.security.SecureRandom
import java.security.Signature
import java.util.Arrays
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.json.JSONTokener

internal class EncryptedTransport(@JvmField val state: OutboxDatabase) {
    @JvmField val transportManager = TransportManager(state)
    /**
     * The budget is parsed from the "mobileTrafficBudget" preference only on first access. After
     * that the in-memory object is the working copy, and persistBudget writes it back.
     */
    private val budgetHolder = lazy { CallbackFactory(this, 1).invoke() as TrafficBudget }
    private val bindingTracker = lazy { CallbackFactory(this, 0).invoke() as WifiBindingTracker }

    val isAvailable: Boolean get() = transportManager.hasTransportV4()
    /**
     * Falls back to UNKNOWN when there is no current network.
     */
    val currentRoute: NetworkRoute get() = Closeables.activeNetwork(state)?.route ?: NetworkRoute.UNKNOWN

    companion object {
        @JvmField
        val bypassPaths = setOf("/api/v1/sensor-devices/register", "/api/v1/sensor-devices/control", "/api/v1/sensor-events")
        /**
         * The result is a Set, so this adds four paths to the three bypass paths.
         */
        @JvmField
        val apiPaths = bypassPaths + listOf("/api/session", "/api", "/api/v1/sensors", "/api/v1/search")

        /**
         * Only 1 to 64 lowercase letters or underscores pass the check. A missing code gives ""
         * and fails, so a missing code or "Bad-Code" with status 409 both become "http_409".
         */
        @JvmStatic
        fun errorCode(error: JSONObject, status: Int): String {
            val raw = error.optString("code")
            return raw.takeIf { Pattern.compile("^[a-z_]{1,64}$").matcher(it).matches() } ?: "http_$status"
        }
    }
    fun loadBudget(): TrafficBudget {
        return budgetHolder.value
    }

    private val budget get() = budgetHolder.value

    /**
     * Returns true only when transport is available, "bound" is set, a current network exists, the
     * network is pinned and bound, its route is not WIFI and the declared mode is not 1. Every
     * other case falls through to false.
     */
    fun isDeferredSendAllowed(): Boolean {
        if (isAvailable && state.prefs.getBoolean("bound", false)) {
            Closeables.activeNetwork(state)?.let { current ->
                val pinned = transportManager.isPinned()
                val bound = Closeables.isNetworkBound(state, current.network)
                val mode = transportManager.getDeclaredNetworkMode()
                return pinned && bound && current.route != NetworkRoute.WIFI && mode != 1
            }
        }
        return false
    }

    /**
     * Pairs the boot id and elapsed realtime with this UID's TrafficStats transmit and receive
     * counters.
     */
    fun snapshotTraffic(): UidTrafficObservation = UidTrafficObservation(
        state.bootId,
        SystemClock.elapsedRealtime(),
        TrafficStats.getUidTxBytes(Process.myUid()),
        TrafficStats.getUidRxBytes(Process.myUid())
    )

    /**
     * Uses commit, which is synchronous, and throws on failure, so callers never go on with a
     * budget that was not saved. The route written here is the one read back at the start of
     * postEnvelope.
     */
    fun persistBudget(route: NetworkRoute) {
        val snapshot = budget.snapshot()
        if (!state.prefs.edit()
                .putString("mobileTrafficBudget", budget.toJson().toString())
                .putString("trafficLastRoute", route.name)
                .putLong("mobileUidNetworkBytes", snapshot.mobileBytes)
                .putBoolean("mobileAccountingUncertain", snapshot.accountingUncertain)
                .commit()
        ) throw IllegalStateException("traffic_budget_write_failed")
    }

    fun postEnvelope(
        path: String,
        envelope: ByteArray,
        network: PinnedNetwork,
        contentType: String,
        extraHeaders: Map<String, String>,
        expectedMaxBytes: Int
    ): Exchange {
        state.consent.requireConsent()
        // An attempt still marked pending in the stored budget is released against a fresh
        // snapshot and persisted before a new one can be reserved.
        if (budget.toJson().has("pending")) {
            var now = snapshotTraffic()
            synchronized(budget) {
                if (budget.pending == null) throw IllegalArgumentException("traffic_attempt_missing")
                budget.releasePending(now)
            }; persistBudget(network.route)
        }
        // This is the route saved by the previous persistBudget, not the current network's route.
        // An absent or unknown name becomes UNKNOWN.
        val route = runCatching { NetworkRoute.valueOf(state.prefs.getString("trafficLastRoute", NetworkRoute.UNKNOWN.name)!!) }.getOrDefault(NetworkRoute.UNKNOWN)
        var now = snapshotTraffic()
        var attempt: TrafficAttempt? = null
        // Under the budget lock, the code rejects a second pending attempt, requires valid
        // counters off WiFi, applies the checkpoint and then reserves 98,304 bytes. For example,
        // with 100,000 bytes remaining on mobile, a 98,304-byte charge is recorded. With 90,000
        // remaining, no attempt is made and the code below throws TransportDeferredException. WiFi
        // always gets an attempt but no charge.
        synchronized(budget) {
            if (budget.pending != null) throw IllegalArgumentException("traffic_attempt_pending")
            if (network.route != NetworkRoute.WIFI && !TrafficBudget.isValidCheckpoint(now)) {
                throw IllegalArgumentException("traffic_counters_unavailable")
            }
            budget.onCheckpoint(now, route)
            val snapshot = budget.snapshot()
            if (network.route == NetworkRoute.WIFI || snapshot.remainingBytes >= 98_304L) {
                val attemptId = UUID.randomUUID().toString()
                val newAttempt = TrafficAttempt(attemptId, network.route, 98_304L)
                if (network.route != NetworkRoute.WIFI) budget.charges.add(Charge(budget.logicalMs, 98_304L, attemptId))
                budget.pending = newAttempt; budget.settledCheckpoint = false
                attempt = newAttempt
            }
        }
        // Persists even when the send is deferred, so the checkpoint taken above is kept.
        persistBudget(network.route)
        val selectedAttempt = attempt ?: throw TransportDeferredException("mobile_traffic_deferred")
        var connection: HttpsURLConnection? = null
        try {
            // Redirects are not followed, and any 3xx status is rejected below.
            connection = (network.network.openConnection(URL("https://service.example$path")) as HttpsURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                for ((name, value) in extraHeaders) setRequestProperty(name, value)
            }
            // JSON bodies count toward upload stats. Octet-stream envelopes are totalled
            // separately under "requestEnvelopeBytes".
            state.addUploadStats(1, if (contentType == "application/json") envelope.size.toLong() else 0, 0)
            if (contentType == "application/octet-stream")
                state.prefs.edit().putLong("requestEnvelopeBytes", state.prefs.getLong("requestEnvelopeBytes", 0) + envelope.size).apply()
            // Consent is checked again right before any bytes leave the device.
            state.consent.requireConsent()
            // Fixed-length mode sends Content-Length equal to the envelope size, so the body is
            // streamed without buffering.
            connection.setFixedLengthStreamingMode(envelope.size)
            connection.outputStream.use { it.write(envelope) }
            // The 35 s overall deadline starts after the write. Waiting for the status line uses
            // the 20 s read timeout set above.
            val deadline = SystemClock.elapsedRealtime() + 35_000
            val status = connection.responseCode
            if (status in 300..399) throw TransportException(status, "redirect_rejected")
            val input = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = input?.use { stream ->
                val result = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0) throw TransportException(503, "response_deadline")
                    // Each read's timeout shrinks to the time left, for example 3,000 ms when 3 s
                    // remain, so the read loop cannot run past the deadline.
                    connection.readTimeout = minOf(20_000L, remaining).toInt()
                    val count = stream.read(chunk)
                    if (count < 0) break
                    // Checked before the chunk is kept. With send's limit of 20,400 bytes, a
                    // 20,000-byte buffer plus a 4,096-byte chunk fails.
                    if (result.size() + count > expectedMaxBytes) throw TransportException(503, "response_capacity")
                    result.write(chunk, 0, count)
                }
                result.toByteArray()
            } ?: ByteArray(0)
            state.addUploadStats(0, 0, raw.size.toLong())
            if (contentType == "application/octet-stream")
                state.prefs.edit().putLong("responseEnvelopeBytes", state.prefs.getLong("responseEnvelopeBytes", 0) + raw.size).apply()
            // A missing Date header gives 0. The cookie keeps only the part before the first ';'.
            // Retry-After is used only in numeric seconds, clamped to 0..3,600, and otherwise
            // gives 0.
            return Exchange(
                status, raw, connection.getHeaderFieldDate("Date", 0),
                connection.getHeaderField("Set-Cookie")?.substringBefore(';'),
                connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0, 3_600) ?: 0
            )
        } finally {
            // Runs on success and failure alike, so the reserved attempt is always completed
            // against fresh counters and saved.
            connection?.disconnect(); budget.completeAttempt(selectedAttempt, snapshotTraffic()); persistBudget(network.route)
        }
    }

    /**
     * The signer and keyset are created before the host lock is taken. Inside the lock, enrollment
     * requires an unbound, empty outbox, no existing transportV4, an unbound device state, and, if
     * a sensorId exists, a QR start with a known status.
     */
    fun enroll(fromQr: Boolean) {
        transportManager.loadPublicBundle()
        val host = state
        val device = host.deviceState.getState()
        val signer = TransportManager.createSigner(1, device.optJSONObject("transportV4")?.optString("signingNamespace")?.takeIf { it.isNotEmpty() })
        val publicKey = signer.getOrCreatePublicKey()
        val keyset = KeysetSerializer.serializeKeyset()
        synchronized(host) {
            host.consent.requireConsent()
            if (host.prefs.getBoolean("bound", false) || host.outboxCount() != 0) {
                throw IllegalStateException("transport_enrollment_not_empty")
            }
            val current = host.deviceState.getState()
            if (current.has("transportV4")) throw IllegalStateException("transport_already_prepared")
            if (!host.isUnbound(current)) throw IllegalStateException("transport_legacy_approval_required")
            if (current.has("sensorId") && (!fromQr || !host.prefs.getBoolean("statusKnown", false))) {
                throw IllegalStateException("transport_unbound_confirmation_required")
            }
            // Validates the freshly created signing key before it is stored.
            TransportCodec.parseSigningKey(publicKey)
            // The recipient keyset must have a public key that decodes to exactly 32 bytes and
            // must include "privateKeyset".
            if (TransportCodec.decodeBase64Url(keyset.getString("public")).size != 32 || !keyset.has("privateKeyset")) {
                throw IllegalArgumentException("transport_recipient")
            }
            val seed = ByteArray(32)
            SecureRandom().nextBytes(seed)
            host.deviceState.submit(SensorBindingRequest(seed, publicKey, keyset))
            // The seed array is zero-filled once submit returns, so this array keeps no copy of
            // it.
            Arrays.fill(seed, 0, 32, 0.toByte())
            // Clears status and rotation/refresh markers in one commit, then resets the in-memory
            // status fields to match.
            if (!host.prefs.edit().putBoolean("statusKnown", false).remove("confirmedBindingEpoch").remove("qrRotationRequest")
                    .remove("qrRotationCreated").remove("authorizationRefreshRequired").remove("credentialUnavailable")
                    .commit()
            ) throw IllegalStateException("Check failed.")
            host.cachedSample = null
            host.cachedWindowStart = 0L
            host.cachedWindowEnd = 0L
            host.cachedKey = null
        }
    }
    /**
     * Posts the request's envelope, then accepts only a well-formed "SV4R" frame whose identity
     * matches the request and whose signature verifies. It returns the decrypted JSON as an
     * TransportResult, or throws.
     */
    fun send(request: PendingTransport, prebound: PinnedNetwork?): TransportResult {
        state.consent.requireConsent()
        // A prebound network takes precedence over the current one.
        val network = prebound ?: Closeables.activeNetwork(state) ?: throw NetworkUnavailableException()
        state.deviceState.submit(Dispatcher(3, transportManager, request))
        val requestTimeMs = System.currentTimeMillis()
        val envelope: ByteArray = request.request.envelope
        val path: String = request.request.path
        // 20,400 is both the read cap in postEnvelope and the frame size checked below.
        val reply = postEnvelope(path, envelope, network, "application/octet-stream", emptyMap(), 20_400)
        val frame = reply.body
        val recovery = request.recovery
        val migration = request.migration
        val status = reply.status
        // A reply without the "SV4R" prefix is not a frame. A 401 on a normal request, with
        // neither recovery nor migration, while pinned and unbound means the installation is
        // missing. Any other status is reported, with 2xx mapped to 503 because a success without
        // a frame is unusable.
        if (frame.size < 4 || !frame.copyOf(4).contentEquals("SV4R".toByteArray(Charsets.US_ASCII))) {
            val authorizationRejected = !recovery && !migration && status == 401 &&
                    transportManager.isPinned() && state.isUnbound(state.deviceState.getState())
            if (authorizationRejected) throw InstallationMissingException("transport_installation_missing")
            throw TransportException(if (status in 200..299) 503 else status, "transport_unavailable", reply.retryAfter)
        }
        // The recovery and migration flags select which recipient key decrypts the reply.
        val recipient = TransportManager.selectTransportObject(state.deviceState.getState(), recovery, migration).getJSONObject("recipient")
        val bundle = transportManager.loadPublicBundle()
        val decrypter = TransportRecipientDecrypter(recipient, 5)
        var byteSource: DataInputStream? = null
        try {
            var retryAfter = 0L
            if (frame.size in 1..20_400) {
                // Reply frame: magic, request identity, status, sealed payload and its signature.
                byteSource = DataInputStream(ByteArrayInputStream(frame))
                val magicBytes = TransportCodec.readBytes(byteSource, 4)
                val magic = String(magicBytes, Charsets.US_ASCII)
                val hasMagic = magic == "SV4R"
                if (!hasMagic) throw IllegalArgumentException("transport_magic")
                // The identity fields are an int, an unsigned byte, a UUID, an int, a long and a
                // UUID. They must equal the request's identity field for field.
                val serverKeyId = byteSource.readInt()
                val op = byteSource.readUnsignedByte()
                val installationHigh = byteSource.readLong()
                val installationLow = byteSource.readLong()
                val installation = UUID(installationHigh, installationLow)
                val epoch = byteSource.readInt()
                val counter = byteSource.readLong()
                val requestHigh = byteSource.readLong()
                val requestLow = byteSource.readLong()
                val requestId = UUID(requestHigh, requestLow)
                val replyIdentity = TransportRequestIdentity(serverKeyId, op, installation, epoch, counter, requestId)
                if (replyIdentity != request.request.identity) throw IllegalArgumentException("transport_reply_identity")
                val logicalStatus = byteSource.readUnsignedShort()
                val statusMax = 599
                val statusMin = 200
                // The logical status is an unsigned 16-bit value and must lie within 200..599.
                if (logicalStatus < statusMin || logicalStatus > statusMax) throw IllegalArgumentException("transport_status")
                val ciphertextLength = byteSource.readInt()
                val maxCapacity = 20_000
                val minCapacity = 48
                // The sealed payload must be 48..20,000 bytes inclusive.
                if (ciphertextLength <= minCapacity - 1 || ciphertextLength >= maxCapacity + 1) throw IllegalArgumentException("transport_capacity")
                val remaining = byteSource.available()
                val totalBytes = frame.size
                // The header is everything read so far: 4 + 49 identity + 2 status + 4 length = 59
                // bytes. It is signed and is also bound into decryption.
                val usedBytes = totalBytes - remaining
                val headerBytes = frame.copyOf(usedBytes)
                val ciphertext = TransportCodec.readBytes(byteSource, ciphertextLength)
                val signatureLength = byteSource.readUnsignedShort()
                // The signature length must be 8..80 bytes, and no bytes may follow it.
                if (signatureLength <= 8 - 1 || signatureLength >= 80 + 1) throw IllegalArgumentException("transport_signature")
                val signature = TransportCodec.readBytes(byteSource, signatureLength)
                val hasExtraData = byteSource.available() != 0
                if (hasExtraData) throw IllegalArgumentException("transport_trailing")
                // The signature covers MAGIC, the request digest and the header, followed by the
                // SHA-256 of the sealed payload. The verifying key is chosen by the frame's
                // serverKeyId, and an unknown serverKeyId throws.
                val replyMaterial = TransportCodec.MAGIC + request.request.digest + headerBytes
                val serverKey = bundle.keys[serverKeyId] ?: throw IllegalStateException("transport_server_key")
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(TransportCodec.parseSigningKey(serverKey.signingSpki))
                verifier.update(replyMaterial + TransportCodec.sha256(ciphertext))
                val signatureValid = verifier.verify(signature)
                if (!signatureValid) throw IllegalArgumentException("transport_reply_signature")
                // Decryption runs only after the signature verifies, with the same material as
                // associated data.
                val plaintext = decrypter.invoke(ciphertext, replyMaterial) as ByteArray
                val plaintextMax = 16_400
                // 16,400 is the largest valid plaintext: 8 time + 4 count + 4 length + up to
                // 16,384 JSON bytes.
                if (plaintext.size > plaintextMax) throw IllegalArgumentException("transport_response_capacity")
                byteSource = DataInputStream(ByteArrayInputStream(plaintext))
                val serverMillis = byteSource.readLong()
                val zeroDay = 0L
                if (serverMillis <= zeroDay) throw IllegalArgumentException("transport_server_time")
                // Read as unsigned 32-bit, so a stored -1 becomes 4,294,967,295. It is reported
                // only on a non-2xx status.
                retryAfter = byteSource.readInt().toLong() and 0xFFFFFFFFL
                val jsonBytes = byteSource.readInt()
                val jsonMin = 2
                val jsonMax = 16_384
                if (jsonBytes < jsonMin || jsonBytes >= jsonMax + 1) throw IllegalArgumentException("transport_response_capacity")
                val rawBytes = TransportCodec.readBytes(byteSource, jsonBytes)
                val body = TransportCodec.decodeUtf8(rawBytes)
                val tokener = JSONTokener(body)
                val value = tokener.nextValue()
                val parsed = value as? JSONObject
                if (parsed == null) throw IllegalArgumentException("transport_response_json")
                val nextToken = tokener.nextClean()
                val isClean = nextToken == '\u0000'
                val notClean = isClean.not()
                if (notClean) throw IllegalArgumentException("transport_response_json")
                val hasRemainingBytes = byteSource.available() != 0
                if (hasRemainingBytes) throw IllegalArgumentException("transport_trailing")
                // Retried requests leave the clock untouched and report a server time of 0.
                val retried = request.retried
                val shouldUpdate = retried.not()
                if (shouldUpdate) {
                    val endTime = System.currentTimeMillis()
                    val monotonicTime = SystemClock.elapsedRealtime()
                    state.updateClock(serverMillis, requestTimeMs, endTime, monotonicTime)
                }
                val serverTime = if (retried) zeroDay else serverMillis
                val packet = JSONObject(request.packet.toString())
                val requestIdString = requestId.toString()
                val result = TransportResult(
                    parsed, null, serverTime,
                    request.originalPath, packet, requestIdString, logicalStatus,
                    retried, recovery, migration
                )
                val success = logicalStatus in 200..299
                // A non-2xx logical status throws with a sanitized code and still carries the
                // fully built result.
                if (!success) {
                    val error = errorCode(parsed, logicalStatus)
                    throw TransportException(logicalStatus, error, retryAfter, result)
                }
                try {
                    // Listener failures, including LinkageError, are swallowed, so a verified
                    // result is still returned.
                    bindingTracker.value.onTransportResponse(request, parsed, network)
                } catch (e: Exception) {
                } catch (e: LinkageError) {
                }
                return result
            } else {
                throw IllegalArgumentException("transport_capacity")
            }
        } finally {
            // Closes whichever stream was assigned last: the frame stream or the plaintext stream.
            byteSource?.close()
        }
    }

    fun recordNetworkMode() {
        if (isAvailable) {
            val mode = transportManager.getDeclaredNetworkMode()
            // Mode 0 maps to 900,000 ms, and any other mode maps to 1,320,000 ms.
            val interval = if (mode == 0) 900_000L
                           else 1_320_000L
            val prefs = state.prefs
            // Writes only when the mode or the interval changed. The default of -2 forces the
            // first write, and a failed commit throws.
            if ((prefs.getInt("lastDeclaredNetworkMode", -2) != mode ||
                        prefs.getLong("lastNetworkLivenessMs", 0) != interval) &&
                !prefs.edit().putInt("lastDeclaredNetworkMode", mode)
                    .putLong("lastNetworkLivenessMs", interval).commit()
            ) throw IllegalStateException("Check failed.")
        }
    }

    fun onResponse(result: TransportResult) {
        // Every result is handed on. The network mode is recorded only for transport replies with
        // a 2xx logical status.
        transportManager.handleResult(result)
        if (result.transportRequestId != null && result.logicalStatus in 200..299) {
            recordNetworkMode()
        }
    }
}
