/*
 * Runs ProbeController against the server from StandInHost with a store that already has consent.
 * The tests cover getting a code and binding with it, uploading queued events, recording and
 * clearing server errors, and cancelling a failing code request. Each call that starts work is
 * followed by TestHost.settle, so results are read only after the background work ends, except for
 * cancel(), whose effect is checked at once.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.standin.StandInHost;
import app.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeControllerTest {
    private StandInServer server;
    private OutboxDatabase store;
    private ProbeController probe;

    @Before
    public void setUp() throws Exception {
        server = StandInHost.start();
        store = TestHost.consentedStore();
        probe = ServiceLocator.getRepository(RuntimeEnvironment.getApplication());
    }

    @Test
    public void codeForAFreshInstallBindsAndItsEventsAreUploaded() throws Exception {
        // On a fresh install the first rotation request yields a six-digit code valid beyond now,
        // and leaves no qrRotationRequest behind.
        probe.requestRotation(false, false, false);
        TestHost.settle(probe);
        assertFalse(probe.isSubmitting());
        assertTrue(store.cachedKey.matches("\\d{6}"));
        assertTrue(store.cachedWindowEnd > SystemClock.elapsedRealtime());
        assertFalse(store.prefs.contains("qrRotationRequest"));

        // Confirming the code as paid and asking again with the last argument true binds the
        // sensor with its address and an active subscription.
        TestHost.confirmPaid(server, store.cachedKey, "Kyiv, Khreshchatyk 1");
        probe.requestRotation(false, false, true);
        TestHost.settle(probe);
        assertTrue(store.prefs.getBoolean("bound", false));
        assertEquals("Kyiv, Khreshchatyk 1", store.prefs.getString("boundAddress", null));
        assertEquals("active", store.prefs.getString("subscriptionState", null));

        JSONObject state = store.deviceState.getState();
        SampleEventBuilder builder = new SampleEventBuilder(store.bootId);
        JSONObject on = builder.buildSample("on", SystemClock.elapsedRealtime(), null, true);
        JSONObject off = builder.buildSample("off", SystemClock.elapsedRealtime() + 1000, null, true);
        store.enqueue(state, on, true);
        store.enqueue(state, off, false);
        // The two events are queued under the binding state, then one probe must upload both: the
        // queue empties and the server holds both ids.
        probe.probe(false);
        TestHost.settle(probe);
        assertEquals(0, store.countPending(state));
        assertTrue(server.events().containsKey(on.getString("eventId")));
        assertTrue(server.events().containsKey(off.getString("eventId")));
        assertTrue(store.prefs.contains("lastUploadElapsed"));
    }

    @Test
    public void serverErrorLeavesARetryThatTheNextSuccessClears() throws Exception {
        // A first probe succeeds before failNext, so the injected 503 hits the second probe.
        probe.probe(true);
        TestHost.settle(probe);
        server.failNext(503, "busy");
        probe.probe(true);
        TestHost.settle(probe);
        // The 503 is stored as a server error with its status, and the next attempt is scheduled
        // in the future. The following success resets lastError to empty and nextAttemptMs to 0.
        assertEquals("server", store.prefs.getString("lastError", null));
        assertEquals(503, store.prefs.getInt("lastHttpStatus", 0));
        assertTrue(probe.nextAttemptMs() > System.currentTimeMillis());
        probe.probe(true);
        TestHost.settle(probe);
        assertEquals("", store.prefs.getString("lastError", null));
        assertEquals(0L, probe.nextAttemptMs());
    }

    @Test
    public void cancelDropsAFailingCodeRequestAndItsRetry() throws Exception {
        probe.probe(true);
        TestHost.settle(probe);
        // With failures injected, the code request is still submitting after settle, with a retry
        // pending and qrErrorAt stored.
        server.failNext(3, 503, "busy");
        probe.requestRotation(false, false, false);
        TestHost.settle(probe);
        assertTrue(probe.isSubmitting());
        assertNotNull(probe.retrySeconds());
        assertTrue(store.prefs.contains("qrErrorAt"));
        probe.cancel();
        server.failNext(0, 0, null);
        // After cancel() nothing is submitting and retrySeconds is null.
        assertFalse(probe.isSubmitting());
        assertNull(probe.retrySeconds());
    }
}
