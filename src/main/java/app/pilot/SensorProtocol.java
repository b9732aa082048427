/*
 * Validates and shapes the JSON records a sensor binding moves through: stored bindings, transport
 * migration responses, identity snapshots and server replies that ask for a sensor challenge.
 * UUID_PATTERN gates every sensorId and streamId check. Every method reads org.json objects
 * directly, so a missing key throws JSONException where a get call is used and yields an empty
 * string or 0 where an opt call is used. verifyTransportMigration checks a migration response
 * against the stored migration's pending request. buildMigrationIdentity turns a migration object into an
 * identity record whose fingerprints come from sha256Hex, and snapshotOf and matchesSnapshot read
 * the same three binding fields.
 */
package app.pilot;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;
import java.util.regex.Pattern;

import app.text.Regex;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SensorProtocol {
    /**
     * The pattern accepts only lowercase hex in 8-4-4-4-12 groups and is anchored at both ends.
     */
    public static final Regex UUID_PATTERN = new Regex("^[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}$");

    /**
     * Both flags must be true and the record must lack a transportV4 key, or the result is false
     * before any field is read. optString and optInt give an empty string and 0 for absent keys,
     * so a missing field fails its check and returns false instead of throwing.
     */
    public static boolean isUsableStoredBinding(JSONObject binding, boolean consentGranted, boolean bound) {
        if (!consentGranted || !bound || binding.has("transportV4")) {
            return false;
        }
        String sensorId = binding.optString("sensorId");
        if (!UUID_PATTERN.matches(sensorId)) {
            return false;
        }
        String streamId = binding.optString("streamId");
        if (!UUID_PATTERN.matches(streamId) || binding.optInt("bindingEpoch") <= 0) {
            return false;
        }
        // Each token is a fixed prefix followed by exactly 43 characters from the URL-safe base64
        // alphabet. The three prefixes differ, so a token stored under the wrong key is rejected.
        Pattern registrationPattern = Pattern.compile("^sr_[A-Za-z0-9_-]{43}$");
        String registrationToken = binding.optString("registrationToken");
        if (!registrationPattern.matcher(registrationToken).matches()) {
            return false;
        }
        Pattern controlPattern = Pattern.compile("^sd_[A-Za-z0-9_-]{43}$");
        String controlToken = binding.optString("controlToken");
        if (!controlPattern.matcher(controlToken).matches()) {
            return false;
        }
        Pattern ingestPattern = Pattern.compile("^st_[A-Za-z0-9_-]{43}$");
        String ingestToken = binding.optString("ingestToken");
        return ingestPattern.matcher(ingestToken).matches();
    }

    /**
     * Each digest byte is masked to 0–255 and printed as two lowercase hex digits, so the result
     * is always 64 characters; for example, a byte of -1 becomes ff.
     */
    public static String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * The result must be verified and must come from the register path, or
     * transport_migration_unconfirmed is thrown. The pending envelope is decoded and parsed with
     * its wirePath. The parsed identity, counter, digest, both public keys and the packet's
     * registration token must then all agree with the migration, the state and the result; any
     * mismatch throws transport_migration_identity.
     */
    public static Pair<JSONObject, TransportRequest> verifyTransportMigration(JSONObject state, TransportResult result) throws IOException,
            IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        if (result.transportRequestId == null || !Intrinsics.areEqual(result.originalPath, "/api/v1/sensor-devices/register")) {
            throw new IllegalArgumentException("transport_migration_unconfirmed");
        }
        JSONObject migration = state.getJSONObject("transportMigration");
        JSONObject pending = migration.getJSONObject("pending");
        String wirePath = pending.getString("wirePath");
        String envelope = pending.getString("envelope");
        TransportRequest request = TransportCodec.parseEnvelope(wirePath, TransportCodec.decodeBase64Url(envelope));
        TransportRequestIdentity identity = request.identity;
        // the pending request has to belong to the migration the server confirmed
        if (identity.op == 1 && identity.epoch == 1
                && Intrinsics.areEqual(identity.requestId.toString(), result.transportRequestId)
                && Intrinsics.areEqual(identity.installation.toString(), migration.getString("installationId"))) {
            long counter = migration.getLong("counter");
            // The digest is re-encoded from the parsed request and compared as a string, so
            // pending.digest must match exactly what TransportCodec.encodeBase64Url produces.
            if (identity.counter == counter && migration.getInt("epoch") == 1
                    && TransportCodec.encodeBase64Url(request.digest).equals(pending.getString("digest"))
                    && Intrinsics.areEqual(pending.getString("signingPublicKey"), migration.getString("signingPublicKey"))
                    && Intrinsics.areEqual(pending.getString("responsePublicKey"),
                    migration.getJSONObject("recipient").getString("public"))
                    && Intrinsics.areEqual(pending.getJSONObject("packet").getString("registrationToken"),
                    state.getString("registrationToken"))) {
                return new Pair<>(migration, request);
            }
        }
        throw new IllegalArgumentException("transport_migration_identity");
    }

    /**
     * The signing key is decoded and passed to TransportCodec.parseSigningKey. The response key
     * must decode to 32 bytes and epoch must be 1. Both keys are written back through
     * TransportCodec.encodeBase64Url from their decoded bytes, and each fingerprint is sha256Hex of
     * the raw bytes, not of the encoded text.
     */
    public static JSONObject buildMigrationIdentity(JSONObject migration) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, JSONException {
        String signingKey = migration.getString("signingPublicKey");
        byte[] signingKeyBytes = TransportCodec.decodeBase64Url(signingKey);
        TransportCodec.parseSigningKey(signingKeyBytes);
        String responseKey = migration.getJSONObject("recipient").getString("public");
        byte[] responseKeyBytes = TransportCodec.decodeBase64Url(responseKey);
        if (responseKeyBytes.length != 32 || migration.getInt("epoch") != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // throws if the installation id is not a UUID
        UUID.fromString(migration.getString("installationId"));
        JSONObject snapshot = migration.getJSONObject("snapshot");
        String sensorId = snapshot.getString("sensorId");
        // The snapshot must hold UUID-pattern sensor and stream ids and a positive bindingEpoch,
        // the same rule matchesSnapshot applies to its candidate.
        if (UUID_PATTERN.matches(sensorId)) {
            String streamId = snapshot.getString("streamId");
            if (UUID_PATTERN.matches(streamId) && snapshot.getInt("bindingEpoch") > 0) {
                return new JSONObject().put("schemaVersion", 1)
                        .put("installationId", migration.getString("installationId")).put("keyEpoch", 1)
                        .put("sensorId", snapshot.getString("sensorId"))
                        .put("bindingEpoch", snapshot.getInt("bindingEpoch"))
                        .put("streamId", snapshot.getString("streamId"))
                        .put("signingPublicKey", TransportCodec.encodeBase64Url(signingKeyBytes))
                        .put("responsePublicKey", TransportCodec.encodeBase64Url(responseKeyBytes))
                        .put("signingFingerprint", sha256Hex(signingKeyBytes))
                        .put("responseFingerprint", sha256Hex(responseKeyBytes));
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * A malformed candidate snapshot throws. The data object is read with opt calls, so absent
     * fields give an empty string or 0 and the result is false. For example, data with
     * bindingEpoch 2 against a snapshot with 3 returns false.
     */
    public static boolean matchesSnapshot(JSONObject data, JSONObject candidate) throws JSONException {
        JSONObject snapshot = candidate.getJSONObject("snapshot");
        String sensorId = snapshot.getString("sensorId");
        if (UUID_PATTERN.matches(sensorId)) {
            String streamId = snapshot.getString("streamId");
            if (UUID_PATTERN.matches(streamId) && snapshot.getInt("bindingEpoch") > 0) {
                return Intrinsics.areEqual(data.optString("sensorId"), snapshot.getString("sensorId"))
                        && data.optInt("bindingEpoch") == snapshot.getInt("bindingEpoch")
                        && Intrinsics.areEqual(data.optString("streamId"), snapshot.getString("streamId"));
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Copies exactly the three fields matchesSnapshot compares, using get calls so that a missing
     * field throws JSONException instead of storing a blank value.
     */
    public static JSONObject snapshotOf(JSONObject data) throws JSONException {
        return new JSONObject().put("sensorId", data.getString("sensorId"))
                .put("bindingEpoch", data.getInt("bindingEpoch")).put("streamId", data.getString("streamId"));
    }

    /**
     * Unverified results always give false. Each status accepts only its own code, so a 401
     * carrying sensor_legacy_owner_approval_required returns false, as does every other status.
     */
    public static boolean requiresSensorChallenge(TransportResult result) {
        if (result.transportRequestId == null) {
            return false;
        }
        JSONObject body = result.json;
        int status = result.logicalStatus;
        if (status == 401) {
            return Intrinsics.areEqual(body.optString("code"), "sensor_challenge_required");
        }
        if (status == 409) {
            return Intrinsics.areEqual(body.optString("code"), "sensor_legacy_owner_approval_required");
        }
        return false;
    }
}
