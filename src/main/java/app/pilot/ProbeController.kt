/*
 * The repository behind the screen and the service: on its own worker thread it enrolls and
 * registers the installation, asks the server for pairing codes, checks the binding status and
 * uploads the outbox for the current binding, and keeps the failure and retry bookkeeping. The
 * public calls only set flags under this object's monitor and post a cycle to the worker, so they
 * never block the caller; the monitor is never held while a request is sent.
 */
package app.pilot

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.IOException
import javax.net.ssl.SSLException
import org.json.JSONObject

class ProbeController(@JvmField val store: OutboxDatabase) {
    @JvmField internal val transport = EncryptedTransport(store)
    private val handler = Handler(HandlerThread("ProbeController").apply { start() }.looper)

    /** A cycle is running on the worker. */
    @JvmField @Volatile var probing = false
    /** A cycle is posted and has not started yet. */
    @JvmField @Volatile var pending = false
    /** The delayed retry of a failed pairing-code request; cancel removes it. */
    @JvmField var pendingRefresh: StateResetTask? = null

    val isSending: Boolean get() = probing
    val isQueued: Boolean get() = pending
    /** A pairing code is wanted and not yet in. */
    @Volatile var isSubmitting = false
        private set
    /** A cycle has started since the current code was asked for. */
    @Volatile var isStarted = false
        private set
    /** The transport is enrolled and the installation holds a control token. */
    @Volatile var isRegistered = false
        private set

    private var statusDue = false
    private var uploadDue = false
    /** Failures in a row; reset by a cycle that succeeds. */
    @Volatile private var attempt = 0
    /** Wall-clock time before which no retry runs, 0 when none. */
    @Volatile private var nextAttempt = 0L

    fun nextAttemptMs(): Long = nextAttempt

    fun backoffRemaining(): Long = maxOf(0L, nextAttempt - System.currentTimeMillis())

    /** Seconds until the scheduled pairing-code retry, null when none is scheduled. */
    fun retrySeconds(): Int? = synchronized(this) {
        if (pendingRefresh == null) null else ((backoffRemaining() + 999L) / 1000L).toInt()
    }

    /**
     * Asks for a cycle from the screen. A new pairing code is wanted unless showProgress (the
     * screen polls the status of a shown code), allowStale with a code that is still valid, or
     * requestCode (status and uploads now) for a bound device or one with a valid code.
     */
    fun requestRotation(allowStale: Boolean = false, requestCode: Boolean = false, showProgress: Boolean = false) {
        val cached = store.cachedSample != null && store.cachedKey != null &&
            store.cachedWindowEnd > SystemClock.elapsedRealtime()
        val wantCode = when {
            showProgress -> false
            requestCode -> !cached && !store.prefs.getBoolean("bound", false)
            allowStale -> !cached
            else -> true
        }
        synchronized(this) {
            statusDue = true
            if (requestCode) uploadDue = true
            if (wantCode && !isSubmitting) {
                isSubmitting = true
                isStarted = false
            }
        }
        post(1)
    }

    /** Asks for a cycle from the service: a status check when timed, otherwise uploads. */
    @JvmOverloads
    fun probe(timed: Boolean = false) {
        synchronized(this) { if (timed) statusDue = true else uploadDue = true }
        post(2)
    }

    /** Drops the wanted pairing code and its scheduled retry; a request in flight may finish. */
    fun cancel() {
        synchronized(this) {
            isSubmitting = false
            pendingRefresh?.let { handler.removeCallbacks(it) }
            pendingRefresh = null
        }
    }

    private fun post(kind: Int) {
        synchronized(this) {
            if (pending) return
            pending = true
        }
        handler.post(StateResetTask(this, kind))
    }

    /** Runs one cycle on the calling thread; StateResetTask calls it on the worker. */
    fun refresh() {
        val status: Boolean
        val upload: Boolean
        synchronized(this) {
            pending = false
            probing = true
            isStarted = true
            status = statusDue
            upload = uploadDue
            uploadDue = false
        }
        try {
            cycle(status, upload)
        } finally {
            synchronized(this) { probing = false }
            store.broadcastState()
        }
    }

    private fun cycle(status: Boolean, upload: Boolean) {
        if (!store.consent.isGranted()) {
            synchronized(this) { isSubmitting = false }
            return
        }
        val prefs = store.prefs
        var phase = "registration"
        var sent = false
        try {
            var state = store.deviceState.getState()
            if (!transport.isAvailable && SensorProtocol.isUsableStoredBinding(state, true, prefs.getBoolean("bound", false))) {
                phase = "migration"
                migrate(state)
                state = store.deviceState.getState()
            }
            if (!transport.isAvailable && store.isUnbound(state)) transport.enroll(true)
            if (completePending()) sent = true
            state = store.deviceState.getState()
            if (!state.has("controlToken")) {
                register()
                sent = true
                state = store.deviceState.getState()
            }
            isRegistered = transport.isAvailable && state.has("controlToken")
            if (isSubmitting) {
                phase = "pairing_code"
                requestPairingCode(state)
                sent = true
            }
            if (status || !prefs.getBoolean("bound", false) || !state.has("ingestToken") ||
                !prefs.getString("lastError", "").isNullOrEmpty()
            ) {
                phase = "control_status"
                checkStatus(state)
                sent = true
            }
            if (upload || prefs.getBoolean("drainRequested", false)) {
                phase = "ingest"
                if (uploadOutbox()) sent = true
            }
            if (sent) {
                attempt = 0
                nextAttempt = 0L
                store.recordError("")
            }
        } catch (e: InstallationMissingException) {
            try {
                recover()
            } catch (f: Throwable) {
                fail("recovery", f)
            }
        } catch (e: Throwable) {
            fail(phase, e)
        }
    }

    /**
     * A binding made before this transport moves to an installation of its own: the migration
     * keys are stored, registered with the binding as proof, and become the transport once the
     * server confirms them.
     */
    private fun migrate(state: JSONObject) {
        val manager = transport.transportManager
        if (!state.has("transportMigration")) {
            val registration = TransportManager.newRegistration().put("snapshot", SensorProtocol.snapshotOf(state))
            store.deviceState.submit(TransportRegistrationAction(manager, registration, 1))
        }
        val network = Closeables.activeNetwork(store) ?: throw NetworkUnavailableException()
        // A refusal is handed on too: a terminal one ends the migration attempt.
        val result = finish { synchronized(transport) {
            val challenge = challenge(TransportManager.registrationBinding(manager, 0), network)
            val migration = store.deviceState.getState().getJSONObject("transportMigration")
            val body = SensorProtocol.buildMigrationIdentity(migration).put("registrationToken", state.getString("registrationToken"))
            transport.send(TransportManager.prepareRequest(manager, REGISTER, body, state.getString("controlToken"),
                network.route != NetworkRoute.WIFI, challenge, 0x40), network)
        } }
        store.deviceState.submit(TransportMigrator(result, 1))
    }

    /**
     * A 32-byte registration challenge for the given binding of an installation and its key; only
     * statuses 200 to 299 pass. RequestTask fetches the one for a plain registration here too.
     */
    fun challenge(binding: ByteArray, network: PinnedNetwork): ByteArray {
        val reply = transport.postEnvelope("/api/v4/sensor-challenge", binding, network, "application/octet-stream", emptyMap(), 32)
        if (reply.status !in 200..299) throw TransportException(reply.status, "http_" + reply.status, reply.retryAfter)
        require(reply.body.size == 32) { "transport_challenge" }
        return reply.body
    }

    /**
     * The server no longer knows this pinned, unbound installation: a recovery installation is
     * enrolled and registered in its place, and replaces it once the server confirms it.
     */
    private fun recover() {
        val manager = transport.transportManager
        manager.enrollRecovery()
        val network = Closeables.activeNetwork(store) ?: throw NetworkUnavailableException()
        val result = synchronized(transport) {
            val challenge = challenge(TransportManager.registrationBinding(manager, 2), network)
            val body = JSONObject().put("registrationToken", store.deviceState.getState().getString("registrationToken"))
            transport.send(TransportManager.prepareRequest(manager, REGISTER, body, null, network.route != NetworkRoute.WIFI, challenge, 0x80), network)
        }
        // The recovery takes over before the reply completes its pending request.
        store.deviceState.submit(TransportMigrator(result, 2))
        transport.onResponse(result)
    }

    private fun send(path: String, body: JSONObject, token: String?): TransportResult =
        finish { RequestTask(this, path, body, token).send() as TransportResult }

    /** Hands every verified reply, a failing one included, to the transport, which completes it. */
    private inline fun finish(request: () -> TransportResult): TransportResult {
        val result = try {
            request()
        } catch (e: TransportException) {
            e.result?.let { transport.onResponse(it) }
            throw e
        }
        transport.onResponse(result)
        return result
    }

    /**
     * A request left pending by a failure without a reply blocks its slot until it is sent again;
     * the reply is applied as the original request's would have been. True when one was sent.
     */
    private fun completePending(): Boolean {
        val pending = transport.transportManager.getPending(false, false) ?: return false
        val reply = finish { synchronized(transport) { transport.send(pending, null) } }.json
        when {
            pending.originalPath == REGISTER -> applyRegistration(reply)
            pending.originalPath == EVENTS -> store.acknowledge(pending.packet, reply)
            pending.packet.optString("action") == "status" -> applyStatusReply(store.deviceState.getState(), reply)
            pending.packet.optString("action") == "pairing_code" ->
                // A code for a request that is no longer wanted is dropped.
                pending.packet.getString("requestId").takeIf { it == store.prefs.getString("qrRotationRequest", null) }?.let { applyCode(it, reply) }
        }
        return true
    }

    private fun register() {
        store.deviceState.submit(ConfigTask(2))
        val token = store.deviceState.getState().getString("registrationToken")
        applyRegistration(send(REGISTER, JSONObject().put("registrationToken", token), null).json)
    }

    private fun applyRegistration(reply: JSONObject) {
        require(reply.optInt("schemaVersion") == 1 && reply.has("sensorId") && reply.has("controlToken")) { "registration_reply" }
        store.deviceState.submit(TransportRecipientDecrypter(reply, 0))
    }

    private fun requestPairingCode(state: JSONObject) {
        // The request id is durable: a retry after a failure asks again under the same id.
        store.rotateQrToken()
        val requestId = store.prefs.getString("qrRotationRequest", null) ?: throw IllegalStateException("qr_request_missing")
        val body = JSONObject().put("action", "pairing_code").put("requestId", requestId)
        applyCode(requestId, send(CONTROL, body, state.getString("controlToken")).json)
    }

    private fun applyCode(requestId: String, reply: JSONObject) {
        val code = reply.optString("code")
        val seconds = reply.optLong("expiresInSeconds")
        require(reply.optInt("schemaVersion") == 1 && CODE.matches(code) && seconds > 0) { "pairing_code_reply" }
        val start = SystemClock.elapsedRealtime()
        store.cachedKey = code
        store.cachedWindowStart = start
        store.cachedWindowEnd = start + seconds * 1000L
        store.cachedSample = reply
        store.clearQrToken(requestId)
        store.prefs.edit().remove("qrErrorAt").apply()
        synchronized(this) {
            isSubmitting = false
            pendingRefresh?.let { handler.removeCallbacks(it) }
            pendingRefresh = null
        }
        store.broadcastState()
    }

    private fun checkStatus(state: JSONObject) {
        applyStatusReply(state, send(CONTROL, JSONObject().put("action", "status"), state.getString("controlToken")).json)
    }

    private fun applyStatusReply(state: JSONObject, reply: JSONObject) {
        require(reply.optInt("schemaVersion") == 1 && reply.has("bound") && reply.has("bindingEpoch")) { "status_reply" }
        if (reply.getBoolean("bound")) {
            store.deviceState.submit(TransportRecipientDecrypter(reply, 1))
            // A refused ingest credential is usable again once the server hands out another one.
            if (reply.getString("ingestToken") != state.optString("ingestToken")) {
                store.prefs.edit().remove("credentialUnavailable").remove("authorizationRefreshRequired").commit()
            }
        }
        store.applyStatus(reply, state.optInt("bindingEpoch", 0))
        synchronized(this) { statusDue = false }
        store.broadcastState()
    }

    /** Sends the current binding's queued events in capped batches; true when any was sent. */
    private fun uploadOutbox(): Boolean {
        val prefs = store.prefs
        val state = store.deviceState.getState()
        if (!prefs.getBoolean("bound", false) || prefs.getString("subscriptionState", null) in setOf("expired", "inactive") ||
            !store.isBindingConfirmed(state)
        ) return false
        val binding = JSONObject().put("sensorId", state.getString("sensorId"))
            .put("bindingEpoch", state.getInt("bindingEpoch")).put("streamId", state.getString("streamId"))
        var sent = false
        while (true) {
            val events = store.pendingBatch(binding)
            if (events.isEmpty()) break
            val batch = EventBatches.buildCappedBatch(binding, events)
            store.acknowledge(batch, send(EVENTS, batch, state.getString("ingestToken")).json)
            sent = true
        }
        prefs.edit().putString("lastUploadBoot", store.bootId).putLong("lastUploadElapsed", SystemClock.elapsedRealtime())
            .remove("drainRequested").remove("wifiDrainRequested").commit()
        return sent
    }

    private fun fail(phase: String, e: Throwable) {
        val prefs = store.prefs
        if (e is TransportDeferredException) {
            // Not a failure: the send waits for Wi-Fi, and the mobile upload interval restarts.
            prefs.edit().putBoolean("wifiDrainRequested", true).putString("lastUploadBoot", store.bootId)
                .putLong("lastUploadElapsed", SystemClock.elapsedRealtime()).commit()
            return
        }
        if (e is IllegalStateException && e.message == "data_consent_required") return
        val te = e as? TransportException
        val status = te?.status ?: 0
        val apiCode = te?.safeCode ?: ""
        val code = when {
            e is SSLException -> "tls"
            e is IOException -> "connection"
            te == null -> e.message?.takeIf { CODE_NAME.matches(it) } ?: "unexpected"
            status >= 500 || status == 429 -> "server"
            phase == "ingest" && status == 409 -> "event_conflict"
            phase == "ingest" && status in 400..499 && status != 401 && status != 403 -> "event_rejected"
            else -> apiCode.ifEmpty { "server" }
        }
        if (phase == "ingest" && (status == 401 || status == 403)) {
            prefs.edit().putBoolean("credentialUnavailable", true).commit()
        }
        val delay = EventBatches.computeRetryDelay(attempt, te?.retryAfter ?: 0L)
        attempt++
        nextAttempt = System.currentTimeMillis() + delay
        val type = if (e is IOException) (if (e is NetworkUnavailableException) e.message else "IOException") else e.javaClass.simpleName
        val editor = prefs.edit().putInt("lastHttpStatus", status).putString("lastApiCode", apiCode)
            .putString("failureType", type).putString("failurePhase", phase)
        synchronized(this) {
            if (isSubmitting) {
                editor.putLong("qrErrorAt", System.currentTimeMillis())
                pendingRefresh?.let { handler.removeCallbacks(it) }
                val retry = StateResetTask(this, 0)
                pendingRefresh = retry
                handler.postDelayed(retry, delay)
            }
        }
        editor.apply()
        store.recordError(code)
    }

    companion object {
        @JvmField @Volatile var instance: ProbeController? = null

        private const val REGISTER = "/api/v1/sensor-devices/register"
        private const val CONTROL = "/api/v1/sensor-devices/control"
        private const val EVENTS = "/api/v1/sensor-events"
        private val CODE = Regex("[0-9]{6}")
        private val CODE_NAME = Regex("[a-z0-9_]{1,64}")
    }
}
