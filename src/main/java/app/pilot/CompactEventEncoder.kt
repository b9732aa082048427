/*
 * Checks one JSON event, with an optional coverage window, against a closed schema and writes it
 * as fixed-width big-endian fields to a DataOutputStream. The helpers reject any field set that
 * differs from the expected one, any number that is not an in-range integer, any timestamp not in
 * one exact spelling, and any UUID outside lowercase canonical form. Failures raise
 * IllegalArgumentException carrying a short code, except errors thrown by org.json or java.time
 * themselves. writeEvent calls the helpers in a fixed order that also defines the byte layout.
 */
package app.pilot

import java.io.DataOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

object CompactEventEncoder {
    val magic = byteArrayOf(0x53, 0x56, 0x54, 0x03)
    val uuidPattern = Regex(
        "^[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}$"
    )
    val timestampPattern = Regex(
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$"
    )
    val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
        "uuuu-MM-dd'T'HH:mm:ss.SSS'Z'"
    ).withZone(ZoneOffset.UTC)
    val topLevelKeys = setOf(
        "schemaVersion", "sensorId", "bindingEpoch", "streamId", "events"
    )
    val eventKeys = setOf(
        "eventId", "sequence", "eventType", "powerState", "observedAt",
        "clockQuality", "bootId", "elapsedRealtimeMs", "monitorId", "coverage"
    )
    val coverageKeys = setOf(
        "startAt", "endAt", "startElapsedMs", "endElapsedMs", "powerState"
    )

    /**
     * Keys are compared as sets, so key order is ignored but any missing or extra key fails, e.g.
     * an event with an eleventh field.
     */
    fun requireExactKeys(json: JSONObject, expected: Set<String>) {
        val actual = json.keys().asSequence().toSet()
        require(actual == expected) { "compact_fields" }
    }

    fun getBoundedLong(
        json: JSONObject,
        key: String,
        min: Long,
        max: Long
    ): Long {
        // Only Int or Long values, as org.json stored them, pass. Values such as 5.0, "5" or true
        // fail even when they are numerically fine. Both bounds are inclusive.
        val value = json.get(key)
        require(value is Int || value is Long) { "compact_integer" }
        val number = (value as Number).toLong()
        require(number in min..max) { "compact_integer" }
        return number
    }

    fun getNonNegativeLong(json: JSONObject, key: String): Long {
        return getBoundedLong(json, key, 0, 9_007_199_254_740_991L)
    }

    fun getPositiveLong(json: JSONObject, key: String): Long {
        return getBoundedLong(json, key, 1, 9_007_199_254_740_991L)
    }

    fun powerstateCode(value: Any?, allowNull: Boolean): Int {
        return when {
            // JSON null maps to 0 only when it is allowed. Coverage passes false, so its
            // powerState must be on or off.
            value === JSONObject.NULL && allowNull -> 0
            value == "off" -> 1
            value == "on" -> 2
            else -> throw IllegalArgumentException("compact_power")
        }
    }

    fun parseTimestamp(value: String): Long {
        // The pattern first forces exactly three fraction digits and a literal Z. The range check
        // and a round trip through the formatter then reject any input whose canonical spelling
        // differs, so each instant has exactly one accepted text.
        require(timestampPattern.matches(value)) { "compact_timestamp" }
        val millis = Instant.parse(value).toEpochMilli()
        require(millis in -62_167_219_200_000L until 253_402_300_800_000L) {
            "compact_timestamp"
        }
        val canonical = timestampFormatter.format(Instant.ofEpochMilli(millis))
        require(canonical == value) { "compact_timestamp" }
        return millis
    }

    fun writeUuid(output: DataOutputStream, value: String) {
        // UUID.fromString on its own is more lenient, so the pattern limits input to lowercase
        // 8-4-4-4-12 form. The value is written as 16 bytes, high half first.
        require(uuidPattern.matches(value)) { "compact_uuid" }
        val uuid = UUID.fromString(value)
        output.writeLong(uuid.mostSignificantBits)
        output.writeLong(uuid.leastSignificantBits)
    }

    fun writeEvent(output: DataOutputStream, event: JSONObject) {
        // Every field check runs before the first write except coverage, which is checked after
        // the fixed fields are already in output. If that check fails, those bytes stay written.
        requireExactKeys(event, eventKeys)
        val eventType = event.getString("eventType")
        require(eventType == "sample" || eventType == "heartbeat") {
            "compact_event_type"
        }
        val clockQuality = event.getString("clockQuality")
        require(
            clockQuality == "synchronized" ||
                clockQuality == "unsynchronized"
        ) { "compact_clock" }

        val observedAtMs = if (event.isNull("observedAt")) {
            null
        } else {
            parseTimestamp(event.getString("observedAt"))
        }
        // synchronized requires an observedAt timestamp, and unsynchronized requires it to be
        // null.
        require(
            (clockQuality == "synchronized") == (observedAtMs != null)
        ) { "compact_clock" }

        val powerState = powerstateCode(event.get("powerState"), true)
        // Heartbeats must carry a null powerState, which is code 0.
        require(eventType != "heartbeat" || powerState == 0) {
            "compact_heartbeat"
        }
        val coverage = if (event.isNull("coverage")) {
            null
        } else {
            event.getJSONObject("coverage")
        }
        val elapsedRealtimeMs = getNonNegativeLong(event, "elapsedRealtimeMs")

        // The layout is eventId 16 bytes, sequence 8, powerState 1, flags 1, observedAt 8 if
        // present, bootId 16, elapsedRealtimeMs 8, monitorId 16, then 33 bytes of coverage if
        // present. A synchronized sample with coverage is 107 bytes, and an unsynchronized
        // heartbeat is 66.
        writeUuid(output, event.getString("eventId"))
        output.writeLong(getPositiveLong(event, "sequence"))
        output.writeByte(powerState)
        // Flag bits: observed timestamp, coverage block, heartbeat.
        output.writeByte(
            (if (observedAtMs != null) 0x01 else 0x00) or
                (if (coverage != null) 0x04 else 0x00) or
                (if (eventType == "heartbeat") 0x08 else 0x00)
        )
        observedAtMs?.let { output.writeLong(it) }
        writeUuid(output, event.getString("bootId"))
        output.writeLong(elapsedRealtimeMs)
        writeUuid(output, event.getString("monitorId"))

        if (coverage != null) {
            requireExactKeys(coverage, coverageKeys)
            val startAt = parseTimestamp(coverage.getString("startAt"))
            val endAt = parseTimestamp(coverage.getString("endAt"))
            val startElapsed = getNonNegativeLong(coverage, "startElapsedMs")
            val endElapsed = getNonNegativeLong(coverage, "endElapsedMs")
            // Coverage must end exactly at the sample's observedAt and elapsedRealtimeMs, and span
            // 1 to 300000 ms identically on both clocks, e.g. startAt set to observedAt minus
            // 60000 with startElapsedMs set to elapsedRealtimeMs minus 60000.
            require(
                eventType == "sample" &&
                    observedAtMs != null &&
                    endAt == observedAtMs &&
                    endElapsed == elapsedRealtimeMs &&
                    endAt - startAt in 1L..300_000L &&
                    startElapsed < endElapsed &&
                    endAt - startAt == endElapsed - startElapsed
            ) { "compact_coverage" }
            output.writeLong(startAt)
            output.writeLong(endAt)
            output.writeLong(startElapsed)
            output.writeLong(endElapsed)
            output.writeByte(
                powerstateCode(coverage.get("powerState"), false)
            )
        }
    }
}
