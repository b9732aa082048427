/*
 * Callback that stores a transport registration record into a JSON document, for recovery when
 * kind is 0 and for migration otherwise, after the host's check allows it. An existing record is
 * never overwritten, so the first registration sticks and repeats change nothing. A refused check
 * throws, and JSON errors pass through unchecked.
 */
package app.pilot;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransportRegistrationAction implements Function1<JSONObject, Unit> {
  public final TransportManager transport;
  public final JSONObject registration;
  public final int kind;

  // kind: 0 recovery, otherwise migration.
  public TransportRegistrationAction(TransportManager transport, JSONObject registration, int kind) {
    this.transport = transport;
    this.registration = registration;
    this.kind = kind;
  }

  @Override public Unit invoke(JSONObject data) {
    try {
    TransportManager manager = this.transport;
    JSONObject registration = this.registration;

    if (kind == 0) {
      if (!((OutboxDatabase) manager.host).isUnbound(data)) throw new IllegalStateException("transport_recovery_not_allowed");
      // getJSONObject throws if transportV4 is absent, so recovery needs that object to exist
      // already.
      JSONObject transport = data.getJSONObject("transportV4");
      if (!transport.has("recovery")) transport.put("recovery", registration);
    } else {
      // The bound flag counts as false when the preference was never written.
      if (!SensorProtocol.isUsableStoredBinding(data, ((OutboxDatabase) manager.host).consent.isGranted(), ((OutboxDatabase) manager.host).prefs.getBoolean("bound", false))) {
      throw new IllegalStateException("transport_migration_not_allowed");
    }
    if (!data.has("transportMigration")) data.put("transportMigration", registration);
    }
    return Unit.INSTANCE;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  // Пробрасывает проверяемое исключение без обёртки.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
