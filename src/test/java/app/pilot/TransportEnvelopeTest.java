/*
 * Checks the sealed and signed request envelope built by TransportManager, opening it with the
 * server's private key from a test resource as a receiver would. Requests are built one at a time:
 * each stays pending in the stored transport state until finishPending clears it, and the identity
 * counter advances with every finished request. Further cases cover the installation signing key,
 * the recipient keyset and the validation of the bundled transport public keys.
 */
package app.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.standin.StandInKeyStore;

import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.hybrid.HpkePrivateKey;
import com.google.crypto.tink.hybrid.HpkePublicKey;
import com.google.crypto.tink.hybrid.internal.HpkeDecrypt;
import com.google.crypto.tink.hybrid.internal.HpkeEncrypt;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.UUID;

import kotlin.collections.ArraysKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportEnvelopeTest {
    private OutboxDatabase store;
    /**
     * One manager per test over the same store, so pending state and counters carry across its
     * requests.
     */
    private TransportManager manager;

    @Before
    public void setUp() {
        StandInKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE).edit().putInt("acceptedVersion", 1).commit();
        store = new OutboxDatabase(app);
        manager = new TransportManager(store);
    }

    @Test
    public void installationKeyIsCreatedOnDemandAndRefusedWhenItMustExist() throws Exception {
        InstallationKey key = new InstallationKey(1, UUID.randomUUID());
        // Before creation, getPublicKey fails with installation_key_unavailable instead of making
        // a key.
        assertEquals("installation_key_unavailable", assertThrows(IllegalStateException.class, key::getPublicKey).getMessage());
        byte[] created = key.getOrCreatePublicKey();
        assertArrayEquals(created, key.getPublicKey());
        // The created key parses back as a signing key with the same encoded length.
        assertEquals(created.length, TransportCodec.parseSigningKey(created).getEncoded().length);
    }

    @Test
    public void recipientKeysetIsReadBackToDecrypt() throws Exception {
        JSONObject keyset = KeysetSerializer.serializeKeyset();
        byte[] info = "info".getBytes(StandardCharsets.UTF_8);
        // Encrypts to the serialized public key with HPKE, using the same info bytes the decrypter
        // is given.
        byte[] sealed = HpkeEncrypt.create(HpkePublicKey.create(KeysetSerializer.parameters,
            Bytes.copyFrom(TransportCodec.decodeBase64Url(keyset.getString("public"))), null))
            .encrypt("hello".getBytes(StandardCharsets.UTF_8), info);
        TransportRecipientDecrypter decrypter = new TransportRecipientDecrypter(keyset, 5);
        assertEquals("hello", new String((byte[]) decrypter.invoke(sealed, info), StandardCharsets.UTF_8));
        // Different info bytes must make decryption fail.
        assertThrows(Exception.class, () -> decrypter.invoke(sealed, new byte[1]));
    }

    @Test
    public void eachRouteIsSealedSignedAndKeptPendingUntilFinished() throws Exception {
        // Enrolment leaves in device state the registrationToken read on the next line.
        new EncryptedTransport(store).enroll(true);
        JSONObject registration = new JSONObject().put("registrationToken", store.deviceState.getState().getString("registrationToken"));
        byte[] challenge = new byte[32];
        assertOpens(TransportManager.prepareRequest(manager, "/api/v1/sensor-devices/register", registration, null, false, challenge, 224), registration);
        // While the registration is pending, a second identical request is refused with
        // transport_pending_completion_required.
        assertEquals("transport_pending_completion_required", assertThrows(IllegalStateException.class,
            () -> TransportManager.prepareRequest(manager, "/api/v1/sensor-devices/register", registration, null, false, challenge, 224)).getMessage());

        // Clears the pending entry and pins the transport so the next route can be prepared.
        finishPending(true);
        JSONObject status = new JSONObject().put("action", "status");
        assertOpens(TransportManager.prepareRequest(manager, "/api/v1/sensor-devices/control", status, "sd_token", true, new byte[0], 224), status);
        finishPending(true);
        assertOpens(TransportManager.prepareRequest(manager, "/internal/sensor-transport/rotate", status, "sd_token", false, new byte[0], 224), status);
        finishPending(true);

        SampleEventBuilder builder = new SampleEventBuilder(UUID.randomUUID().toString());
        JSONObject binding = new JSONObject().put("sensorId", UUID.randomUUID().toString()).put("bindingEpoch", 1)
            .put("streamId", UUID.randomUUID().toString());
        // A one-event batch with sequence 1 under a random binding.
        JSONObject batch = EventBatches.buildEventBatch(binding, new java.util.ArrayList<>(Arrays.asList(
            builder.buildSample("on", 1_000, 1_700_000_000_000L, false).put("sequence", 1L))));
        PendingTransport events = TransportManager.prepareRequest(manager, "/api/v1/sensor-events", batch, "st_token", false, new byte[0], 224);
        // Built for the v1 events path, the request goes out on the v4 one with op 3.
        assertEquals("/api/v4/sensor-events", events.request.path);
        assertEquals(3, events.request.identity.op);
        // The counter follows the stored one: three requests finished before this one.
        assertEquals(4L, events.request.identity.counter);
    }

    /**
     * Edits stored device state through submit, removing the pending request and setting pinned.
     * JSONException is rethrown unchecked because the lambda cannot throw checked exceptions, and
     * Unit is returned for the Kotlin function type.
     */
    private void finishPending(boolean pin) {
        store.deviceState.submit(data -> {
            try {
                JSONObject transport = data.getJSONObject("transportV4");
                transport.remove("pending");
                transport.put("pinned", pin);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /** Opens the envelope as the server does, and checks the pending entry rebuilds it. */
    private void assertOpens(PendingTransport request, JSONObject payload) throws Exception {
        byte[] envelope = request.request.envelope;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
        // Skips the 53 fixed bytes before the two-byte SPKI length. The header then carries the
        // SPKI, a one-byte challenge length, the challenge and a four-byte sealed length.
        in.skipBytes(53);
        int spki = in.readUnsignedShort();
        in.skipBytes(spki);
        int challenge = in.readUnsignedByte();
        in.skipBytes(challenge);
        int sealedLength = in.readInt();
        // 55 is the 53 fixed bytes plus the SPKI length field; with a 32-byte challenge the header
        // is spki + 92 bytes.
        int headerLength = 55 + spki + 1 + challenge + 4;
        byte[] header = Arrays.copyOf(envelope, headerLength);
        byte[] sealed = Arrays.copyOfRange(envelope, headerLength, headerLength + sealedLength);
        byte[] route = TransportCodec.routeBytes(request.request.path);

        JSONObject serverKey = serverKeys().getJSONArray("keys").getJSONObject(0);
        HpkePublicKey publicKey = HpkePublicKey.create(KeysetSerializer.parameters,
            Bytes.copyFrom(TransportCodec.decodeBase64Url(serverKey.getString("hpkePublicKey"))), null);
        HybridDecrypt open = HpkeDecrypt.create(HpkePrivateKey.create(publicKey,
            SecretBytes.copyFrom(TransportCodec.decodeBase64Url(serverKey.getString("hpkePrivateKey")), InsecureSecretKeyAccess.get())));
        // Route and header are bound as associated data, so changing either one breaks decryption.
        byte[] packet = open.decrypt(sealed, ArraysKt.plus(route, header));
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(packet));
        // The packet starts with one byte not checked here, then a four-byte length and the JSON
        // payload.
        body.readUnsignedByte();
        byte[] json = new byte[body.readInt()];
        body.readFully(json);
        assertEquals(payload.toString(), new String(json, StandardCharsets.UTF_8));

        int signatureOffset = headerLength + sealedLength;
        // The signature follows the sealed bytes behind a two-byte big-endian length.
        int signatureLength = ((envelope[signatureOffset] & 0xff) << 8) | (envelope[signatureOffset + 1] & 0xff);
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(TransportCodec.parseSigningKey(TransportCodec.decodeBase64Url(
            store.deviceState.getState().getJSONObject("transportV4").getString("signingPublicKey"))));
        // The signed data is route, then header, then the SHA-256 of the sealed bytes, verified
        // with the stored signingPublicKey.
        verify.update(ArraysKt.plus(ArraysKt.plus(route, header), TransportCodec.sha256(sealed)));
        assertTrue(verify.verify(Arrays.copyOfRange(envelope, signatureOffset + 2, signatureOffset + 2 + signatureLength)));

        // The stored pending entry must reproduce the same envelope and digest, not yet marked
        // retried.
        PendingTransport pending = manager.getPending(false, false);
        assertArrayEquals(envelope, pending.request.envelope);
        assertArrayEquals(request.request.digest, pending.request.digest);
        assertFalse(pending.retried);
    }

    private static JSONObject serverKeys() throws Exception {
        // Server key pair file loaded from the test classpath.
        return new JSONObject(new String(TransportEnvelopeTest.class.getResourceAsStream("/stand-in-server-keys.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void bundleWithAMalformedKeyIsRefused() throws Exception {
        JSONObject bundle = new JSONObject(new String(RuntimeEnvironment.getApplication().getAssets()
            .open("sensor-transport-public-v4.json").readAllBytes(), StandardCharsets.UTF_8));
        // The shipped bundle parses with two keys.
        assertEquals(2, TransportUtils.parseTransportBundle(bundle).keys.size());
        JSONArray keys = bundle.getJSONArray("keys");
        // A signing SPKI replaced by an HPKE key must be refused.
        keys.getJSONObject(1).put("responseSigningSpki", keys.getJSONObject(1).getString("hpkePublicKey"));
        assertThrows(IllegalArgumentException.class, () -> TransportUtils.parseTransportBundle(bundle));
        // A second key that reuses the first key's signing SPKI must be refused too.
        keys.getJSONObject(1).put("responseSigningSpki", keys.getJSONObject(0).getString("responseSigningSpki"));
        assertThrows(IllegalArgumentException.class, () -> TransportUtils.parseTransportBundle(bundle));
    }
}
