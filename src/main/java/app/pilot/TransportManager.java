/*
 * Builds, stores and reloads signed transport envelopes for sensor traffic, and keeps a few
 * transport, consent and cadence flags. The host is either an OutboxDatabase, whose DeviceState
 * JSON holds the transportV4 object, its recovery sub-object and transportMigration, or a
 * SharedPreferences used for consent and cadence. Each method works only with the host type it
 * casts to. prepareRequest picks a transport object, encodes the body, builds packet and header,
 * produces ciphertext and signature, then submits a PendingEnqueueAction. getPending later
 * rebuilds that request from the stored pending entry, and a slot with a pending entry refuses any
 * new request.
 */
package app.pilot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.state.DeviceState;
import app.text.Dispatcher;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.hybrid.HpkePublicKey;
import com.google.crypto.tink.hybrid.internal.HpkeEncrypt;
import com.google.crypto.tink.util.Bytes;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class TransportManager {
    /**
     * Shared by every instance; saveCadence holds it so two callers cannot interleave their read,
     * consume and write of the cadence preference.
     */
    public static final Object lock = new Object();
    /**
     * Either an OutboxDatabase or a SharedPreferences; methods cast it without checking, so
     * calling a method meant for the other host type throws ClassCastException.
     */
    public final Object host;

    public TransportManager(Object host) {
        this.host = host;
    }

    /**
     * Opens the preferences file in private mode (0) for isConsentAccepted, requireConsent and
     * saveCadence.
     */
    public TransportManager(Context context) {
        host = context.getSharedPreferences("play_integrity_observe", Context.MODE_PRIVATE);
    }

    /**
     * Bits of {@code defaults} select the default (false) for recovery (bit 1) and appData (bit 2).
     */
    public static byte[] registrationBinding(TransportManager manager, int defaults) throws IOException,
            IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        // A clear bit means true, and appData takes precedence in selectTransportObject: defaults
        // 2 selects transportV4.recovery, defaults 3 selects transportV4 itself, and 0 or 1 select
        // transportMigration.
        boolean recovery = (defaults & 1) == 0;
        boolean appData = (defaults & 2) == 0;
        JSONObject transport = selectTransportObject(((OutboxDatabase) manager.host).deviceState.getState(),
                recovery, appData);
        // The binding is only built before pinning; a pinned transport throws here.
        if (transport.getBoolean("pinned")) {
            throw new IllegalStateException("transport_registration_pinned");
        }
        UUID installationId = UUID.fromString(transport.getString("installationId"));
        int epoch = transport.getInt("epoch");
        String namespace = transport.optString("signingNamespace");
        // An empty signingNamespace becomes null, so createSigner builds the key without a
        // namespace UUID.
        byte[] publicKey = createSigner(epoch, namespace.length() <= 0 ? null : namespace).getPublicKey();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            // Layout: four ASCII magic bytes, the installation UUID written by TransportCodec.writeUuid,
            // then TransportCodec.sha256 of the public key.
            out.writeBytes("SV4C");
            TransportCodec.writeUuid(out, installationId);
            out.write(TransportCodec.sha256(publicKey));
        }
        return buffer.toByteArray();
    }

    /**
     * Bits of {@code defaults} select the default (false) for recovery (0x40) and appData (0x80).
     */
    public static PendingTransport prepareRequest(TransportManager manager, String route, JSONObject payload,
            String credential, boolean longCadence, byte[] challenge, int defaults) throws IOException,
            IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, InvalidKeySpecException,
            JSONException {
        try {
            // Same clear-bit convention as registrationBinding but on bits 0x40 and 0x80; for
            // example, defaults 0x80 gives recovery true and appData false, which selects
            // transportV4.recovery.
            boolean recovery = (defaults & 0x40) == 0;
            boolean appData = (defaults & 0x80) == 0;
            // Only one request per slot: while a pending entry is stored, it must be finished
            // before another is prepared. getPending also throws here if the stored entry fails
            // its digest check.
            if (manager.getPending(recovery, appData) != null) {
                throw new IllegalStateException("transport_pending_completion_required");
            }
            TransportPublicBundle bundle = manager.loadPublicBundle();
            DeviceState state = ((OutboxDatabase) manager.host).deviceState;
            JSONObject transport = selectTransportObject(state.getState(), recovery, appData);
            // For the migration slot, the current state must match the migration object as judged
            // by SensorProtocol.matchesSnapshot, or preparing is refused.
            if (appData && !SensorProtocol.matchesSnapshot(state.getState(), transport)) {
                throw new IllegalStateException("transport_migration_context");
            }
            int epoch = transport.getInt("epoch");
            String namespace = transport.optString("signingNamespace");
            InstallationKey key = createSigner(epoch, namespace.length() <= 0 ? null : namespace);
            int operation;
            // Maps the logical route to an operation code: 1 register, 2 control, 3 events, 4
            // rotate. Any other route is rejected.
            switch (route) {
                case "/api/v1/sensor-events":
                    operation = 3;
                    break;
                case "/api/v1/sensor-devices/register":
                    operation = 1;
                    break;
                case "/api/v1/sensor-devices/control":
                    operation = 2;
                    break;
                case "/internal/sensor-transport/rotate":
                    operation = 4;
                    break;
                default:
                    throw new IllegalArgumentException("transport_logical_route");
            }
            // Only registration may run on an unpinned transport; every other operation needs a pinned one.
            if ((operation == 1) == transport.getBoolean("pinned")) {
                throw new IllegalStateException("transport_enrollment_state");
            }
            // Events use their own v4 path; register, control and rotate share the device path and
            // differ only by the operation code in the identity.
            String wireRoute = operation == 3 ? "/api/v4/sensor-events" : "/api/v4/sensor-devices";
            byte[] body;
            // Event batches get a compact binary body, while the other operations send the
            // payload's JSON text as UTF-8.
            if (operation == 3) {
                CompactEventEncoder encoder = CompactEventEncoder.INSTANCE;
                encoder.requireExactKeys(payload, encoder.getTopLevelKeys());
                // Only schemaVersion 3 is accepted.
                if (encoder.getBoundedLong(payload, "schemaVersion", 3L, 3L) != 3L) {
                    throw new IllegalArgumentException("compact_version");
                }
                JSONArray events = payload.getJSONArray("events");
                int count = events.length();
                // A batch holds 1 to 50 events, so the count fits in the single byte written
                // below.
                if (1 > count || count >= 51) {
                    throw new IllegalArgumentException("compact_count");
                }
                // 5391 is both the initial buffer size and the limit checked after writing.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(5391);
                try (DataOutputStream out = new DataOutputStream(buffer)) {
                    out.write(encoder.getMagic());
                    encoder.writeUuid(out, payload.getString("sensorId"));
                    // bindingEpoch is read with bounds 1 and 999999999 and written as a 4-byte
                    // int, which that range fits.
                    out.writeInt((int) encoder.getBoundedLong(payload, "bindingEpoch", 1L, 999999999L));
                    encoder.writeUuid(out, payload.getString("streamId"));
                    out.writeByte(events.length());
                    int eventCount = events.length();
                    for (int index = 0; index < eventCount; index++) {
                        encoder.writeEvent(out, events.getJSONObject(index));
                    }
                }
                body = buffer.toByteArray();
                if (body.length > 5391) {
                    throw new IllegalArgumentException("compact_capacity");
                }
            } else {
                body = payload.toString().getBytes(Charsets.UTF_8);
            }
            // The JSON payload is capped at 16384 UTF-8 bytes even for event batches, whose wire
            // body is the compact form.
            byte[] plaintext = payload.toString().getBytes(Charsets.UTF_8);
            if (plaintext.length > 16384) {
                throw new IllegalArgumentException("transport_business_capacity");
            }
            JSONObject recipient = transport.getJSONObject("recipient");
            boolean compact = operation == 3;
            byte[] recipientKey = TransportCodec.decodeBase64Url(recipient.getString("public"));
            int bodyLength = body.length;
            // The body must be 1 to 16384 bytes, and the recipient key must be exactly 32 bytes
            // after base64url decoding.
            if (1 > bodyLength || bodyLength >= 16385 || recipientKey.length != 32) {
                throw new IllegalArgumentException("transport_plaintext");
            }
            // A null credential is sent as zero bytes. Its length goes out as a 2-byte field and
            // is capped at 256.
            byte[] credentialBytes = (credential == null ? "" : credential).getBytes(Charsets.UTF_8);
            if (credentialBytes.length > 256) {
                throw new IllegalArgumentException("transport_credential");
            }
            byte[] encodedPacket = TransportCodec.writeToBytes(
                    new TransportPacketWriter(compact, body, credentialBytes, recipientKey, longCadence));
            UUID installationId = UUID.fromString(transport.getString("installationId"));
            int identityEpoch = transport.getInt("epoch");
            // The counter sent is the stored counter plus one; this method does not change the
            // stored value.
            long counter = transport.getLong("counter") + 1L;
            UUID requestId = UUID.randomUUID();
            // The server key id is the active key of the bundled public key asset.
            int keyId = bundle.activeKeyId;
            TransportRequestIdentity identity = new TransportRequestIdentity(
                    keyId, operation, installationId, identityEpoch, counter, requestId);
            // Only registration carries the signer public key; the other operations pass an empty
            // array.
            byte[] signerKey = operation == 1 ? key.getPublicKey() : new byte[0];
            // HPKE to the bundle's active server key, with the route and header as context info.
            HybridEncrypt encryptor = HpkeEncrypt.create(HpkePublicKey.create(KeysetSerializer.parameters,
                    Bytes.copyFrom(bundle.keys.get(keyId).hpkePublic), null));
            // Wraps InstallationKey.sign on this key as a callable, invoked on the signature input
            // below.
            SignedRequestTask signer = new SignedRequestTask(1, key, InstallationKey.class, "sign",
                    "sign([B)[B", 4);
            TransportCodec.validateIdentity(identity, wireRoute);
            if (encodedPacket.length > 16684 || signerKey.length > 160) {
                throw new IllegalArgumentException("transport_plaintext");
            }
            // Registration carries the signer key and a 32-byte challenge; other operations carry neither.
            if (operation == 1 ? signerKey.length == 0 || challenge.length != 32
                    : signerKey.length != 0 || challenge.length != 0) {
                throw new IllegalArgumentException("transport_registration");
            }
            // The header records the ciphertext length before the ciphertext exists, so it is
            // fixed at packet length plus 48 and the real output is checked against it. For
            // example, a 1000-byte packet must give exactly 1048 bytes.
            int ciphertextLength = encodedPacket.length + 48;
            if (ciphertextLength > 20000) {
                throw new IllegalArgumentException("transport_capacity");
            }
            byte[] header = TransportCodec.writeToBytes(new PacketWriter(identity, signerKey, challenge, ciphertextLength));
            byte[] routeBytes = TransportCodec.routeBytes(wireRoute);
            // The packet goes in along with the route bytes followed by the header.
            byte[] ciphertext = encryptor.encrypt(encodedPacket, ArraysKt.plus(routeBytes, header));
            if (ciphertext.length != ciphertextLength) {
                throw new IllegalArgumentException("transport_ciphertext");
            }
            // The signature covers the route bytes, the header and a hash of the ciphertext, not
            // the ciphertext itself.
            byte[] signatureInput = ArraysKt.plus(ArraysKt.plus(routeBytes, header), TransportCodec.sha256(ciphertext));
            byte[] signature = (byte[]) signer.invoke(signatureInput);
            int signatureLength = signature.length;
            // Signatures must be 8 to 80 bytes; the length is written as a 2-byte prefix.
            if (8 > signatureLength || signatureLength >= 81) {
                throw new IllegalArgumentException("transport_signature");
            }
            // Envelope layout: header, ciphertext, 2-byte signature length, signature. The route
            // is not inside; it travels separately as wireRoute.
            ByteArrayOutputStream envelopeBuffer = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(envelopeBuffer)) {
                out.write(header);
                out.write(ciphertext);
                out.writeShort(signature.length);
                out.write(signature);
            }
            byte[] envelopeBytes = envelopeBuffer.toByteArray();
            // The hash of the signed input stays with the envelope; getPending later compares a
            // stored digest against the parsed envelope's digest.
            byte[] digest = TransportCodec.sha256(signatureInput);
            TransportRequest envelope = new TransportRequest(identity, wireRoute, envelopeBytes, digest);
            // The pending request is recorded before returning, so a second prepareRequest on the
            // same slot throws until this one is finished.
            state.submit(new PendingEnqueueAction(manager, recovery, appData, envelope, route, payload, wireRoute,
                    longCadence, transport, recipient));
            // The payload is copied by reparsing its text, so the caller's later changes do not
            // reach the returned request. false marks it as not yet attempted.
            JSONObject sub = new JSONObject(payload.toString());
            return new PendingTransport(route, sub, envelope, false, recovery, appData);
        } catch (Throwable thrown) {
            // Checked exceptions from any step are rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * namespace must be a UUID string or null; a malformed string makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public static InstallationKey createSigner(int epoch, String namespace) {
        UUID uuid = namespace != null ? UUID.fromString(namespace) : null;
        return new InstallationKey(epoch, uuid);
    }

    /**
     * Same clear-bit convention as registrationBinding, on bits 1 and 2.
     */
    public static PendingTransport getPendingWithDefaults(TransportManager manager, int defaults) {
        return manager.getPending((defaults & 1) == 0, (defaults & 2) == 0);
    }

    /**
     * appData takes precedence: the migration object is returned whatever recovery is.
     * getJSONObject throws JSONException when the chosen object is absent.
     */
    public static JSONObject selectTransportObject(JSONObject state, boolean recovery, boolean appData)
            throws JSONException {
        if (appData) {
            return state.getJSONObject("transportMigration");
        }
        JSONObject transport = state.getJSONObject("transportV4");
        return recovery ? transport.getJSONObject("recovery") : transport;
    }

    /**
     * Reads the bundled asset fully into a string and parses it. An asset whose available()
     * exceeds 8192 is rejected before any reading.
     */
    public TransportPublicBundle loadPublicBundle() throws IOException, IllegalAccessException,
            InvocationTargetException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        try (InputStream asset = ((OutboxDatabase) host).context
                .getAssets().open("sensor-transport-public-v4.json")) {
            if (asset.available() > 8192) {
                throw new IllegalArgumentException("transport_public_bundle");
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(asset, Charsets.UTF_8), 8192);
            StringWriter writer = new StringWriter();
            char[] buf = new char[8192];
            int n;
            while ((n = br.read(buf)) >= 0) {
                writer.write(buf, 0, n);
            }
            return TransportUtils.parseTransportBundle(new JSONObject(writer.toString()));
        }
    }

    /**
     * Only results with a transport request id change state. A non-migration result always submits
     * an update, a migration result only when shouldCompleteMigration agrees.
     */
    public void handleResult(TransportResult result) {
        String requestId = result.transportRequestId;
        if (requestId != null) {
            OutboxDatabase outbox = (OutboxDatabase) host;
            boolean migration = result.migrationRegistration;
            DeviceState state = outbox.deviceState;
            if (!migration) {
                state.submit(new Dispatcher(2, result, requestId));
                return;
            }
            if (SensorProtocol.requiresSensorChallenge(result)) {
                state.submit(new TransportMigrator(result, 0));
            }
        }
    }

    public boolean hasTransportV4() {
        return ((OutboxDatabase) host).deviceState.getState().has("transportV4");
    }

    /**
     * Consent counts only when acceptedVersion is exactly 1; a missing value reads as 0.
     */
    public boolean isGranted() {
        return ((SharedPreferences) host).getInt("acceptedVersion", 0) == 1;
    }

    /**
     * Returns the mode only when it pairs with its cadence: mode 0 with 300 seconds or mode 1 with
     * 900. For example, mode 1 with 300 gives -1, as does a missing transportV4.
     */
    public int getDeclaredNetworkMode() {
        JSONObject transportState = ((OutboxDatabase) host).deviceState
                .getState().optJSONObject("transportV4");
        if (transportState != null) {
            int mode = transportState.optInt("lastDeclaredNetworkMode", -1);
            int cadenceSeconds = transportState.optInt("lastDeclaredCadenceSeconds", 0);
            boolean ntn = mode == 0 && cadenceSeconds == 300;
            boolean lp = mode == 1 && cadenceSeconds == 900;
            if (ntn || lp) {
                return mode;
            }
        }
        return -1;
    }

    public boolean isMigrationStatusRequired() {
        JSONObject transportState = ((OutboxDatabase) host).deviceState
                .getState().optJSONObject("transportV4");
        return transportState != null && transportState.optBoolean("migrationStatusRequired");
    }

    /**
     * Returns null when the slot, its recovery sub-object or its pending entry is absent. A
     * present but malformed entry, or one whose digest does not match, throws.
     */
    public PendingTransport getPending(boolean recovery, boolean appData) {
        try {
            JSONObject transport = ((OutboxDatabase) host).deviceState
                    .getState().optJSONObject(appData ? "transportMigration" : "transportV4");
            if (transport == null) {
                return null;
            }
            if (recovery) {
                transport = transport.optJSONObject("recovery");
                if (transport == null) {
                    return null;
                }
            }
            JSONObject pending = transport.optJSONObject("pending");
            if (pending == null) {
                return null;
            }
            TransportRequest request = TransportCodec.parseEnvelope(
                    pending.getString("wirePath"),
                    TransportCodec.decodeBase64Url(pending.getString("envelope")));
            // Confirms that the stored envelope still matches the digest saved with it.
            if (!TransportCodec.encodeBase64Url(request.digest)
                    .equals(pending.getString("digest"))) {
                throw new IllegalArgumentException("transport_pending_digest");
            }
            // The fourth argument becomes true once attempts is above zero; prepareRequest passes
            // false for a new request.
            return new PendingTransport(
                    pending.getString("originalPath"), pending.getJSONObject("packet"),
                    request, pending.optInt("attempts") > 0, recovery, appData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean isPinned() {
        JSONObject transportState = ((OutboxDatabase) host).deviceState
                .getState().optJSONObject("transportV4");
        return transportState != null && transportState.optBoolean("pinned", false);
    }

    /**
     * Creates a recovery registration only when transportV4 is pinned and the outbox reports it
     * unbound. An existing recovery returns quietly, and every other case throws.
     */
    public void enrollRecovery()
            throws IOException, IllegalAccessException, InvocationTargetException, GeneralSecurityException,
            JSONException {
        if (isPinned()) {
            OutboxDatabase outbox = (OutboxDatabase) host;
            DeviceState state = outbox.deviceState;
            if (outbox.isUnbound(state.getState())) {
                JSONObject current = state.getState();
                if (current.getJSONObject("transportV4").has("recovery")) {
                    return;
                }
                state.submit(new TransportRegistrationAction(this, newRegistration(), 0));
                return;
            }
        }
        throw new IllegalStateException("transport_recovery_not_allowed");
    }

    /** A fresh installation's registration, for a recovery or a migration. */
    public static JSONObject newRegistration()
            throws IOException, IllegalAccessException, InvocationTargetException, GeneralSecurityException,
            JSONException {
        // One fresh random UUID serves as both installation id and signing namespace, with
        // epoch 1, counter 0 and pinned false, so createSigner builds the key under that
        // namespace.
        UUID installationId = UUID.randomUUID();
        InstallationKey key = createSigner(1, installationId.toString());
        JSONObject registration = new JSONObject()
                .put("installationId", installationId.toString())
                .put("signingNamespace", installationId.toString())
                .put("epoch", 1)
                .put("counter", 0L)
                .put("pinned", false)
                .put("signingPublicKey", TransportCodec.encodeBase64Url(key.getOrCreatePublicKey()))
                .put("recipient", KeysetSerializer.serializeKeyset());
        return registration;
    }

    public void requireConsent() {
        if (!isGranted()) {
            throw new InvalidStateException("data_consent_required");
        }
    }

    /**
     * A missing preference gives RateLimitState a null, while stored text that fails to parse is
     * replaced by an empty object.
     */
    public boolean saveCadence(BootElapsedTime now) throws JSONException {
        synchronized (lock) {
            SharedPreferences prefs = (SharedPreferences) host;
            JSONObject stored = null;
            String cadence = prefs.getString("cadence", null);
            if (cadence != null) {
                try {
                    stored = new JSONObject(cadence);
                } catch (Exception e) {
                    stored = new JSONObject();
                }
            }
            RateLimitState state = new RateLimitState(stored);
            // The state is written back even when the budget refuses, so the result is false if
            // either the budget said no or commit failed.
            boolean permitted = state.advance(now);
            boolean persisted = prefs.edit().putString("cadence", new JSONObject()
                    .put("version", 1)
                    .put("remaining", state.remaining)
                    .put("boot", state.bootId)
                    .put("elapsed", state.elapsed)
                    .toString()).commit();
            return persisted && permitted;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
