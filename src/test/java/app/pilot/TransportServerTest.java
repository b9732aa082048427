/*
 * Runs ProbeController's status cycle against a freshly started local server and checks what it
 * leaves in device state and preferences. The cases cover first enrolment and registration, and
 * replies that do not match the pending request. Others cover deferral when the mobile budget is
 * spent, resending a request left pending by a failed connection, and recovery when the server has
 * lost the installation. The last ones move a binding that predates the transport and check a
 * once-a-day attestation of bound status on Wi-Fi.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.standin.StandInHost;
import app.standin.StandInServer;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TransportServerTest {
    private StandInServer server;
    private OutboxDatabase store;
    /**
     * Obtained after consentedStore has reset the shared storage and repository instances, so each
     * test starts with a new repository.
     */
    private ProbeController probe;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInHost.start();
        store = TestHost.consentedStore();
        prefs = store.prefs;
        probe = ServiceLocator.getRepository(RuntimeEnvironment.getApplication());
    }

    /** Runs one status cycle of the repository on its worker and waits for it. */
    private void statusCycle() throws Exception {
        probe.probe(true);
        TestHost.settle(probe);
    }

    /**
     * Runs work on a new single-thread executor and blocks for its result; a thrown exception
     * arrives wrapped in ExecutionException.
     */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Returns the message of the exception that work threw, and fails the test if work returned
     * normally.
     */
    private static String failure(Callable<?> work) throws Exception {
        try {
            offMainThread(work);
        } catch (java.util.concurrent.ExecutionException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError("no failure");
    }

    private void onNetwork(int transport, int... capabilities) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports a connected active network of Wi-Fi type for TRANSPORT_WIFI and of mobile type
        // for anything else.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
            0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        // Attaches the transport and the listed capabilities to the active network.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    @Test
    public void newInstallationEnrollsRegistersAndGetsItsStatus() throws Exception {
        statusCycle();
        JSONObject state = store.deviceState.getState();
        // One cycle enrolls, pins the transport, registers and fetches status. It leaves a UUID
        // sensorId, an sd_ control token, status known but not bound, and an empty lastError.
        assertTrue(state.getJSONObject("transportV4").getBoolean("pinned"));
        assertTrue(SensorProtocol.UUID_PATTERN.matches(state.getString("sensorId")));
        assertTrue(state.getString("controlToken").startsWith("sd_"));
        assertTrue(prefs.getBoolean("statusKnown", false));
        assertFalse(prefs.getBoolean("bound", true));
        assertEquals("", prefs.getString("lastError", null));
    }

    @Test
    public void replyForAnotherDigestOrIdentityIsRefused() throws Exception {
        statusCycle();
        String token = store.deviceState.getState().getString("controlToken");
        // Builds a status request on a background thread, leaving it pending in the transport
        // manager.
        PendingTransport sent = offMainThread(() -> TransportManager.prepareRequest(probe.transport.transportManager,
            "/api/v1/sensor-devices/control", new JSONObject().put("action", "status"), token, false, new byte[0], 224));
        TransportRequest request = sent.request;
        TransportRequestIdentity id = request.identity;
        // The same request with a fresh random UUID as the identity's last field, so the reply's
        // identity cannot match.
        PendingTransport otherRequest = new PendingTransport(sent.originalPath, sent.packet, new TransportRequest(
            new TransportRequestIdentity(id.serverKeyId, id.op, id.installation, id.epoch, id.counter, UUID.randomUUID()),
            request.path, request.envelope, request.digest), false, false, false);
        assertEquals("transport_reply_identity", failure(() -> probe.transport.send(otherRequest, null)));
        // A reply signed for another request's digest does not verify.
        byte[] otherDigest = new byte[32];
        // Gives the stored pending entry the same new digest as the request built below.
        store.deviceState.submit(data -> {
            try {
                data.getJSONObject("transportV4").getJSONObject("pending").put("digest", TransportCodec.encodeBase64Url(otherDigest));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        PendingTransport otherDigestRequest = new PendingTransport(sent.originalPath, sent.packet,
            new TransportRequest(request.identity, request.path, request.envelope, otherDigest), false, false, false);
        assertEquals("transport_reply_signature", failure(() -> probe.transport.send(otherDigestRequest, null)));
    }

    @Test
    public void mobileSendIsDeferredWhenTheBudgetIsSpent() throws Exception {
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // A budget that cannot be read back counts as spent.
        prefs.edit().putString("mobileTrafficBudget", "{}").commit();
        statusCycle();
        // The cycle only asks for a Wi-Fi drain. Registration is deferred, so there is no control
        // token, and the deferral leaves lastError empty.
        assertTrue(prefs.getBoolean("wifiDrainRequested", false));
        assertFalse(store.deviceState.getState().has("controlToken"));
        assertEquals("", prefs.getString("lastError", ""));
    }

    @Test
    public void requestLeftPendingByAFailureIsSentAgainAndAnswered() throws Exception {
        statusCycle();
        String port = System.getProperty(StandInHost.PORT_PROPERTY);
        // Port 1 makes the second cycle fail to connect; the finally block restores the real port
        // for later cycles.
        System.setProperty(StandInHost.PORT_PROPERTY, "1");
        try {
            statusCycle();
        } finally {
            System.setProperty(StandInHost.PORT_PROPERTY, port);
        }
        assertEquals("connection", prefs.getString("lastError", null));
        // The failed request stays pending, and the next cycle sends it again and clears it.
        assertNotNull(probe.transport.transportManager.getPending(false, false));
        statusCycle();
        assertNull(probe.transport.transportManager.getPending(false, false));
        assertEquals("", prefs.getString("lastError", null));
    }

    @Test
    public void installationTheServerLostIsRecovered() throws Exception {
        statusCycle();
        JSONObject before = store.deviceState.getState();
        // A restarted server no longer knows the installation enrolled in the first cycle.
        StandInHost.stop();
        server = StandInHost.start();
        statusCycle();
        JSONObject after = store.deviceState.getState();
        JSONObject transport = after.getJSONObject("transportV4");
        assertTrue(transport.getBoolean("pinned"));
        assertNotEquals(before.getJSONObject("transportV4").getString("installationId"), transport.getString("installationId"));
        // The new registration keeps the old sensorId as previousUnboundSensorId and gets a new
        // sensorId.
        assertEquals(before.getString("sensorId"), after.getString("previousUnboundSensorId"));
        assertNotEquals(before.getString("sensorId"), after.getString("sensorId"));
        // A further cycle on the recovered installation ends without error.
        statusCycle();
        assertEquals("", prefs.getString("lastError", null));
    }

    @Test
    public void bindingMadeBeforeTheTransportMovesToAnInstallationOfItsOwn() throws Exception {
        probe.requestRotation(false, false, false);
        statusCycle();
        // Confirms the pairing code held in cachedKey, and the next cycle picks up the binding.
        server.confirm(store.cachedKey, "Home");
        statusCycle();
        JSONObject before = store.deviceState.getState();
        // The state an app without this transport left: the binding and its tokens alone.
        store.deviceState.submit(data -> {
            data.remove("transportV4");
            return kotlin.Unit.INSTANCE;
        });
        statusCycle();
        JSONObject after = store.deviceState.getState();
        JSONObject transport = after.getJSONObject("transportV4");
        assertTrue(transport.getBoolean("pinned"));
        assertFalse(after.has("transportMigration"));
        // Migration gives a new installationId but keeps the bound sensorId, and
        // transportMigration is gone once it is done.
        assertNotEquals(before.getJSONObject("transportV4").getString("installationId"), transport.getString("installationId"));
        assertEquals(before.getString("sensorId"), after.getString("sensorId"));
        statusCycle();
        // The next status cycle clears migrationStatusRequired and reports the sensor bound.
        assertFalse(store.deviceState.getState().getJSONObject("transportV4").has("migrationStatusRequired"));
        assertTrue(prefs.getBoolean("bound", false));
        assertEquals("", prefs.getString("lastError", null));
    }

    @Test
    public void boundStatusOnWifiIsAttestedOnceADay() throws Exception {
        // A validated, unmetered Wi-Fi network, under which bound status is attested.
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        probe.requestRotation(false, false, false);
        statusCycle();
        TestHost.confirmPaid(server, store.cachedKey, "Home");
        prefs.edit().putBoolean("enabled", true).commit();
        // The first bound status may be applied after its attestation has checked the binding;
        // a later one is attested.
        for (int i = 0; i < 100 && server.integrityReplays().isEmpty(); i++) {
            // Every tenth pass of the poll, which runs up to 100 × 100 ms, runs a status cycle,
            // until the server records an integrity replay.
            if (i % 10 == 0) statusCycle();
            Thread.sleep(100);
        }
        assertTrue(prefs.getBoolean("bound", false));
        assertEquals(1, server.integrityReplays().size());
        statusCycle();
        Thread.sleep(1000);
        // Another cycle and a second's wait add no attestation, so exactly one is made within the
        // day.
        assertEquals(1, server.integrityReplays().size());
    }
}
