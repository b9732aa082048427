package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EventBatchesTest {
    private static final String SENSOR = "11111111-2222-4333-8444-555555555555";

    private static JSONObject binding() throws Exception {
        return new JSONObject().put("sensorId", SENSOR).put("bindingEpoch", 3)
            .put("streamId", "66666666-7777-4888-8999-aaaaaaaaaaaa");
    }

    private static JSONObject event(String id, long sequence) throws Exception {
        return new JSONObject().put("eventId", id).put("sequence", sequence);
    }

    @Test
    public void acknowledgementMustMatchTheSentBatch() throws Exception {
        ArrayList<JSONObject> events = new ArrayList<>(Arrays.asList(event("e1", 1), event("e2", 2)));
        JSONObject sent = EventBatches.buildCappedBatch(binding(), events);
        JSONObject reply = new JSONObject().put("schemaVersion", 3).put("sensorId", SENSOR).put("bindingEpoch", 3)
            .put("acknowledged", new JSONArray().put(event("e2", 2)));
        assertEquals(1, EventBatches.parseAcknowledgedEvents(sent, reply).size());

        reply.put("acknowledged", new JSONArray().put(event("e2", 7)));
        assertEquals("ack_unknown", assertThrows(IllegalArgumentException.class,
            () -> EventBatches.parseAcknowledgedEvents(sent, reply)).getMessage());
        reply.put("bindingEpoch", 4);
        assertEquals("ack_identity", assertThrows(IllegalArgumentException.class,
            () -> EventBatches.parseAcknowledgedEvents(sent, reply)).getMessage());
        reply.put("bindingEpoch", 3).put("acknowledged", new JSONArray());
        assertEquals("ack_empty", assertThrows(IllegalArgumentException.class,
            () -> EventBatches.parseAcknowledgedEvents(sent, reply)).getMessage());
    }

    @Test
    public void batchStopsAtFiftyEventsAndRetryDelayIsBounded() throws Exception {
        ArrayList<JSONObject> events = new ArrayList<>();
        for (int i = 1; i <= 60; i++) events.add(event("e" + i, i));
        assertEquals(50, EventBatches.buildCappedBatch(binding(), events).getJSONArray("events").length());
        assertThrows(IllegalArgumentException.class, () -> EventBatches.buildCappedBatch(binding(), new ArrayList<>()));

        assertEquals(5_000L, EventBatches.computeRetryDelay(0, 0));
        assertEquals(300_000L, EventBatches.computeRetryDelay(20, 0));
        assertEquals(3_600_000L, EventBatches.computeRetryDelay(1, 99_999));
    }

    @Test
    public void compactEventIsWrittenInItsByteLayout() throws Exception {
        SampleEventBuilder builder = new SampleEventBuilder(UUID.randomUUID().toString());
        long wall = 1_700_000_000_000L;
        builder.buildSample("off", 1_000, wall, false);
        JSONObject sample = builder.buildSample("on", 11_000, wall + 10_000, false).put("sequence", 9L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompactEventEncoder.INSTANCE.writeEvent(new DataOutputStream(bytes), sample);
        ByteBuffer out = ByteBuffer.wrap(bytes.toByteArray());
        assertEquals(107, out.remaining());
        UUID eventId = UUID.fromString(sample.getString("eventId"));
        assertEquals(eventId.getMostSignificantBits(), out.getLong(0));
        assertEquals(9L, out.getLong(16));
        assertEquals(2, out.get(24));              // on
        assertEquals(0x05, out.get(25));           // observedAt and coverage
        assertEquals(wall + 10_000, out.getLong(26));
        assertEquals(11_000L, out.getLong(50));    // elapsed after the boot id
        assertEquals(1, out.get(106));             // coverage power: off

        sample.put("clockQuality", "unsynchronized");
        assertThrows(IllegalArgumentException.class,
            () -> CompactEventEncoder.INSTANCE.writeEvent(new DataOutputStream(new ByteArrayOutputStream()), sample));
    }
}
