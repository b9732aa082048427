/*
 * Pairs a wall-clock reading with an elapsed-time reading and the elapsed time of its last
 * verification. isConsistent judges whether current readings still agree with that anchor.
 */
package app.pilot;

public final class ClockAnchor {
  public ClockAnchor(long wall, long elapsed, long verified) {
    this.wall = wall;
    this.elapsed = elapsed;
    this.verified = verified;
  }

  public final long wall; public final long elapsed; public final long verified;
// Якорь годен, если elapsed не пошёл назад, проверка была не позже суток назад,
// а настенные часы разошлись с elapsed не более чем на 2 с.
public boolean isConsistent(long currentWall, long currentElapsed) {
    // Example: anchor wall 1,000,000, elapsed 5,000, verified 5,000. With current elapsed 65,000
    // and wall 1,061,500, the drift is |61,500 − 60,000| = 1,500, so the anchor holds. With
    // current elapsed 86,405,000, the verification is a full day old and the check fails.
    if (currentElapsed < elapsed || currentElapsed < verified || currentElapsed - verified >= 86_400_000L) return false;
    return Math.abs(currentWall - wall - (currentElapsed - elapsed)) <= 2_000L;
  }
@Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ClockAnchor)) return false;
    ClockAnchor that = (ClockAnchor) other;
    return this.wall == that.wall && this.elapsed == that.elapsed && this.verified == that.verified;
  }
  @Override public int hashCode() {
    int result = 0;
    result = 31 * result + Long.hashCode(wall);
    result = 31 * result + Long.hashCode(elapsed);
    result = 31 * result + Long.hashCode(verified);
    return result;
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder("ClockAnchor(");
    result.append("wall=").append(wall).append(", ");
    result.append("elapsed=").append(elapsed).append(", ");
    result.append("verified=").append(verified);
    result.append(")");
    return result.toString();
  }
}
