/*
 * Callback applied to a stored JSON document that records one outgoing transport request as
 * pending. invoke picks the transport object for the recovery or migration path. It checks that
 * nothing is already pending and that the prepared envelope's counter is exactly the next one. It
 * then writes that counter and a pending record holding what is needed to send the request again.
 * JSON errors are rethrown unchecked, so the Function1 signature stays exception-free.
 */
package app.pilot;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingEnqueueAction implements Function1<JSONObject, Unit> {
  public final TransportManager transport;
  public final boolean recovery;
  public final boolean migration;
  public final TransportRequest request;
  public final String originalPath;
  public final JSONObject packet;
  public final String wirePath;
  public final boolean networkMode;
  public final JSONObject signingKeys;
  public final JSONObject responseKeys;

  public PendingEnqueueAction(TransportManager transport, boolean recovery, boolean migration, TransportRequest request, String originalPath, JSONObject packet, String wirePath, boolean networkMode, JSONObject signingKeys, JSONObject responseKeys) {
    this.transport = transport;
    this.recovery = recovery;
    this.migration = migration;
    this.request = request;
    this.originalPath = originalPath;
    this.packet = packet;
    this.wirePath = wirePath;
    this.networkMode = networkMode;
    this.signingKeys = signingKeys;
    this.responseKeys = responseKeys;
  }

  @Override public Unit invoke(JSONObject data) {
    try {
    TransportManager manager = this.transport;
    boolean recovery = this.recovery;
    boolean migration = this.migration;
    TransportRequest request = this.request;
    String originalPath = this.originalPath;
    JSONObject packet = this.packet;
    String wirePath = this.wirePath;
    boolean networkMode = this.networkMode;
    JSONObject responseKeys = this.responseKeys;
    JSONObject signingKeys = this.signingKeys;

    JSONObject target = TransportManager.selectTransportObject(data, recovery, migration);
    // Migration also requires SensorProtocol.matchesSnapshot to accept the selected object;
    // otherwise the whole update is rejected.
    if (migration && !SensorProtocol.matchesSnapshot(data, target)) throw new IllegalStateException("transport_migration_context");
    // Example: stored counter 41 with selected counter 42 passes. Stored 41 with 43, or any
    // existing pending entry, throws, so two requests never share a slot.
    if (target.has("pending") || target.getLong("counter") + 1L != request.identity.counter) throw new IllegalStateException("transport_pending_race");
    target.put("counter", request.identity.counter);
    target.put("pending", new JSONObject()
        .put("originalPath", originalPath)
        .put("packet", new JSONObject(packet.toString()))
        .put("wirePath", wirePath)
        .put("envelope", TransportCodec.encodeBase64Url(request.envelope))
        .put("digest", TransportCodec.encodeBase64Url(request.digest))
        .put("attempts", 0)
        .put("createdBoot", ((OutboxDatabase) manager.host).bootId)
        .put("createdElapsed", SystemClock.elapsedRealtime()));
    JSONObject pending = target.getJSONObject("pending");
    // Cadence is 900 seconds in network mode and 300 otherwise; the flag itself is stored as 1 or
    // 0.
    pending.put("networkMode", networkMode ? 1 : 0).put("cadenceSeconds", networkMode ? 900 : 300);
    // Only this migration branch reads signingKeys and responseKeys.
    if (migration) pending.put("signingPublicKey", signingKeys.getString("signingPublicKey")).put("responsePublicKey", responseKeys.getString("public"));
    return Unit.INSTANCE;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  // Пробрасывает проверяемое исключение без обёртки.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
