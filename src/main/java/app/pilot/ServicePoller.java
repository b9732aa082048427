/*
 * Drives a self-rescheduling tick on the owner's Handler, either a one-second status refresh for
 * the main activity or the sensor service's monitoring loop. For the service, each run reads
 * subscription and credential flags from the store, holds or releases the wake lock, picks a probe
 * interval, checks whether an error retry or an outbox upload is due, and may start a probe
 * through the shared ProbeController. The service's lastSeenMs, startedAtMs, observing and
 * bindingSeen fields carry state from one tick to the next. Each path either posts this same
 * runnable again or stops the loop by not posting it.
 */
package app.pilot;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

import ua.callatix.sensor.pilot.MainActivity;
import ua.callatix.sensor.pilot.SensorService;

/** Periodic tick for the main activity (kind 0) or for the sensor service (any other kind). */
public final class ServicePoller implements Runnable {
    /**
     * Selects the branch in run: 0 casts the owner to MainActivity, and any other value casts it
     * to SensorService, so the owner must match the kind.
     */
    public final int kind;
    public final ContextWrapper owner;

    /**
     * The instance is posted back onto a handler by run itself, so one object serves the whole
     * life of a loop.
     */
    public ServicePoller(ContextWrapper owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Probe interval in milliseconds for this tick; 0 means no time-based probe.
        long j;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // When resumed is false the runnable is not posted again, which ends the activity
                // loop until something posts it anew.
                if (mainActivity.resumed) {
                    mainActivity.refresh();
                    mainActivity.handler.postDelayed(this, 1000L);
                    break;
                }
                break;
            default:
                SensorService sensorService = (SensorService) this.owner;
                // A stopped service gets no further posts, so the loop ends here.
                if (!sensorService.stopped) {
                    OutboxDatabase outboxDatabase = sensorService.store;
                    // Reading an unset Kotlin lateinit property throws, so every store and handler
                    // access below fails loudly if the service has not set them yet.
                    if (outboxDatabase == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        outboxDatabase = null;
                    }
                    // Without consent the service stops monitoring and this runnable is not posted
                    // again.
                    if (!outboxDatabase.consent.isGranted()) {
                        ((SensorService) this.owner).stopMonitoring();
                        break;
                    } else {
                        ((SensorService) this.owner).observe(false);
                        // Monotonic time used for every interval check below, except the backoff
                        // checks, which compare against wall-clock time.
                        long now = SystemClock.elapsedRealtime();
                        OutboxDatabase outboxDatabase2 = ((SensorService) this.owner).store;
                        if (outboxDatabase2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            outboxDatabase2 = null;
                        }
                        // bound, subscriptionState and credentialUnavailable are read once and
                        // decide the interval, the wake lock and the upload path.
                        boolean z = outboxDatabase2.prefs.getBoolean("bound", false);
                        OutboxDatabase outboxDatabase3 = ((SensorService) this.owner).store;
                        if (outboxDatabase3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            outboxDatabase3 = null;
                        }
                        String string = outboxDatabase3.prefs.getString("subscriptionState", null);
                        OutboxDatabase outboxDatabase4 = ((SensorService) this.owner).store;
                        if (outboxDatabase4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            outboxDatabase4 = null;
                        }
                        boolean z2 = outboxDatabase4.prefs.getBoolean("credentialUnavailable", false);
                        // z3 is true only when bound and the subscription state is neither
                        // "expired" nor "inactive"; a missing state (null) counts as usable.
                        boolean z3 = (!z || Intrinsics.areEqual(string, "expired") || Intrinsics.areEqual(string, "inactive")) ? false : true;
                        // z4 marks active upload mode: a usable subscription and an available
                        // credential; it gates the wake lock, error retries and uploads.
                        boolean z4 = z3 && !z2;
                        OutboxDatabase outboxDatabase5 = ((SensorService) this.owner).store;
                        if (outboxDatabase5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            outboxDatabase5 = null;
                        }
                        // windowOpen is true while the cached observation window still lies in the future
                        // on the elapsed clock.
                        boolean windowOpen = outboxDatabase5.cachedWindowEnd > now;
                        if (z4) {
                            // Re-acquire the wake lock at most once a minute while it is held.
                            PowerManager.WakeLock wakeLock = ((SensorService) this.owner).wakeLock;
                            boolean lockHeld = wakeLock != null && wakeLock.isHeld();
                            long sinceAcquireMs = now - ((SensorService) this.owner).startedAtMs;
                            // Example: startedAtMs 0, now 61000 ms, lock held: 61000 > 60000 so
                            // the lock is re-acquired and startedAtMs becomes 61000.
                            if (!lockHeld || sinceAcquireMs > 60000) {
                                PowerManager.WakeLock lock = ((SensorService) this.owner).wakeLock;
                                if (lock != null) {
                                    // A fresh 600000 ms timeout on every re-acquire keeps the lock
                                    // from outliving the service by more than ten minutes if ticks
                                    // stop.
                                    lock.acquire(600000L);
                                }
                                ((SensorService) this.owner).startedAtMs = now;
                            }
                        } else {
                            // Outside active upload mode the lock is dropped so the device can
                            // sleep.
                            PowerManager.WakeLock wakeLock = ((SensorService) this.owner).wakeLock;
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                        OutboxDatabase outboxDatabase6 = ((SensorService) this.owner).store;
                        if (outboxDatabase6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            outboxDatabase6 = null;
                        }
                        JSONObject jSONObjectSnapshot = outboxDatabase6.deviceState.snapshot();
                        // A missing credential is treated as an inactive subscription when
                        // choosing the interval, which gives it the hourly rate.
                        if (z2) {
                            string = "inactive";
                        }
                        boolean zHas = jSONObjectSnapshot.has("ingestToken");
                        // Bound with an expired or inactive state: 3600000 ms. Bound with an
                        // ingest token: 0, no timed probe. Bound without a token: 300000 ms.
                        // Unbound inside the window: 30000 ms. Unbound outside it: 0.
                        if (z && (Intrinsics.areEqual(string, "expired") || Intrinsics.areEqual(string, "inactive"))) {
                            j = 3600000;
                        } else {
                            if (z && zHas) {
                                j = 0;
                            } else {
                                if (z) {
                                    j = 300000;
                                } else if (windowOpen) {
                                    j = 30000;
                                } else {
                                    j = 0;
                                }
                            }
                        }
                        ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
                        boolean retryDue = false;
                        if (z4) {
                            OutboxDatabase outboxDatabase7 = ((SensorService) this.owner).store;
                            if (outboxDatabase7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("store");
                                outboxDatabase7 = null;
                            }
                            String lastError = outboxDatabase7.prefs.getString("lastError", "");
                            // retryDue allows an immediate retry only after a recorded error, in upload
                            // mode, once wall-clock time has reached the repository's next attempt
                            // time.
                            if (lastError != null && lastError.length() > 0 && System.currentTimeMillis() >= serviceLocator.getRepository((SensorService) this.owner).nextAttemptMs()) {
                                retryDue = true;
                            }
                        }
                        boolean uploadDue = false;
                        if (z4) {
                            OutboxDatabase outboxDatabase8 = ((SensorService) this.owner).store;
                            if (outboxDatabase8 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("store");
                                outboxDatabase8 = null;
                            }
                            // The upload path is checked only when the outbox still has pending
                            // items for the current device snapshot.
                            if (outboxDatabase8.countPending(jSONObjectSnapshot) > 0) {
                                OutboxDatabase outboxDatabase9 = ((SensorService) this.owner).store;
                                if (outboxDatabase9 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("store");
                                    outboxDatabase9 = null;
                                }
                                PinnedNetwork activeNetwork = Closeables.activeNetwork(outboxDatabase9);
                                // Without an active network the route counts as UNKNOWN, which
                                // takes the longer non-Wi-Fi interval below.
                                NetworkRoute route = activeNetwork != null ? activeNetwork.route : NetworkRoute.UNKNOWN;
                                OutboxDatabase outboxDatabase10 = ((SensorService) this.owner).store;
                                if (outboxDatabase10 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("store");
                                    outboxDatabase10 = null;
                                }
                                String bootId = outboxDatabase10.bootId;
                                String lastUploadBoot = outboxDatabase10.prefs.getString("lastUploadBoot", null);
                                OutboxDatabase outboxDatabase12 = ((SensorService) this.owner).store;
                                if (outboxDatabase12 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("store");
                                    outboxDatabase12 = null;
                                }
                                // lastUploadElapsed is on the elapsed clock, so it only means
                                // something while the boot id matches lastUploadBoot.
                                long lastUploadElapsed = outboxDatabase12.prefs.getLong("lastUploadElapsed", 0L);
                                OutboxDatabase outboxDatabase13 = ((SensorService) this.owner).store;
                                if (outboxDatabase13 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("store");
                                    outboxDatabase13 = null;
                                }
                                // An urgent event, or a Wi-Fi drain request while on Wi-Fi, skips the upload interval.
                                boolean uploadForced = outboxDatabase13.prefs.contains("urgentEventId");
                                if (!uploadForced) {
                                    OutboxDatabase outboxDatabase14 = ((SensorService) this.owner).store;
                                    if (outboxDatabase14 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("store");
                                        outboxDatabase14 = null;
                                    }
                                    PinnedNetwork currentNetwork = Closeables.activeNetwork(outboxDatabase14);
                                    if ((currentNetwork != null ? currentNetwork.route : null) == NetworkRoute.WIFI) {
                                        OutboxDatabase outboxDatabase15 = ((SensorService) this.owner).store;
                                        if (outboxDatabase15 == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("store");
                                            outboxDatabase15 = null;
                                        }
                                        uploadForced = outboxDatabase15.prefs.getBoolean("wifiDrainRequested", false);
                                    }
                                }
                                Intrinsics.checkNotNullParameter(bootId, "boot");
                                long waitMs = 0L;
                                // The remaining wait is computed only for an unforced upload in
                                // the same boot with a past upload time; in every other case it
                                // stays 0 and the upload is due at once.
                                if (!uploadForced && bootId.equals(lastUploadBoot) && lastUploadElapsed > 0 && now >= lastUploadElapsed) {
                                    // Example: mobile route, last upload 600000 ms ago: 900000 -
                                    // 600000 = 300000 ms still to wait. On Wi-Fi after 300000 ms
                                    // the result is negative and clamps to 0.
                                    long remainingMs = (route == NetworkRoute.WIFI ? 299000L : 900000L) - (now - lastUploadElapsed);
                                    waitMs = remainingMs < 0 ? 0L : remainingMs;
                                }
                                // uploadDue is true when no wait remains.
                                uploadDue = waitMs == 0;
                            }
                        }
                        // A probe runs when the timed interval has passed, when an error retry is
                        // due, or when an upload is due and at least 10000 ms have passed since
                        // the last probe, so due uploads still cannot fire on every tick.
                        if ((j > 0 && now - ((SensorService) this.owner).lastSeenMs >= j) || (retryDue || (uploadDue && now - ((SensorService) this.owner).lastSeenMs >= 10000))) {
                            SensorService sensorService1 = (SensorService) this.owner;
                            // Recording the time before probing starts the next interval from this
                            // tick.
                            sensorService1.lastSeenMs = now;
                            // The flag tells the probe whether it was triggered by the timed
                            // interval.
                            serviceLocator.getRepository(sensorService1).probe(j > 0);
                        }
                        // An unbound service with a known status and a closed window either waits,
                        // makes a final probe, or stops itself, and those paths skip the usual
                        // repost at the end.
                        if (!z) {
                            OutboxDatabase outboxDatabase16 = ((SensorService) this.owner).store;
                            if (outboxDatabase16 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("store");
                                outboxDatabase16 = null;
                            }
                            if (outboxDatabase16.prefs.getBoolean("statusKnown", false) && !windowOpen) {
                                ProbeController repository = serviceLocator.getRepository((SensorService) this.owner);
                                SensorService sensorService2 = (SensorService) this.owner;
                                // Once the final probe has been issued, the loop polls every
                                // second under the repository's lock until it is neither probing
                                // nor pending.
                                if (sensorService2.bindingSeen) {
                                    boolean busy;
                                    synchronized (repository) {
                                        busy = repository.probing || repository.pending;
                                    }
                                    if (busy) {
                                        Handler handler = ((SensorService) this.owner).handler;
                                        if (handler == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("handler");
                                            handler = null;
                                        }
                                        handler.postDelayed(this, 1000L);
                                        break;
                                    }
                                }
                                SensorService sensorService3 = (SensorService) this.owner;
                                // observing still holds the previous tick's window state, so this
                                // path runs once, on the first tick after the window closes.
                                if (sensorService3.observing && !sensorService3.bindingSeen) {
                                    if (repository.nextAttemptMs() > System.currentTimeMillis()) {
                                        Handler handler = ((SensorService) this.owner).handler;
                                        if (handler == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("handler");
                                            handler = null;
                                        }
                                        // Waits out the repository backoff in steps clamped to
                                        // 1000..60000 ms: 90 s left gives 60000, 200 ms left gives
                                        // 1000.
                                        handler.postDelayed(this, RangesKt.coerceIn(repository.nextAttemptMs() - System.currentTimeMillis(), 1000L, 60000L));
                                        break;
                                    } else {
                                        SensorService sensorService4 = (SensorService) this.owner;
                                        // Setting bindingSeen before probing sends later ticks to
                                        // the busy check above, so the final probe is issued only
                                        // once.
                                        sensorService4.bindingSeen = true;
                                        serviceLocator.getRepository(sensorService4).probe(true);
                                        Handler handler = ((SensorService) this.owner).handler;
                                        if (handler == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("handler");
                                            handler = null;
                                        }
                                        handler.postDelayed(this, 1000L);
                                        break;
                                    }
                                } else {
                                    // Reached when the window was already closed last tick, or
                                    // after the final probe has settled; the service stops and no
                                    // repost is made.
                                    sensorService3.stopSelf();
                                    break;
                                }
                            }
                        }
                        SensorService sensorService5 = (SensorService) this.owner;
                        // Saved for the next tick, where it tells whether the window has just
                        // closed.
                        sensorService5.observing = windowOpen;
                        Handler handler = sensorService5.handler;
                        if (handler == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("handler");
                            handler = null;
                        }
                        // Ticks every 10000 ms in upload mode or while the window is open,
                        // otherwise every 60000 ms.
                        handler.postDelayed(this, (z4 || windowOpen) ? 10000L : 60000L);
                        break;
                    }
                }
                break;
        }
    }
}
