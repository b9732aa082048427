/*
 * Immutable outcome of one transport request. It holds the parsed response JSON and cookie, the
 * server date, the original path and packet that were sent, the request id and a logical status.
 * It also records whether the response was a replay or belonged to a recovery or migration
 * registration. Equality, hashing and printing cover all ten fields.
 */
package app.pilot;

import org.json.JSONObject;

public final class TransportResult {
  /**
   * Stores the arguments as given, with no copying or validation, so callers keep sharing the JSON
   * objects.
   */
  public TransportResult(JSONObject json, String cookie, long serverDateMs, String originalPath, JSONObject originalPacket, String transportRequestId, int logicalStatus, boolean replayed, boolean recoveryRegistration, boolean migrationRegistration) {
    this.json = json;
    this.cookie = cookie;
    this.serverDateMs = serverDateMs;
    this.originalPath = originalPath;
    this.originalPacket = originalPacket;
    this.transportRequestId = transportRequestId;
    this.logicalStatus = logicalStatus;
    this.replayed = replayed;
    this.recoveryRegistration = recoveryRegistration;
    this.migrationRegistration = migrationRegistration;
  }

  public final JSONObject json; public final String cookie; public final long serverDateMs; public final String originalPath; public final JSONObject originalPacket; public final String transportRequestId; public final int logicalStatus; public final boolean replayed; public final boolean recoveryRegistration; public final boolean migrationRegistration;
/**
 * The JSON fields go through JSONObject.equals, which org.json does not override. Two results are
 * therefore equal only when they hold the same JSONObject instances.
 */
@Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof TransportResult)) return false;
    TransportResult that = (TransportResult) other;
    return java.util.Objects.equals(this.json, that.json) && java.util.Objects.equals(this.cookie, that.cookie) && this.serverDateMs == that.serverDateMs && java.util.Objects.equals(this.originalPath, that.originalPath) && java.util.Objects.equals(this.originalPacket, that.originalPacket) && java.util.Objects.equals(this.transportRequestId, that.transportRequestId) && this.logicalStatus == that.logicalStatus && this.replayed == that.replayed && this.recoveryRegistration == that.recoveryRegistration && this.migrationRegistration == that.migrationRegistration;
  }
  @Override public int hashCode() {
    int result = 0;
    // json is dereferenced directly, so it must be non-null. The other references go through
    // Objects.hashCode, which treats null as 0.
    result = 31 * result + json.hashCode();
    result = 31 * result + java.util.Objects.hashCode(cookie);
    result = 31 * result + Long.hashCode(serverDateMs);
    result = 31 * result + java.util.Objects.hashCode(originalPath);
    result = 31 * result + java.util.Objects.hashCode(originalPacket);
    result = 31 * result + java.util.Objects.hashCode(transportRequestId);
    result = 31 * result + Integer.hashCode(logicalStatus);
    result = 31 * result + Boolean.hashCode(replayed);
    result = 31 * result + Boolean.hashCode(recoveryRegistration);
    result = 31 * result + Boolean.hashCode(migrationRegistration);
    return result;
  }

  @Override public String toString() {
    // Printed with the ApiResult prefix rather than the class name, so search logs for that text.
    StringBuilder result = new StringBuilder("ApiResult(");
    // The JSON objects print through their own toString, as JSON text.
    result.append("json=").append(json).append(", ");
    result.append("cookie=").append(cookie).append(", ");
    result.append("serverDateMs=").append(serverDateMs).append(", ");
    result.append("originalPath=").append(originalPath).append(", ");
    result.append("originalPacket=").append(originalPacket).append(", ");
    result.append("transportRequestId=").append(transportRequestId).append(", ");
    result.append("logicalStatus=").append(logicalStatus).append(", ");
    result.append("replayed=").append(replayed).append(", ");
    result.append("recoveryRegistration=").append(recoveryRegistration).append(", ");
    result.append("migrationRegistration=").append(migrationRegistration);
    result.append(")");
    return result.toString();
  }
}
