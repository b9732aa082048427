/*
 * Stand-in for the sensor service's v4 transport (challenge, device and event endpoints), for
 * tests and the start only. It is an HTTPS server on the address service.example resolves to,
 * which must be loopback (the hosts file resource sets it). It checks each signed envelope,
 * opens it with the server key the header names, runs the operation (registration, control or
 * event upload) and answers with a signed SV4R frame sealed to the device's recipient key. State
 * lives in memory for the life of one server; every bound sensor's owner is unpaid. It counts the
 * bytes the app sends and receives (ShadowStandInTrafficStats answers them). Tests drive it
 * through confirm, failNext, events and integrityReplays; a running server is reached from a shell
 * with "StandInServer confirm <code> [label]", which reads the port file written by StandInHost.
 */
package app.standin;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.hybrid.HpkeParameters;
import com.google.crypto.tink.hybrid.HpkePrivateKey;
import com.google.crypto.tink.hybrid.HpkePublicKey;
import com.google.crypto.tink.hybrid.internal.HpkeDecrypt;
import com.google.crypto.tink.hybrid.internal.HpkeEncrypt;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    public static final byte[] REQUEST_MAGIC = "SV4E".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] REPLY_MAGIC = "SV4 reply\n".getBytes(StandardCharsets.US_ASCII);
    public static final String CHALLENGE_PATH = "/api/v4/sensor-challenge";
    public static final String DEVICES_PATH = "/api/v4/sensor-devices";
    public static final String EVENTS_PATH = "/api/v4/sensor-events";
    public static final String CONFIRM_PATH = "/stand-in/confirm";
    static final String KEYS_RESOURCE = "/stand-in-server-keys.json";
    static final HpkeParameters HPKE = hpkeParameters();
    private static final Object[] POWER = {JSONObject.NULL, "off", "on"};
    /** Body bytes that went from the app to a stand-in server and back, for the life of the JVM. */
    static final AtomicLong APP_SENT = new AtomicLong();
    static final AtomicLong APP_RECEIVED = new AtomicLong();

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, ServerKey> keys = new HashMap<>();
    /** Challenge (b64url) → installationId ‖ SHA-256(SPKI) it was issued for (b64url). */
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<UUID, Device> devices = new HashMap<>();
    /** SHA-256(routeBytes ‖ envelope) (b64url) → the frame sent for it, for byte-identical resends. */
    private final Map<String, byte[]> replies = new HashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private final List<String> integrityReplays = new ArrayList<>();
    private int failTimes;
    private int failStatus;
    private String failCode;

    private StandInServer(int port) throws IOException, GeneralSecurityException, JSONException {
        loadKeys();
        InetAddress address = InetAddress.getByName(StandInTls.HOST);
        if (!address.isLoopbackAddress()) {
            throw new IllegalStateException(StandInTls.HOST + " must resolve to loopback; run the JVM with "
                    + "-Djdk.net.hosts.file=stubs/host/resources/hosts");
        }
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        server.createContext("/", this::handle);
    }

    /**
     * Port 0 picks an ephemeral port; read it back with port().
     */
    public static StandInServer start(int port) throws IOException, GeneralSecurityException, JSONException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The next {@code times} envelope requests that pass the transport checks get this logical
     * status and {code} instead of their normal answer.
     */
    public synchronized void failNext(int times, int status, String code) {
        failTimes = times;
        failStatus = status;
        failCode = code;
    }

    public void failNext(int status, String code) {
        failNext(1, status, code);
    }

    /**
     * Companion-app confirmation of a shown pairing code: binds that sensor under a new binding
     * epoch. Returns the sensorId; an unknown or expired code throws pairing_code_unknown.
     */
    public synchronized String confirm(String code, String label) {
        long now = System.currentTimeMillis();
        for (Device device : devices.values()) {
            if (code.equals(device.pairingCode) && now < device.pairingExpiresMs) {
                device.bound = true;
                device.bindingEpoch++;
                device.label = label == null || label.isEmpty() ? "Test address" : label;
                device.connectionRevision++;
                device.ingestToken = token("st_");
                device.streamId = UUID.randomUUID().toString();
                device.pairingCode = null;
                device.pairingRequestId = null;
                return device.sensorId;
            }
        }
        throw new IllegalArgumentException("pairing_code_unknown");
    }

    /** Stored events by eventId, decoded from the compact batches. */
    public synchronized Map<String, JSONObject> events() {
        return new LinkedHashMap<>(events);
    }

    /** Nonces of the integrity replays whose token verified, in arrival order. */
    public synchronized List<String> integrityReplays() {
        return new ArrayList<>(integrityReplays);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        // The companion's confirmation comes from another phone, not from the app.
        boolean app = !path.equals(CONFIRM_PATH);
        try {
            byte[] body = readBody(exchange.getRequestBody(), 20400);
            if (app && body != null) {
                APP_SENT.addAndGet(body.length);
            }
            String integrity = exchange.getRequestHeaders().getFirst("X-Callatix-Integrity");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply = Reply.plain(405, "method_not_allowed");
            } else if (body == null) {
                reply = Reply.plain(413, "request_capacity");
            } else if (path.equals(CHALLENGE_PATH)) {
                reply = challenge(body);
            } else if ((path.equals(DEVICES_PATH) || path.equals(EVENTS_PATH)) && integrity != null) {
                reply = integrityReplay(path, body, integrity);
            } else if (path.equals(DEVICES_PATH) || path.equals(EVENTS_PATH)) {
                reply = envelope(path, body);
            } else if (path.equals(CONFIRM_PATH)) {
                reply = confirmRequest(body);
            } else {
                reply = Reply.plain(404, "not_found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.plain(500, "stand_in_failure");
        }
        try {
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            if (app) {
                APP_RECEIVED.addAndGet(reply.body.length);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply challenge(byte[] body) {
        if (body.length != 52 || !Arrays.equals(Arrays.copyOf(body, 4), "SV4C".getBytes(StandardCharsets.US_ASCII))) {
            return Reply.plain(400, "challenge_malformed");
        }
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        challenges.put(b64(challenge), b64(Arrays.copyOfRange(body, 4, 52)));
        return new Reply(200, "application/octet-stream", challenge);
    }

    /**
     * The replay carries the same envelope as an earlier request; it is checked against its token
     * only and never reaches the counter check.
     */
    private Reply integrityReplay(String wirePath, byte[] envelope, String token) throws GeneralSecurityException {
        String nonce = b64(sha256(concat(wirePath.getBytes(StandardCharsets.UTF_8), new byte[1], envelope)));
        byte[] expected = IntegrityManager.tokenFor(nonce).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, token.getBytes(StandardCharsets.UTF_8))) {
            return Reply.plain(403, "integrity_rejected");
        }
        synchronized (this) {
            integrityReplays.add(nonce);
        }
        return new Reply(204, null, new byte[0]);
    }

    private Reply confirmRequest(byte[] body) {
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String sensorId = confirm(request.getString("code"), request.optString("label", null));
            return Reply.json(200, new JSONObject().put("sensorId", sensorId));
        } catch (JSONException | IllegalArgumentException e) {
            return Reply.plain(404, "pairing_code_unknown");
        }
    }

    /**
     * Checks run in the order a reply becomes possible: frameless rejections (400 malformed,
     * 401 unknown installation or epoch, 403 bad signature) until the packet with the recipient
     * key is open, logical statuses in a sealed frame after that.
     */
    private synchronized Reply envelope(String wirePath, byte[] envelope)
            throws GeneralSecurityException, IOException, JSONException {
        String resendKey = b64(sha256(concat(routeBytes(wirePath), envelope)));
        byte[] previous = replies.get(resendKey);
        if (previous != null) {
            return new Reply(200, "application/octet-stream", previous);
        }
        Request request;
        try {
            request = Request.parse(wirePath, envelope);
        } catch (IllegalArgumentException | IOException e) {
            return Reply.plain(400, "transport_malformed");
        }
        ServerKey key = keys.get(request.keyId);
        if (key == null) {
            return Reply.plain(400, "transport_server_key");
        }
        Device device = devices.get(request.installation);
        byte[] spki = request.op == 1 ? request.spki : device == null || device.epoch != request.epoch ? null : device.spki;
        if (spki == null) {
            return Reply.plain(401, "installation_unknown");
        }
        if (!verify(spki, request.signed, request.signature)) {
            return Reply.plain(403, "transport_signature");
        }
        Packet packet;
        try {
            byte[] plaintext = HpkeDecrypt.create(key.hpke)
                    .decrypt(request.ciphertext, concat(routeBytes(wirePath), request.header));
            packet = Packet.parse(plaintext);
        } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
            return Reply.plain(400, "transport_packet");
        }
        Answer answer;
        try {
            answer = answer(request, packet, device);
        } catch (JSONException e) {
            answer = Answer.error(400, "body_invalid");
        }
        byte[] frame = seal(key, request, answer, packet.recipient);
        replies.put(resendKey, frame);
        return new Reply(200, "application/octet-stream", frame);
    }

    private Answer answer(Request request, Packet packet, Device device) throws JSONException {
        if (request.op != 1) {
            if (request.counter <= device.counter) {
                return Answer.error(409, "transport_counter");
            }
            device.counter = request.counter;
        }
        if (failTimes > 0) {
            failTimes--;
            return Answer.error(failStatus, failCode);
        }
        if (packet.compact != (request.op == 3)) {
            return Answer.error(400, "transport_packet");
        }
        switch (request.op) {
            case 1:
                return register(request, packet, device);
            case 2:
                return control(device, packet);
            default:
                return ingest(device, packet);
        }
    }

    private Answer register(Request request, Packet packet, Device existing) throws JSONException {
        if (existing != null) {
            return Answer.error(409, "installation_exists");
        }
        if (!packet.json().optString("registrationToken").startsWith("sr_")) {
            return Answer.error(400, "registration_token");
        }
        String issuedFor = challenges.remove(b64(request.challenge));
        byte[] binding = concat(uuidBytes(request.installation), sha256(request.spki));
        if (!b64(binding).equals(issuedFor)) {
            return Answer.error(401, "sensor_challenge_required");
        }
        Device device = new Device(request.installation, request.epoch, request.spki);
        device.counter = request.counter;
        JSONObject body = packet.json();
        if (body.has("sensorId")) {
            // A sensor bound before this transport moves to the new installation, proven by its
            // control token.
            Device legacy = null;
            for (Device known : devices.values()) {
                if (known.sensorId.equals(body.getString("sensorId")) && known.controlToken.equals(packet.credential)) legacy = known;
            }
            if (legacy == null || legacy.bindingEpoch != body.optInt("bindingEpoch") || !String.valueOf(legacy.streamId).equals(body.optString("streamId"))) {
                return Answer.error(409, "sensor_legacy_owner_approval_required");
            }
            devices.remove(legacy.installation);
            device.sensorId = legacy.sensorId;
            device.controlToken = legacy.controlToken;
            device.bound = legacy.bound;
            device.bindingEpoch = legacy.bindingEpoch;
            device.label = legacy.label;
            device.subscription = legacy.subscription;
            device.connectionRevision = legacy.connectionRevision;
            device.ingestToken = legacy.ingestToken;
            device.streamId = legacy.streamId;
            devices.put(request.installation, device);
            return Answer.ok(new JSONObject().put("schemaVersion", 1).put("sensorId", device.sensorId)
                    .put("controlToken", device.controlToken).put("transportMigration", new JSONObject()
                            .put("schemaVersion", 1).put("installationId", request.installation.toString())
                            .put("keyEpoch", request.epoch).put("bindingEpoch", device.bindingEpoch)
                            .put("streamId", device.streamId)));
        }
        device.sensorId = UUID.randomUUID().toString();
        device.controlToken = token("sd_");
        devices.put(request.installation, device);
        return Answer.ok(new JSONObject().put("schemaVersion", 1).put("sensorId", device.sensorId)
                .put("controlToken", device.controlToken));
    }

    private Answer control(Device device, Packet packet) throws JSONException {
        if (!packet.credential.equals(device.controlToken)) {
            return Answer.error(401, "credential_rejected");
        }
        JSONObject body = packet.json();
        switch (body.optString("action")) {
            case "pairing_code":
                String requestId = body.optString("requestId");
                if (requestId.isEmpty()) {
                    return Answer.error(400, "request_id_required");
                }
                long now = System.currentTimeMillis();
                // The same request id keeps its code until it expires; a new id gets a new code.
                if (!requestId.equals(device.pairingRequestId) || now >= device.pairingExpiresMs) {
                    device.pairingRequestId = requestId;
                    device.pairingCode = newPairingCode();
                    device.pairingExpiresMs = now + 600_000L;
                }
                return Answer.ok(new JSONObject().put("schemaVersion", 1).put("code", device.pairingCode)
                        .put("expiresInSeconds", (device.pairingExpiresMs - now + 999L) / 1000L));
            case "status":
                JSONObject status = new JSONObject().put("schemaVersion", 1)
                        .put("bound", device.bound)
                        .put("status", device.bound ? "bound" : "unbound")
                        .put("bindingEpoch", device.bindingEpoch)
                        .put("boundAddress", device.bound ? new JSONObject().put("label", device.label) : JSONObject.NULL)
                        .put("subscription", device.bound ? new JSONObject().put("status", device.subscription) : JSONObject.NULL)
                        .put("connectionRevision", device.connectionRevision);
                if (device.bound) {
                    status.put("ingestToken", device.ingestToken).put("streamId", device.streamId);
                }
                return Answer.ok(status);
            default:
                return Answer.error(400, "unknown_action");
        }
    }

    /**
     * Decodes the compact batch ("SVT" 0x03, see CompactEventEncoder) and stores its events by
     * eventId only when the whole batch decodes and belongs to the current binding.
     */
    private Answer ingest(Device device, Packet packet) throws JSONException {
        if (!device.bound || !packet.credential.equals(device.ingestToken)) {
            return Answer.error(401, "credential_rejected");
        }
        List<JSONObject> batch = new ArrayList<>();
        String sensorId;
        int bindingEpoch;
        String streamId;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.body));
            if (!Arrays.equals(read(in, 4), new byte[] {0x53, 0x56, 0x54, 0x03})) {
                return Answer.error(400, "event_invalid");
            }
            sensorId = readUuid(in).toString();
            bindingEpoch = in.readInt();
            streamId = readUuid(in).toString();
            int count = in.readUnsignedByte();
            if (count < 1 || count > 50) {
                return Answer.error(400, "event_invalid");
            }
            for (int index = 0; index < count; index++) {
                batch.add(readEvent(in).put("sensorId", sensorId).put("bindingEpoch", bindingEpoch)
                        .put("streamId", streamId));
            }
            if (in.available() != 0) {
                return Answer.error(400, "event_invalid");
            }
        } catch (IOException | IllegalArgumentException e) {
            return Answer.error(400, "event_invalid");
        }
        if (!sensorId.equals(device.sensorId) || bindingEpoch != device.bindingEpoch
                || !streamId.equals(device.streamId)) {
            return Answer.error(409, "event_conflict");
        }
        JSONArray acknowledged = new JSONArray();
        for (JSONObject event : batch) {
            events.put(event.getString("eventId"), event);
            acknowledged.put(new JSONObject().put("eventId", event.getString("eventId"))
                    .put("sequence", event.getLong("sequence")));
        }
        return Answer.ok(new JSONObject().put("schemaVersion", 3).put("sensorId", sensorId)
                .put("bindingEpoch", bindingEpoch).put("acknowledged", acknowledged));
    }

    // Layout as CompactEventEncoder.writeEvent writes it.
    private static JSONObject readEvent(DataInputStream in) throws IOException, JSONException {
        String eventId = readUuid(in).toString();
        long sequence = in.readLong();
        int power = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        if (power > 2 || (flags & ~0x0D) != 0) {
            throw new IllegalArgumentException("event_invalid");
        }
        JSONObject event = new JSONObject().put("eventId", eventId).put("sequence", sequence)
                .put("eventType", (flags & 0x08) != 0 ? "heartbeat" : "sample")
                .put("powerState", POWER[power])
                .put("observedAtMs", (flags & 0x01) != 0 ? (Object) in.readLong() : JSONObject.NULL)
                .put("bootId", readUuid(in).toString())
                .put("elapsedRealtimeMs", in.readLong())
                .put("monitorId", readUuid(in).toString());
        Object coverage = JSONObject.NULL;
        if ((flags & 0x04) != 0) {
            coverage = new JSONObject().put("startAtMs", in.readLong()).put("endAtMs", in.readLong())
                    .put("startElapsedMs", in.readLong()).put("endElapsedMs", in.readLong());
            int coveragePower = in.readUnsignedByte();
            if (coveragePower < 1 || coveragePower > 2) {
                throw new IllegalArgumentException("event_invalid");
            }
            ((JSONObject) coverage).put("powerState", POWER[coveragePower]);
        }
        return event.put("coverage", coverage);
    }

    /**
     * Frame: "SV4R" ‖ identity ‖ u16 status ‖ int sealedLen ‖ sealed ‖ u16 sigLen ‖ sig, with
     * M = REPLY_MAGIC ‖ requestDigest ‖ first 59 bytes as HPKE info and M ‖ SHA-256(sealed) signed.
     */
    private static byte[] seal(ServerKey key, Request request, Answer answer, byte[] recipient)
            throws GeneralSecurityException, IOException {
        byte[] json = answer.json.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(plainBuffer)) {
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeInt(json.length);
            out.write(json);
        }
        byte[] plaintext = plainBuffer.toByteArray();
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(headerBuffer)) {
            out.writeBytes("SV4R");
            out.writeInt(request.keyId);
            out.writeByte(request.op);
            out.write(uuidBytes(request.installation));
            out.writeInt(request.epoch);
            out.writeLong(request.counter);
            out.write(uuidBytes(request.requestId));
            out.writeShort(answer.status);
            out.writeInt(plaintext.length + 48);
        }
        byte[] header = headerBuffer.toByteArray();
        byte[] material = concat(REPLY_MAGIC, request.digest, header);
        byte[] sealed = HpkeEncrypt.create(HpkePublicKey.create(HPKE, Bytes.copyFrom(recipient), null))
                .encrypt(plaintext, material);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.signing);
        signer.update(material);
        signer.update(sha256(sealed));
        byte[] signature = signer.sign();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(frame)) {
            out.write(header);
            out.write(sealed);
            out.writeShort(signature.length);
            out.write(signature);
        }
        return frame.toByteArray();
    }

    private static boolean verify(byte[] spki, byte[] signed, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki)));
            verifier.update(signed);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private String newPairingCode() {
        while (true) {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            boolean used = false;
            for (Device device : devices.values()) {
                used |= code.equals(device.pairingCode);
            }
            if (!used) {
                return code;
            }
        }
    }

    private String token(String prefix) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return prefix + b64(bytes);
    }

    private void loadKeys() throws IOException, GeneralSecurityException, JSONException {
        String text;
        try (InputStream in = StandInServer.class.getResourceAsStream(KEYS_RESOURCE)) {
            if (in == null) {
                throw new IOException("stand-in resource missing: " + KEYS_RESOURCE);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray list = new JSONObject(text).getJSONArray("keys");
        for (int index = 0; index < list.length(); index++) {
            JSONObject entry = list.getJSONObject(index);
            HpkePublicKey publicKey = HpkePublicKey.create(HPKE,
                    Bytes.copyFrom(b64d(entry.getString("hpkePublicKey"))), null);
            HpkePrivateKey privateKey = HpkePrivateKey.create(publicKey,
                    SecretBytes.copyFrom(b64d(entry.getString("hpkePrivateKey")), InsecureSecretKeyAccess.get()));
            PrivateKey signing = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(b64d(entry.getString("signingPrivateKey"))));
            keys.put(entry.getInt("keyId"), new ServerKey(privateKey, signing));
        }
    }

    private static HpkeParameters hpkeParameters() {
        try {
            return HpkeParameters.builder()
                    .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                    .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                    .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                    .setVariant(HpkeParameters.Variant.NO_PREFIX)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] routeBytes(String wirePath) {
        return ("POST " + wirePath + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] uuidBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int index = 0; index < 8; index++) {
            bytes[index] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * index));
            bytes[8 + index] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * index));
        }
        return bytes;
    }

    static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static byte[] read(DataInputStream in, int length) throws IOException {
        if (length < 0 || length > in.available()) {
            throw new IllegalArgumentException("transport_truncated");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] b64d(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    // Returns null when the body is longer than the limit.
    private static byte[] readBody(InputStream in, int limit) throws IOException {
        byte[] body = in.readNBytes(limit + 1);
        return body.length > limit ? null : body;
    }

    /**
     * "confirm <code> [label]" confirms a pairing code on the running stand-in whose port is in
     * the port file; with no arguments, starts a stand-in and keeps it running.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            StandInServer standIn = StandInHost.start();
            System.out.println("stand-in server on port " + standIn.port());
            return;
        }
        if (!args[0].equals("confirm") || args.length < 2 || args.length > 3) {
            System.err.println("usage: StandInServer [confirm <code> [label]]");
            System.exit(2);
        }
        int port = Integer.parseInt(Files.readString(Path.of(StandInHost.portFile())).trim());
        StandInTls.trustStandIn();
        JSONObject request = new JSONObject().put("code", args[1]);
        if (args.length == 3) {
            request.put("label", args[2]);
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https", StandInTls.HOST, port, CONFIRM_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            System.out.println(status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        System.exit(status == 200 ? 0 : 1);
    }

    static final class ServerKey {
        final HpkePrivateKey hpke;
        final PrivateKey signing;

        ServerKey(HpkePrivateKey hpke, PrivateKey signing) {
            this.hpke = hpke;
            this.signing = signing;
        }
    }

    /** One installation (its one key epoch, signing key and last counter) and its sensor. */
    static final class Device {
        final UUID installation;
        final int epoch;
        final byte[] spki;
        long counter;
        String sensorId;
        String controlToken;
        boolean bound;
        int bindingEpoch;
        String label;
        /** The owner's paid subscription: the stand-in never sells one, so it stays inactive. */
        String subscription = "inactive";
        int connectionRevision;
        String ingestToken;
        String streamId;
        String pairingRequestId;
        String pairingCode;
        long pairingExpiresMs;

        Device(UUID installation, int epoch, byte[] spki) {
            this.installation = installation;
            this.epoch = epoch;
            this.spki = spki;
        }
    }

    /** The parsed request envelope: its header fields, the sealed packet and the signature. */
    static final class Request {
        int keyId;
        int op;
        UUID installation;
        int epoch;
        long counter;
        UUID requestId;
        byte[] spki;
        byte[] challenge;
        byte[] header;
        byte[] ciphertext;
        byte[] signature;
        /** routeBytes ‖ header ‖ SHA-256(ciphertext), what the device signed. */
        byte[] signed;
        byte[] digest;

        static Request parse(String wirePath, byte[] envelope) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
            Request request = new Request();
            if (!Arrays.equals(read(in, 4), REQUEST_MAGIC)) {
                throw new IllegalArgumentException("transport_magic");
            }
            request.keyId = in.readInt();
            request.op = in.readUnsignedByte();
            request.installation = readUuid(in);
            request.epoch = in.readInt();
            request.counter = in.readLong();
            request.requestId = readUuid(in);
            boolean route = wirePath.equals(EVENTS_PATH) ? request.op == 3
                    : request.op == 1 || request.op == 2;
            if (!route || request.keyId <= 0 || request.epoch <= 0 || request.counter < 1
                    || request.counter > 9_007_199_254_740_991L) {
                throw new IllegalArgumentException("transport_identity");
            }
            int spkiLength = in.readUnsignedShort();
            if (spkiLength > 160) {
                throw new IllegalArgumentException("transport_spki");
            }
            request.spki = read(in, spkiLength);
            request.challenge = read(in, in.readUnsignedByte());
            if (request.op == 1 ? request.spki.length == 0 || request.challenge.length != 32
                    : request.spki.length != 0 || request.challenge.length != 0) {
                throw new IllegalArgumentException("transport_registration");
            }
            int ciphertextLength = in.readInt();
            if (ciphertextLength < 48 || ciphertextLength > 20000) {
                throw new IllegalArgumentException("transport_capacity");
            }
            request.header = Arrays.copyOf(envelope, envelope.length - in.available());
            request.ciphertext = read(in, ciphertextLength);
            int signatureLength = in.readUnsignedShort();
            if (signatureLength < 8 || signatureLength > 80) {
                throw new IllegalArgumentException("transport_signature");
            }
            request.signature = read(in, signatureLength);
            if (in.available() != 0) {
                throw new IllegalArgumentException("transport_trailing");
            }
            request.signed = concat(routeBytes(wirePath), request.header, sha256(request.ciphertext));
            request.digest = sha256(request.signed);
            return request;
        }
    }

    /** The opened packet (TransportPacketWriter). */
    static final class Packet {
        boolean compact;
        byte[] body;
        String credential;
        byte[] recipient;

        static Packet parse(byte[] plaintext) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plaintext));
            Packet packet = new Packet();
            int compact = in.readUnsignedByte();
            int bodyLength = in.readInt();
            if (compact > 1 || bodyLength < 1 || bodyLength > 16384) {
                throw new IllegalArgumentException("transport_packet");
            }
            packet.compact = compact == 1;
            packet.body = read(in, bodyLength);
            int credentialLength = in.readUnsignedShort();
            if (credentialLength > 256) {
                throw new IllegalArgumentException("transport_credential");
            }
            packet.credential = new String(read(in, credentialLength), StandardCharsets.UTF_8);
            packet.recipient = read(in, 32);
            int longCadence = in.readUnsignedByte();
            int cadence = in.readUnsignedShort();
            if (longCadence > 1 || cadence != (longCadence == 1 ? 900 : 300) || in.available() != 0) {
                throw new IllegalArgumentException("transport_packet");
            }
            return packet;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    static final class Answer {
        final int status;
        final JSONObject json;

        private Answer(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        static Answer ok(JSONObject json) {
            return new Answer(200, json);
        }

        static Answer error(int status, String code) {
            try {
                return new Answer(status, new JSONObject().put("code", code));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply plain(int status, String code) {
            try {
                return json(status, new JSONObject().put("code", code));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
