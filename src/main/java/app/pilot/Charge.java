/*
 * Immutable value record of a charge: a timestamp, a byte count and an optional reservation
 * string. Equality compares all three fields, with the reservation compared through areEqual so a
 * null reservation can be handled, and the hash combines them in matching order.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;


public final class Charge {
  public final long at;
  public final long bytes;
  public final String reservation;

  public Charge(long at, long bytes, String reservation) {
    this.at = at;
    this.bytes = bytes;
    this.reservation = reservation;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Charge)) return false;
    Charge value = (Charge) other;
    if (at != value.at) return false;
    if (bytes != value.bytes) return false;
    if (!Intrinsics.areEqual(reservation, value.reservation)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = Long.hashCode(at);
    result = 31 * result + Long.hashCode(bytes);
    // A null reservation hashes as 0, keeping the hash consistent with equals for two charges that
    // both lack a reservation.
    result = 31 * result + (reservation == null ? 0 : reservation.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "Charge(at=" + at + ", bytes=" + bytes + ", reservation=" + reservation + ")";
  }
}
