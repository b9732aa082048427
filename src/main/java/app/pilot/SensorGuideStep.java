/*
 * Immutable description of one guide step: title and body text, a list of integer targets, a
 * mascot number and an example flag, with value equality, hashing and printing.
 */
package app.pilot;

import java.util.List;

public final class SensorGuideStep {
  public SensorGuideStep(String title, String body, List<Integer> targets, int mascot, boolean example) {
    this.title = title;
    this.body = body;
    // The list is kept as passed, so later changes to it change the step and its hash.
    this.targets = targets;
    this.mascot = mascot;
    this.example = example;
  }

  public final String title; public final String body; public final List<Integer> targets; public final int mascot; public final boolean example;
@Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SensorGuideStep)) return false;
    SensorGuideStep that = (SensorGuideStep) other;
    // targets compares with List.equals, element by element in order.
    return java.util.Objects.equals(this.title, that.title) && java.util.Objects.equals(this.body, that.body) && java.util.Objects.equals(this.targets, that.targets) && this.mascot == that.mascot && this.example == that.example;
  }
  @Override public int hashCode() {
    int result = 0;
    // title, body and targets are dereferenced here, so all three must be non-null before a step
    // is hashed or put in a hash-based collection.
    result = 31 * result + title.hashCode();
    result = 31 * result + body.hashCode();
    result = 31 * result + targets.hashCode();
    result = 31 * result + Integer.hashCode(mascot);
    result = 31 * result + Boolean.hashCode(example);
    return result;
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder("SensorGuideStep(");
    result.append("title=").append(title).append(", ");
    result.append("body=").append(body).append(", ");
    result.append("targets=").append(targets).append(", ");
    result.append("mascot=").append(mascot).append(", ");
    result.append("example=").append(example);
    result.append(")");
    return result.toString();
  }
}
