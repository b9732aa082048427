/*
 * Builds outgoing event batches for a binding and checks the server's acknowledgement of a sent
 * batch. buildCappedBatch grows a batch one event at a time through buildEventBatch.
 * parseAcknowledgedEvents compares a reply against the sent batch JSON, so that object is needed
 * when the reply is checked. Failures surface as IllegalArgumentException codes.
 */
package app.pilot;

import kotlin.text.Charsets;

import kotlin.ranges.RangesKt;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventBatches {
    /**
     * The zone is fixed to UTC so that formatting an Instant works and never uses a local offset.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * The reply must carry schemaVersion 3 and the sent sensorId and bindingEpoch. Each
     * acknowledged entry must name a sent eventId with the same sequence. A count outside 1 to 50,
     * including above 50, throws ack_empty. The set keeps reply order and folds repeated ids.
     */
    public static LinkedHashSet<String> parseAcknowledgedEvents(JSONObject sent, JSONObject result) throws JSONException {
        if (result.optInt("schemaVersion") != 3 || !Intrinsics.areEqual(result.optString("sensorId"), sent.getString("sensorId")) || result.optInt("bindingEpoch") != sent.getInt("bindingEpoch")) {
            throw new IllegalArgumentException("ack_identity");
        }
        LinkedHashMap<String, Long> acknowledgedEvents = new LinkedHashMap<>();
        JSONArray sentEvents = sent.getJSONArray("events");
        int length = sentEvents.length();
        for (int i = 0; i < length; i++) {
            JSONObject sentEvent = sentEvents.getJSONObject(i);
            // If an eventId repeats in the sent events, only its last sequence is kept.
            acknowledgedEvents.put(sentEvent.getString("eventId"), Long.valueOf(sentEvent.getLong("sequence")));
        }
        LinkedHashSet<String> acknowledged = new LinkedHashSet<>();
        JSONArray acknowledgedArray = result.getJSONArray("acknowledged");
        int count = acknowledgedArray.length();
        if (1 <= count && count < 51) {
            int entries = acknowledgedArray.length();
            for (int i = 0; i < entries; i++) {
                JSONObject entry = acknowledgedArray.getJSONObject(i);
                String eventId = entry.getString("eventId");
                Long expected = acknowledgedEvents.get(eventId);
                long sequence = entry.getLong("sequence");
                if (expected == null || expected.longValue() != sequence) {
                    throw new IllegalArgumentException("ack_unknown");
                }
                acknowledged.add(eventId);
            }
            return acknowledged;
        }
        throw new IllegalArgumentException("ack_empty");
    }

    public static JSONObject buildEventBatch(JSONObject binding, ArrayList events) throws JSONException {
        return new JSONObject().put("schemaVersion", 3).put("sensorId", binding.getString("sensorId")).put("bindingEpoch", binding.getInt("bindingEpoch")).put("streamId", binding.getString("streamId")).put("events", new JSONArray(events));
    }

    public static String describeBinding(JSONObject binding) {
        try {
            return binding.getString("sensorId") + ":" + binding.getInt("bindingEpoch") + ":" + binding.getString("streamId");
        } catch (Throwable thrown) {
            // rethrown unchecked, without wrapping
            throw sneakyThrow(thrown);
        }
    }

    public static JSONObject buildCappedBatch(JSONObject binding, ArrayList events) throws JSONException {
        // takes events in order until 50 are in or the encoded batch would exceed 16384 bytes
        ArrayList capped = new ArrayList();
        for (JSONObject event : (ArrayList<JSONObject>) events) {
            if (capped.size() == 50) {
                break;
            }
            ArrayList candidate = new ArrayList(capped.size() + 1);
            candidate.addAll(capped);
            candidate.add(event);
            // The whole batch, header included, is serialized for each candidate, so the limit
            // covers the complete encoded batch. The first overflowing event ends the loop, and
            // later smaller events are not tried.
            String serialized = buildEventBatch(binding, candidate).toString();
            byte[] bytes = serialized.getBytes(Charsets.UTF_8);
            if (bytes.length > 16384) {
                break;
            }
            capped.add(event);
        }
        // Empty input, or a first event that alone exceeds the limit, ends here.
        if (capped.isEmpty()) {
            throw new IllegalArgumentException("event_capacity");
        }
        return buildEventBatch(binding, capped);
    }

    /**
     * Example: if the clamped attempt is 3 and the clamped Retry-After is 90, the result is max(40000, 90000) = 90000
     * ms.
     */
    public static long computeRetryDelay(int attempt, long retryAfterSeconds) {
        // exponential backoff capped at five minutes, never shorter than the requested delay
        return Math.max(Math.min(300000L, (1L << RangesKt.coerceIn(attempt, 0, 6)) * 5000L), RangesKt.coerceIn(retryAfterSeconds, 0L, 3600L) * 1000);
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions pass through
     * without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
