/*
 * Value holder for one reading, with structural equality over all five fields. power and utc may
 * be null, while boot and monitor are hashed without a null check.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

public final class Reading {
    public final String power;
    public final long elapsed;
    public final Long utc;
    public final String boot;
    public final String monitor;

    public Reading(String power, long elapsed, Long utc, String boot, String monitor) {
        this.power = power;
        this.elapsed = elapsed;
        this.utc = utc;
        this.boot = boot;
        this.monitor = monitor;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Reading)) {
            return false;
        }
        Reading reading = (Reading) other;
        return Intrinsics.areEqual(power, reading.power)
                && elapsed == reading.elapsed
                && Intrinsics.areEqual(utc, reading.utc)
                && Intrinsics.areEqual(boot, reading.boot)
                && Intrinsics.areEqual(monitor, reading.monitor);
    }

    @Override
    public final int hashCode() {
        int r = power != null ? power.hashCode() : 0;
        r = 31 * r + Long.hashCode(elapsed);
        r = 31 * r + (utc != null ? utc.hashCode() : 0);
        // boot and monitor must be non-null here, or hashCode throws NullPointerException.
        r = 31 * r + boot.hashCode();
        r = 31 * r + monitor.hashCode();
        return r;
    }

    @Override
    public final String toString() {
        return "Reading(power=" + power + ", elapsed=" + elapsed + ", utc=" + utc + ", boot=" + boot + ", monitor=" + monitor + ")";
    }
}
