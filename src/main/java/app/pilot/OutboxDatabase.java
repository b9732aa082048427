/*
 * Persists outgoing events in a local SQLite queue, tagged by their sensor, binding epoch and
 * stream, and keeps monitoring, binding and clock state in shared preferences. enqueue assigns
 * each event the next sequence number from a single-row counter table and inserts it. acknowledge
 * deletes the events a server report accepts, and applyStatus folds server status into the binding
 * and subscription keys. enqueue, acknowledge and recordError end with broadcastState so listeners
 * in the same package can refresh; callers of the other state-changing calls broadcast themselves.
 * Most methods are synchronized on this instance, so queue writes and
 * read-modify-write preference updates do not interleave.
 */
package app.pilot;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.CloseableKt;

import kotlin.collections.SetsKt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.DeviceState;
import ua.callatix.sensor.pilot.SensorService;

public final class OutboxDatabase extends SQLiteOpenHelper {
  public final Context context;
  public final DeviceState deviceState;
  public final TransportManager consent;
  public final SharedPreferences prefs;
  public final String bootId;
  public volatile boolean ready = false;
  /** Set by MainActivity while it is resumed. */
  public volatile boolean foreground;

  public volatile JSONObject cachedSample;
  /**
   * The cached sample fields are reset together by rotateQrToken and stopMonitoring.
   */
  public volatile long cachedWindowStart;
  public volatile long cachedWindowEnd;
  public volatile String cachedKey;

  public OutboxDatabase(Context context) {
    super(context, "outbox.db", null, 1);
    this.context = context;
    deviceState = new DeviceState(context);
    consent = new TransportManager(context.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE));
    prefs = context.getSharedPreferences("monitor_state", Context.MODE_PRIVATE);
    setWriteAheadLoggingEnabled(true);

    // BOOT_COUNT comes back as -1 when unavailable, and then every construction creates a fresh
    // boot id. The stored default of -2 keeps a missing stored count from ever matching a real
    // count of 0 or more. Whenever a new boot id is made, the saved clock anchor keys are dropped
    // with it.
    int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    if (bootCount < 0
        || prefs.getInt("bootCount", -2) != bootCount
        || !prefs.contains("bootId")) {
      prefs
          .edit()
          .putInt("bootCount", bootCount)
          .putString("bootId", UUID.randomUUID().toString())
          .remove("clockWall")
          .remove("clockElapsed")
          .remove("clockVerified")
          .commit();
    }
    String storedBootId = prefs.getString("bootId", null);
    // bootId is read back from prefs instead of the freshly generated UUID, so an id already
    // stored for this boot is reused.
    Intrinsics.checkNotNull(storedBootId);
    bootId = storedBootId;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // The seq column is UNIQUE, so two events can never share a sequence number even if the
    // counter row is altered.
    db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,seq INTEGER UNIQUE NOT NULL,sensor TEXT NOT NULL,epoch INTEGER NOT NULL,stream TEXT NOT NULL,body TEXT NOT NULL)");
    // The index covers the sensor, epoch and stream filters used by countPending and acknowledge.
    db.execSQL("CREATE INDEX outbox_target ON outbox(sensor,epoch,stream,seq)");
    // CHECK(id=1) limits the counter table to its single row, which starts at 0, so the first
    // enqueued event gets sequence 1.
    db.execSQL("CREATE TABLE counter(id INTEGER PRIMARY KEY CHECK(id=1),seq INTEGER NOT NULL)");
    db.execSQL("INSERT INTO counter VALUES(1,0)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only schema version 1 exists, so a stored database at any other version fails to open
    // instead of being migrated.
    throw new IllegalStateException("unsupported_store_version");
  }

  public synchronized void enqueue(JSONObject frozenDestination, JSONObject pendingEvent, boolean urgent) {
    try {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        // The 30000-event limit is checked inside the transaction, so a full queue leaves both the
        // counter and the outbox untouched.
        if (outboxCount() >= 30000) {
          throw new IllegalArgumentException("local_queue_capacity");
        }
        long current;
        Cursor cursor = db.rawQuery("SELECT seq FROM counter WHERE id=1", null);
        try {
          cursor.moveToFirst();
          current = cursor.getLong(0);
        } catch (Throwable e) {
          CloseableKt.closeFinally(cursor, e);
          throw e;
        }
        cursor.close();
        long next = current + 1;
        // Largest integer a JSON number carries exactly (2^53 - 1).
        if (next > 9007199254740991L) throw new IllegalStateException("Check failed.");
        // The sequence goes into a copy of the event, so the caller's pendingEvent keeps no
        // sequence field. For example, with the counter at 41 the row is stored with seq 42 and a
        // body containing "sequence":42.
        JSONObject assigned = new JSONObject(pendingEvent.toString()).put("sequence", next);
        // The counter update and the insert share one transaction. If the insert fails, for
        // example on a duplicate eventId primary key, the counter increment is rolled back too.
        db.execSQL("UPDATE counter SET seq=? WHERE id=1", new Long[]{next});
        db.execSQL(
            "INSERT INTO outbox VALUES(?,?,?,?,?,?)",
            new Object[] {
              assigned.getString("eventId"),
              next,
              frozenDestination.getString("sensorId"),
              frozenDestination.getInt("bindingEpoch"),
              frozenDestination.getString("streamId"),
              assigned.toString()
            });
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }

      if (urgent) {
        prefs.edit().putString("urgentEventId", pendingEvent.getString("eventId")).commit();
      }
      // A pending fresh-sample marker for this same binding is cleared once an event for that
      // binding is queued.
      if (Intrinsics.areEqual(prefs.getString("freshSampleKey", null), EventBatches.describeBinding(frozenDestination))) {
        prefs.edit().remove("freshSampleKey").commit();
      }
      prefs.edit().putLong("qaOutboxCount", outboxCount()).apply();
      broadcastState();
    } catch (Throwable e) {
      // Checked exceptions, such as a JSONException from a missing field, reach the caller
      // unchanged but undeclared.
      throw sneakyThrow(e);
    }
  }

  public synchronized void rotateQrToken() {
    long now = System.currentTimeMillis();
    String existing = prefs.getString("qrRotationRequest", null);
    if (existing != null) {
      long age = now - prefs.getLong("qrRotationCreated", now);
      // An existing request is kept while it is between 0 and 24 hours old. For example, one
      // created 3 hours ago causes an early return. A negative age, as when the wall clock moved
      // backwards, or an age of a day or more, replaces it.
      if (age >= 0L && age < 24L * 60L * 60L * 1000L) return;
    }
    String requestId = UUID.randomUUID().toString();
    if (!prefs.edit().putString("qrRotationRequest", requestId).putLong("qrRotationCreated", now).commit()) {
      throw new IllegalStateException("Check failed.");
    }
    cachedSample = null;
    cachedWindowStart = 0L;
    cachedWindowEnd = 0L;
    cachedKey = null;
  }

  public boolean isUnbound(JSONObject state)
      throws IOException, IllegalAccessException, InvocationTargetException {
    // True only when nothing shows a past or present binding: no bound flag, an empty queue,
    // connection revision 0, no stored address, and no binding fields in the state.
    return prefs.getBoolean("bound", false) == false
        && outboxCount() == 0
        && prefs.getLong("connectionRevision", 0L) == 0L
        && prefs.contains("boundAddress") == false
        && state.has("ingestToken") == false
        && state.has("bindingEpoch") == false
        && state.has("streamId") == false;
  }

  public String getBootId() {
    return bootId;
  }

  public TransportManager getConsent() {
    return consent;
  }

  public boolean isReady() {
    return ready;
  }

  public SharedPreferences getPrefs() {
    return prefs;
  }

  public boolean isBindingConfirmed(JSONObject credential) {
    // The stored epoch defaults to the credential's own epoch, so an absent confirmedBindingEpoch
    // counts as a match. Stored 3 against a credential epoch of 4 gives false.
    return credential.has("ingestToken")
        && credential.has("streamId")
        && credential.has("bindingEpoch")
        && prefs.getInt("confirmedBindingEpoch", credential.optInt("bindingEpoch")) == credential.optInt("bindingEpoch")
        && prefs.getBoolean("credentialUnavailable", false) == false;
  }

  public void broadcastState() {
    context.sendBroadcast(
        new Intent("ua.callatix.sensor.pilot.STATE").setPackage(context.getPackageName()));
  }

  public void stopMonitoring() {
    // Nothing is stopped while consent.isGranted() returns true.
    if (consent.isGranted()) return;
    // Preferences are only written when a monitoring flag is actually set, and a failed commit
    // throws before the service is stopped.
    if ((prefs.getBoolean("enabled", false) || prefs.getBoolean("running", false)
            || prefs.contains("pendingMonitorStart") || prefs.contains("drainRequested"))
        && !prefs.edit()
            .putBoolean("enabled", false)
            .putBoolean("running", false)
            .remove("pendingMonitorStart")
            .remove("drainRequested")
            .commit()) {
      throw new IllegalStateException("Check failed.");
    }
    context.stopService(new Intent(context, SensorService.class));
    cachedSample = null;
    cachedWindowStart = 0L;
    cachedWindowEnd = 0L;
    cachedKey = null;
  }

  public synchronized int countPending(JSONObject key) {
    try {
      // A key without the full binding identity matches no rows, so 0 is returned without
      // querying.
      if (!key.has("sensorId") || !key.has("bindingEpoch") || !key.has("streamId")) {
        return 0;
      }
      Cursor cursor =
          getReadableDatabase().rawQuery(
              "SELECT count(*) FROM outbox WHERE sensor=? AND epoch=? AND stream=?",
              new String[] {
                key.getString("sensorId"),
                String.valueOf(key.getInt("bindingEpoch")),
                key.getString("streamId")
              });
      int count;
      try {
        cursor.moveToFirst();
        count = cursor.getInt(0);
      } catch (Throwable e) {
        CloseableKt.closeFinally(cursor, e);
        throw e;
      }
      cursor.close();
      return count;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /** The bodies of the next (at most 50) queued events of the key's binding, in sequence order. */
  public synchronized ArrayList<JSONObject> pendingBatch(JSONObject key) {
    try {
      ArrayList<JSONObject> events = new ArrayList<>();
      if (!key.has("sensorId") || !key.has("bindingEpoch") || !key.has("streamId")) {
        return events;
      }
      Cursor cursor =
          getReadableDatabase().rawQuery(
              "SELECT body FROM outbox WHERE sensor=? AND epoch=? AND stream=? ORDER BY seq LIMIT 50",
              new String[] {
                key.getString("sensorId"),
                String.valueOf(key.getInt("bindingEpoch")),
                key.getString("streamId")
              });
      try {
        while (cursor.moveToNext()) events.add(new JSONObject(cursor.getString(0)));
      } catch (Throwable e) {
        CloseableKt.closeFinally(cursor, e);
        throw e;
      }
      cursor.close();
      return events;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public synchronized void clearQrToken(String requestId) {
    // The request is cleared only when it matches the given id, so a reply for an older request
    // cannot erase a newer one.
    if (Intrinsics.areEqual(prefs.getString("qrRotationRequest", null), requestId)) {
      if (!prefs.edit().remove("qrRotationRequest").remove("qrRotationCreated").commit()) {
        throw new IllegalStateException("Check failed.");
      }
    }
  }

  public synchronized void acknowledge(JSONObject sent, JSONObject report)
      throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
    LinkedHashSet<String> accepted = EventBatches.parseAcknowledgedEvents(sent, report);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (String eventId : accepted) {
        // Each delete is also scoped to the binding the batch was sent under, so an accepted id
        // never removes a row queued for another sensor, epoch or stream.
        db.delete("outbox", "id=? AND sensor=? AND epoch=? AND stream=?", new String[] {
          eventId,
          sent.getString("sensorId"),
          String.valueOf(sent.getInt("bindingEpoch")),
          sent.getString("streamId")
        });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    String urgent = prefs.getString("urgentEventId", null);
    // urgentEventId is cleared only when that event is among the accepted ids.
    if (accepted.contains(urgent)) prefs.edit().remove("urgentEventId").commit();
    // A successful acknowledgement also resets lastError to an empty string.
    prefs.edit().putLong("lastAck", System.currentTimeMillis()).putString("lastError", "")
        .putLong("qaOutboxCount", outboxCount()).commit();
    broadcastState();
  }

  public synchronized int outboxCount()
      throws IOException, IllegalAccessException, InvocationTargetException {
    int count;
    Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM outbox", null);
    try {
      cursor.moveToFirst();
      count = cursor.getInt(0);
    } catch (Throwable e) {
      CloseableKt.closeFinally(cursor, e);
      throw e;
    }
    CloseableKt.closeFinally(cursor, null);
    return count;
  }

  public synchronized void applyStatus(JSONObject report, int confirmedFallback) throws JSONException {
    boolean bound = report.getBoolean("bound");
    int epoch = report.getInt("bindingEpoch");
    // confirmedFallback stands in for the known epoch only when none has been stored yet.
    int known = prefs.getInt("confirmedBindingEpoch", confirmedFallback);
    boolean closedToOpen = bound == true && prefs.getBoolean("bound", false) == false;
    // A change of epoch counts only when a positive epoch was already known. With a stored epoch
    // of 2 and a bound report at epoch 3, delivery state is reset; with nothing stored and a
    // fallback of 0, it is not.
    boolean distinctBindingEpoch = bound == true && known > 0 && known != epoch;
    long now = System.currentTimeMillis();
    SharedPreferences.Editor editor =
        prefs
            .edit()
            .putBoolean("bound", bound)
            .putInt("confirmedBindingEpoch", epoch)
            .putBoolean("statusKnown", true)
            .putLong("lastContact", now)
            .putLong("subscriptionCheckedAt", now);
    // An unbound report clears the address, the subscription and all pending delivery markers, and
    // disables monitoring.
    if (bound == false) {
      editor
          .remove("boundAddress")
          .remove("subscriptionState")
          .remove("authorizationRefreshRequired")
          .remove("credentialUnavailable")
          .remove("pendingMonitorStart")
          .remove("drainRequested")
          .remove("lastAck")
          .remove("urgentEventId")
          .remove("wifiDrainRequested")
          .putBoolean("enabled", false);
    } else {
      // Newly bound, or bound under another epoch: reset delivery state.
      if (closedToOpen || distinctBindingEpoch) {
        editor
            .putBoolean("pendingMonitorStart", prefs.getBoolean("enabled", false) == false)
            .remove("lastAck")
            .remove("drainRequested")
            .remove("subscriptionState")
            .remove("urgentEventId")
            .remove("wifiDrainRequested")
            .remove("lastUploadBoot")
            .remove("lastUploadElapsed");
      }
      // The stored address changes only when the report carries boundAddress. A label that is
      // missing, blank or longer than 500 characters removes the stored value.
      boolean hasBoundAddress = report.has("boundAddress");
      String candidateAddress = null;
      if (hasBoundAddress) {
        JSONObject boundAddress = report.optJSONObject("boundAddress");
        candidateAddress = boundAddress == null ? null : boundAddress.optString("label");
        if (candidateAddress == null
            || StringsKt.isBlank(candidateAddress)
            || candidateAddress.length() > 500) {
          candidateAddress = null;
        }
        if (candidateAddress == null) {
          editor.remove("boundAddress");
        } else {
          editor.putString("boundAddress", candidateAddress);
        }
      }
      String subscriptionState = null;
      JSONObject subscription = report.optJSONObject("subscription");
      if (subscription != null) {
        subscriptionState = subscription.optString("status");
      }
      // Only the four listed statuses are written. Any other or absent status leaves the stored
      // value as it was, unless the reset above removed it.
      if (SetsKt.setOf(new String[] {"active", "expired", "inactive", "unknown"}).contains(subscriptionState)) {
        editor.putString("subscriptionState", subscriptionState);
      }
    }
    if (report.has("connectionRevision")) {
      long incomingRevision = report.optLong("connectionRevision", 0L);
      // A negative revision is stored as 0.
      if (incomingRevision < 0L) incomingRevision = 0L;
      editor.putLong("connectionRevision", incomingRevision);
    }
    // All status changes go out in one commit, and a failed write throws instead of leaving part
    // of the state applied.
    if (!editor.commit()) {
      throw new IllegalStateException("Check failed.");
    }
  }

  public synchronized void updateClock(long before, long transmitted, long received, long after) {
    ClockAnchor anchor = loadClock();
    ClockAnchor next = null;
    long midpoint;
    long skew;
    // A sample is used only when before is positive and received is not earlier than transmitted.
    if (before > 0 && received >= transmitted) {
      long roundTrip = received - transmitted;
      if (roundTrip <= 5_000) {
        // The remote time is estimated at the midpoint of the round trip. For example, transmitted
        // 1000 and received 1400 give a round trip of 400 and a midpoint of 1200. With before at
        // 1300 the skew is 100, within the 5000 limit, so the sample is accepted.
        midpoint = transmitted + roundTrip / 2;
        skew = before - midpoint;
        if (Math.abs(skew) <= 5_000) {
          // A consistent existing anchor keeps its wall and elapsed values and only gets a new
          // verified time. Otherwise a new anchor is built from received and after.
          next = anchor == null || !anchor.isConsistent(received, after) ? new ClockAnchor(received, after, after) : new ClockAnchor(anchor.wall, anchor.elapsed, after);
        }
      }
    }
    SharedPreferences.Editor edit = prefs.edit();
    if (next == null) {
      // Any rejected sample removes the stored anchor entirely, so a stale anchor is never kept.
      edit.remove("clockWall").remove("clockElapsed").remove("clockVerified");
    } else {
      edit
          .putLong("clockWall", next.wall)
          .putLong("clockElapsed", next.elapsed)
          .putLong("clockVerified", next.verified);
    }
    edit.commit();
  }

  public ClockAnchor loadClock() {
    // The presence of clockWall alone decides whether an anchor exists; the other two values
    // default to 0.
    if (!prefs.contains("clockWall")) return null;
    return new ClockAnchor(
        prefs.getLong("clockWall", 0), prefs.getLong("clockElapsed", 0), prefs.getLong("clockVerified", 0));
  }

  public synchronized void addUploadStats(long attempts, long requestBytes, long responseBytes) {
    // The method adds the deltas to running totals. Because the method is synchronized, two
    // concurrent additions on this instance cannot overwrite each other's totals.
    prefs
        .edit()
        .putLong("httpAttempts", prefs.getLong("httpAttempts", 0) + attempts)
        .putLong("requestJsonBytes", prefs.getLong("requestJsonBytes", 0) + requestBytes)
        .putLong(
            "responseBodyBytes", prefs.getLong("responseBodyBytes", 0) + responseBytes)
        .apply();
  }

  public synchronized void rememberFreshSample(JSONObject key) {
    // The marker is only recorded while monitoring is enabled, and enqueue clears it once an event
    // for the same binding is queued.
    if (prefs.getBoolean("enabled", false)) {
      prefs.edit().putString("freshSampleKey", EventBatches.describeBinding(key)).commit();
    }
  }

  /** Tells the screen that the tracked network is gone; the caller has recorded the error. */
  public void recordConnectionLoss() {
    broadcastState();
  }

  public void recordError(String message) {
    prefs.edit().putString("lastError", message).apply();
    broadcastState();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Returning RuntimeException lets callers write throw sneakyThrow(e), so the compiler treats
    // the catch block as ending there. The cast is unchecked, so the original exception propagates
    // unchanged.
    throw (T) thrown;
  }
}
