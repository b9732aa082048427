/*
 * Exercises OutboxDatabase directly on Robolectric's application. It checks queueing and
 * acknowledging sample events for one binding, and applying bound and unbound status replies to
 * the store's preferences. Each test gets a new store and a binding with random sensor and stream
 * ids and binding epoch 2, which the acknowledge reply must echo.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutboxDatabaseTest {
    private OutboxDatabase store;
    private JSONObject binding;

    @Before
    public void setUp() throws Exception {
        store = new OutboxDatabase(RuntimeEnvironment.getApplication());
        binding = new JSONObject().put("sensorId", UUID.randomUUID().toString()).put("bindingEpoch", 2)
            .put("streamId", UUID.randomUUID().toString());
    }

    @Test
    public void queuedEventsGetSequencesAndLeaveOnceAcknowledged() throws Exception {
        SampleEventBuilder builder = new SampleEventBuilder(store.bootId);
        JSONObject first = builder.buildSample("on", 1_000, null, true);
        JSONObject second = builder.buildSample("off", 2_000, null, true);
        // Only the first event is queued with the urgent flag, so urgentEventId names it.
        store.enqueue(binding, first, true);
        store.enqueue(binding, second, false);
        assertEquals(2, store.countPending(binding));
        assertEquals(first.getString("eventId"), store.prefs.getString("urgentEventId", null));

        // The sent batch gives copies of both events sequences 1 and 2, but the reply acknowledges
        // only sequence 1. One event therefore stays pending, urgentEventId is removed and
        // lastError becomes the empty string.
        JSONObject sent = EventBatches.buildEventBatch(binding, new ArrayList<>(Arrays.asList(
            new JSONObject(first.toString()).put("sequence", 1L), new JSONObject(second.toString()).put("sequence", 2L))));
        JSONObject reply = new JSONObject().put("schemaVersion", 3).put("sensorId", binding.getString("sensorId"))
            .put("bindingEpoch", 2).put("acknowledged", new JSONArray()
                .put(new JSONObject().put("eventId", first.getString("eventId")).put("sequence", 1L)));
        store.acknowledge(sent, reply);
        assertEquals(1, store.countPending(binding));
        assertNull(store.prefs.getString("urgentEventId", null));
        assertEquals("", store.prefs.getString("lastError", null));
    }

    @Test
    public void boundStatusSetsBindingAndUnboundClearsIt() throws Exception {
        SharedPreferences prefs = store.prefs;
        // A bound status with epoch 3, an address, an active subscription and a connection
        // revision, applied with 0 as the second argument. The unbound status below passes 3
        // instead.
        store.applyStatus(new JSONObject().put("bound", true).put("bindingEpoch", 3)
            .put("boundAddress", new JSONObject().put("label", "Kyiv, Main st. 1"))
            .put("subscription", new JSONObject().put("status", "active")).put("connectionRevision", 4), 0);
        assertTrue(prefs.getBoolean("bound", false));
        assertEquals(3, prefs.getInt("confirmedBindingEpoch", 0));
        assertEquals("Kyiv, Main st. 1", prefs.getString("boundAddress", null));
        assertEquals("active", prefs.getString("subscriptionState", null));
        // A bound, active status also sets pendingMonitorStart.
        assertTrue(prefs.getBoolean("pendingMonitorStart", false));

        // enabled is set first so the unbound status can be seen clearing it, together with the
        // address and subscription state.
        prefs.edit().putBoolean("enabled", true).commit();
        store.applyStatus(new JSONObject().put("bound", false).put("bindingEpoch", 0), 3);
        assertFalse(prefs.getBoolean("bound", true));
        assertFalse(prefs.getBoolean("enabled", true));
        assertFalse(prefs.contains("boundAddress"));
        assertFalse(prefs.contains("subscriptionState"));
    }
}
