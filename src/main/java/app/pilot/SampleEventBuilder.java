/*
 * Builds "sample" event JSON from power-state readings, throttles repeated readings and attaches a
 * coverage interval for the time since the previous sample. buildSample keeps its state across
 * calls: the last elapsed time, the last emitted reading, when the last sample was taken, a forced
 * follow-up time after a power change, and a monitor id grouping consecutive samples.
 * resetMonitor, long gaps and missing clock or power data start a new monitor. The second
 * constructor fills the same fields with the collaborators that openAsset and dispatchResult read
 * back.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;
import android.content.res.AssetManager;
import android.os.Build;

import profile.ProfileDiagnostics;
import profile.ProfileFormats;
import profile.ResultTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class SampleEventBuilder {
    // The asset constructor below keeps its executor, callback, file and
    // format bytes in these same fields.
    public final String bootId;
    public Serializable lastElapsedMs;
    public Object lastSample;
    public Serializable nextSampleAt;
    public Object lastSampledAt;
    public Object monitorId;
    public Object lastPowerState;
    public boolean lastCovered;

    /**
     * Sampling constructor; it starts with a random monitor id and no history.
     */
    public SampleEventBuilder(String bootId) {
        Intrinsics.checkNotNullParameter(bootId, "boot");
        this.bootId = bootId;
        this.monitorId = UUID.randomUUID().toString();
    }

    public SampleEventBuilder(AssetManager manager, Executor executor, ProfileDiagnostics diagnostics, String name, File file) {
        this.lastCovered = false;
        this.monitorId = executor;
        this.lastPowerState = diagnostics;
        this.bootId = name;
        this.lastSampledAt = file;
        // Format bytes for the running API level; null where none applies.
        int sdk = Build.VERSION.SDK_INT;
        byte[] version;
        if (sdk >= 31) {
            version = ProfileFormats.API_31;
        } else {
            // Levels 28 to 30 share API_28, and any level below 26 gets no format.
            switch (sdk) {
                case 26:
                    version = ProfileFormats.API_26;
                    break;
                case 27:
                    version = ProfileFormats.API_27;
                    break;
                case 28:
                case 29:
                case 30:
                    version = ProfileFormats.API_28;
                    break;
                default:
                    version = null;
                    break;
            }
        }
        this.lastElapsedMs = version;
    }

    public JSONObject buildSample(String powerState, long elapsedMs, Long utcMs, boolean licenseAccepted) {
        try {
            this.lastCovered = false;
            Long previousElapsed = (Long) this.lastElapsedMs;
            if (previousElapsed != null) {
                long monotonicGap = elapsedMs - previousElapsed.longValue();
                // A backwards step, or a gap of more than 15 s between calls, drops all history,
                // so the next sample gets a new monitor id and no coverage.
                if (monotonicGap < 0 || monotonicGap > 15_000L) resetMonitor();
            }
            // Without a power state or a wall-clock time, the previous sample is forgotten, so
            // coverage never spans the unknown stretch.
            if (powerState == null || utcMs == null) {
                this.lastSample = null;
                this.monitorId = UUID.randomUUID().toString();
                this.nextSampleAt = null;
            }
            this.lastElapsedMs = Long.valueOf(elapsedMs);
            Reading previous = (Reading) this.lastSample;
            boolean samePower = Intrinsics.areEqual(powerState, (String) this.lastPowerState);
            Long nextDue = (Long) this.nextSampleAt;
            boolean transitionDue = nextDue != null && elapsedMs >= nextDue.longValue();
            Long sampledAt = (Long) this.lastSampledAt;
            // With the license not accepted, an unchanged power state and no follow-up due, a call
            // within 299 s of the last sample returns null. lastElapsedMs and lastPowerState are
            // still updated first.
            boolean skip = !licenseAccepted && samePower && !transitionDue
                && sampledAt != null && elapsedMs - sampledAt.longValue() < 299_000L;
            this.lastPowerState = powerState;
            if (skip) return null;
            if (transitionDue || !samePower) this.nextSampleAt = null;
            this.lastSampledAt = Long.valueOf(elapsedMs);
            Reading sample = new Reading(powerState, elapsedMs, utcMs, this.bootId, (String) this.monitorId);
            JSONObject json = new JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("eventType", "sample")
                .put("powerState", powerState == null ? JSONObject.NULL : powerState)
                .put("observedAt", utcMs == null ? JSONObject.NULL
                    : EventBatches.TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(utcMs.longValue())))
                .put("clockQuality", utcMs == null ? "unsynchronized" : "synchronized")
                .put("bootId", this.bootId)
                .put("elapsedRealtimeMs", elapsedMs)
                .put("monitorId", (String) this.monitorId)
                .put("coverage", JSONObject.NULL);
            // Coverage is added only when both readings are complete, share monitor and boot, and
            // wall-clock time moved by exactly the elapsed gap, so the clock was not adjusted in
            // between.
            if (previous != null && previous.power != null && powerState != null && previous.utc != null
                && utcMs != null && Intrinsics.areEqual(previous.monitor, (String) this.monitorId)
                && Intrinsics.areEqual(previous.boot, this.bootId) && elapsedMs > previous.elapsed
                && utcMs.longValue() - previous.utc.longValue() == elapsedMs - previous.elapsed) {
                // A power change schedules a follow-up sample 10 s later, which gets past the
                // throttle.
                if (!powerState.equals(previous.power)) this.nextSampleAt = Long.valueOf(elapsedMs + 10_000L);
                // Coverage reaches back at most 300 s. Example: a previous sample at elapsed
                // 100,000 and this one at 400,000 give coverage from 100,000 to 400,000.
                long duration = Math.min(300_000L, elapsedMs - previous.elapsed);
                json.put("coverage", new JSONObject()
                    .put("startAt", EventBatches.TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(utcMs.longValue() - duration)))
                    .put("endAt", EventBatches.TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(utcMs.longValue())))
                    .put("startElapsedMs", elapsedMs - duration)
                    .put("endElapsedMs", elapsedMs)
                    .put("powerState", previous.power));
            }
            this.lastSample = sample;
            // True only for a follow-up that was due while the power state stayed the same.
            this.lastCovered = transitionDue && samePower;
            return json;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns null when the asset is missing. A missing-file message containing "compressed" is
     * first reported to the diagnostics stored in lastPowerState, and other IOExceptions
     * propagate.
     */
    public FileInputStream openAsset(AssetManager manager, String path) throws IOException {
        try {
            return manager.openFd(path).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                ((ProfileDiagnostics) this.lastPowerState).onCompressed();
            }
            return null;
        }
    }

    /**
     * lastPowerState is kept, so power-change detection still works after a reset.
     */
    public void resetMonitor() {
        this.monitorId = UUID.randomUUID().toString();
        this.lastElapsedMs = null;
        this.lastSample = null;
        this.lastSampledAt = null;
        this.nextSampleAt = null;
        this.lastCovered = false;
    }

    /**
     * Runs a ResultTask on the executor that the asset constructor stored in monitorId.
     */
    public void dispatchResult(int code, Serializable data) {
        ResultTask task = new ResultTask(this, code, data);
        ((Executor) this.monitorId).execute(task);
    }

    /**
     * Rethrows any throwable unchanged, checked ones included, without wrapping. It never returns;
     * the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
