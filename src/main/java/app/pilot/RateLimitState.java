/*
 * Tracks a one-day budget of elapsed milliseconds measured within a single boot. The state is
 * restored from a versioned JSON record and validated as it is read.
 */
package app.pilot;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class RateLimitState {
    public long remaining;
    public String bootId;
    public long elapsed;
    public boolean corrupted;

    /**
     * A null record leaves remaining at 0, so the first advance reports the budget used up and
     * starts a fresh one.
     */
    public RateLimitState(JSONObject jSONObject) {
        if (jSONObject != null) {
            try {
                // Invalid data, such as version 2 or remaining above 86400000, resets to a full
                // day and marks the state corrupted. Fields that were read successfully before the
                // failure keep their values.
                if (jSONObject.getInt("version") != 1) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                long remaining = jSONObject.getLong("remaining");
                if (0L > remaining || remaining >= 86400001L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                this.remaining = remaining;
                String string = jSONObject.getString("boot");
                if (StringsKt.isBlank(string)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                this.bootId = string;
                long elapsed = jSONObject.getLong("elapsed");
                if (elapsed < 0L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                this.elapsed = elapsed;
            } catch (Exception e) {
                this.remaining = 86400000L;
                this.corrupted = true;
            }
        }
    }

    // Deducts time elapsed on the same boot; returns true once the budget is used up and starts a new one.
    public final boolean advance(BootElapsedTime now) {
        String bootId = now.bootId;
        if (!StringsKt.isBlank(bootId)) {
            long elapsed = now.elapsed;
            if (elapsed >= 0L) {
                // Time is deducted only on the same boot and only when elapsed moved forward. For
                // example, remaining 1000 with elapsed going from 5000 to 5600 leaves 400. A new
                // boot or a backwards clock only rebases.
                if (Intrinsics.areEqual(this.bootId, bootId)) {
                    long previous = this.elapsed;
                    if (elapsed >= previous) {
                        long left = this.remaining - (elapsed - previous);
                        this.remaining = left < 0L ? 0L : left;
                    }
                }
                this.bootId = bootId;
                this.elapsed = elapsed;
                // The first advance after corruption always reports false, so a damaged record
                // never triggers a reset on that call.
                if (this.corrupted) {
                    this.corrupted = false;
                    return false;
                }
                if (this.remaining > 0L) {
                    return false;
                }
                this.remaining = 86400000L;
                return true;
            }
        }
        // A rejected boot id or a negative elapsed throws without changing any field.
        throw new IllegalArgumentException("Failed requirement.");
    }
}
