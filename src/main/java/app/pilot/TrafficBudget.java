/*
 * Tracks mobile-data spending against a fixed byte budget, using cumulative tx/rx counter
 * snapshots taken within one boot. Each checkpoint or completed attempt compares the new snapshot
 * with the stored baseline, advances a logical clock by the elapsed gap, and appends the byte
 * growth as a timestamped charge unless the route is WIFI. When growth cannot be measured (invalid
 * snapshot, new boot, counters going backwards) it sets the uncertain flag and charges a larger
 * fixed amount instead. At most one attempt is pending at a time, and checkpoints are refused
 * while one is. toJson writes the state and the JSONObject constructor reads it back.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import util.IndexedLambda;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficBudget {
    /**
     * Total byte budget. snapshot reports LIMIT minus the sum of charges, floored at 0, and an
     * unmeasurable non-WIFI reading or a failed restore charges this whole amount.
     */
    private static final long LIMIT = 40_000_000L;
    /**
     * One hour in ms (3,600,000), the width of the buckets that compact merges unreserved charges
     * into.
     */
    private static final long BUCKET_MS = 60L * 60L * 1000L;
    /**
     * Upper bound on restored charge entries; compact merges the log once it grows past the same
     * 2,048.
     */
    private static final int MAX_CHARGES = 2_048;
    /** Charges older than this rolling window, in logical ms, no longer count against the budget. */
    public static final long WINDOW_MS = 30L * 24L * BUCKET_MS;

    /**
     * Ordered charge log. Each entry has a logical timestamp and a positive byte count, and
     * reservation entries also carry the attempt id they belong to.
     */
    public final ArrayList<Charge> charges = new ArrayList<>();
    /**
     * Logical clock in ms, advanced only by elapsed-time gaps between snapshots of the same boot,
     * so it never moves backwards; new charges are stamped with it.
     */
    public long logicalMs;
    /**
     * Last valid counter baseline, which deltas are measured from; null after an invalid snapshot.
     */
    public UidTrafficObservation checkpoint;
    public TrafficAttempt pending;
    /**
     * No method in this class sets it back to false once it is true.
     */
    public boolean uncertain;
    /**
     * Set only by releasePending with a valid closing snapshot and cleared by an invalid
     * checkpoint; onCheckpoint uses it to choose the size of the reset charge.
     */
    public boolean settledCheckpoint;

    /**
     * A null source leaves an empty budget with no baseline. Any parse or validation failure lands
     * in the single catch, which discards partial state and charges the full LIMIT, so a corrupt
     * save reports 0 remaining and uncertain.
     */
    public TrafficBudget(JSONObject source) {
        if (source != null) {
            try {
                if (source.getInt("version") != 1) throw new IllegalArgumentException("Failed requirement.");
                long restoredLogical = source.getLong("logicalMs");
                if (restoredLogical < 0) throw new IllegalArgumentException("Failed requirement.");
                logicalMs = restoredLogical;
                uncertain = source.getBoolean("uncertain");
                settledCheckpoint = source.optBoolean("settledCheckpoint", false);
                JSONObject savedCheckpoint = source.optJSONObject("checkpoint");
                if (savedCheckpoint != null) {
                    UidTrafficObservation restored = new UidTrafficObservation(
                        savedCheckpoint.getString("boot"),
                        savedCheckpoint.getLong("elapsed"),
                        savedCheckpoint.getLong("tx"),
                        savedCheckpoint.getLong("rx")
                    );
                    if (!isValidCheckpoint(restored)) throw new IllegalArgumentException("Failed requirement.");
                    checkpoint = restored;
                }
                JSONObject savedPending = source.optJSONObject("pending");
                if (savedPending != null) {
                    pending = new TrafficAttempt(savedPending.getString("id"),
                        NetworkRoute.valueOf(savedPending.getString("route")),
                        savedPending.getLong("reserved"));
                }
                // Charges are restored before the pending check below, because that check searches
                // them for the attempt's reservation.
                JSONArray array = source.getJSONArray("charges");
                if (array.length() > MAX_CHARGES) throw new IllegalArgumentException("Failed requirement.");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.getJSONObject(index);
                    long loggedAt = item.getLong("at");
                    long charged = item.getLong("bytes");
                    // Timestamps must lie within 0..logicalMs and amounts must be positive, the
                    // same ranges addCharge and compact produce.
                    if (loggedAt < 0 || loggedAt > logicalMs || charged <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // A missing key reads as the empty string and is stored as null, which is the
                    // form toJson writes by omitting the key.
                    String reservation = item.optString("reservation");
                    Intrinsics.checkNotNull(reservation);
                    charges.add(new Charge(loggedAt, charged, reservation.length() > 0 ? reservation : null));
                }
                if (pending != null) {
                    long reserved = pending.reservedBytes;
                    // The reservation must be between 1 and LIMIT bytes inclusive.
                    if (reserved < 1 || reserved >= 40_000_001L) throw new IllegalArgumentException("Failed requirement.");
                    // Wi-Fi attempts carry no mobile reservation; a mobile
                    // attempt must match exactly one reserved charge.
                    boolean valid = pending.route == NetworkRoute.WIFI;
                    if (!valid) {
                        int matching = 0;
                        for (Charge charge : charges) {
                            if (Intrinsics.areEqual(charge.reservation, pending.attemptId)) {
                                matching += 1;
                            }
                        }
                        valid = matching == 1;
                    }
                    if (!valid) throw new IllegalArgumentException("Failed requirement.");
                }
            } catch (Exception ignored) {
                charges.clear();
                logicalMs = 0;
                checkpoint = null;
                pending = null;
                uncertain = true;
                settledCheckpoint = false;
                charges.add(new Charge(0, LIMIT, null));
            }
        }
    }

    /**
     * Returns the combined tx+rx growth, or null when the pair can't be compared: either snapshot
     * is invalid, the boot ids differ, or elapsed time or a counter went backwards. Example: tx
     * 100→300 and rx 50→80 give 200 + 30 = 230.
     */
    public static Long bytesBetween(UidTrafficObservation previous, UidTrafficObservation current) {
        if (!isValidCheckpoint(previous) || !isValidCheckpoint(current)
            || !Intrinsics.areEqual(previous.bootId, current.bootId)
            || current.elapsedMs < previous.elapsedMs
            || current.txBytes < previous.txBytes
            || current.rxBytes < previous.rxBytes) {
            return null;
        }
        return saturatedAdd(current.txBytes - previous.txBytes, current.rxBytes - previous.rxBytes);
    }

    /**
     * For non-negative b, returns Long.MAX_VALUE instead of wrapping around:
     * saturatedAdd(Long.MAX_VALUE - 5, 10) gives Long.MAX_VALUE.
     */
    public static long saturatedAdd(long a, long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    public static boolean isValidCheckpoint(UidTrafficObservation snapshot) {
        return !StringsKt.isBlank(snapshot.bootId) && snapshot.elapsedMs >= 0
            && snapshot.txBytes >= 0 && snapshot.rxBytes >= 0;
    }

    /**
     * Records a standalone counter reading under this object's lock. UNKNOWN routes are charged
     * exactly like MOBILE, since only WIFI is exempt.
     */
    public void onCheckpoint(UidTrafficObservation snapshot, NetworkRoute route) {
        synchronized (this) {
            // Checkpoints and attempt completion share one baseline, so a checkpoint taken while
            // an attempt is open throws.
            if (pending != null) throw new IllegalArgumentException("traffic_attempt_pending");
            if (!isValidCheckpoint(snapshot)) {
                uncertain = true;
                if (route != NetworkRoute.WIFI) addCharge(LIMIT);
                checkpoint = null;
                settledCheckpoint = false;
                snapshot();
                return;
            }
            UidTrafficObservation previous = checkpoint;
            // This must run while checkpoint still holds the old baseline, because applyCheckpoint
            // measures the elapsed gap from it to advance logicalMs.
            applyCheckpoint(snapshot);
            if (previous != null) {
                Long delta = bytesBetween(previous, snapshot);
                if (delta == null) {
                    uncertain = true;
                    if (route != NetworkRoute.WIFI) {
                        // After a settled baseline, the charge is the new snapshot's full counter
                        // totals plus 98,304 (6 × 16,384); for example, tx 1,000 and rx 500 charge
                        // 99,804. Otherwise the full LIMIT is charged.
                        if (settledCheckpoint) {
                            addCharge(saturatedAdd(6L * 16_384L,
                                saturatedAdd(snapshot.txBytes, snapshot.rxBytes)));
                        } else {
                            addCharge(LIMIT);
                        }
                    }
                } else if (route != NetworkRoute.WIFI) {
                    addCharge(delta);
                }
            }
            // The reading becomes the baseline even when its delta was unusable, so the next
            // checkpoint measures from here.
            checkpoint = snapshot;
            snapshot();
        }
    }

    /**
     * Only the pending attempt, matched by id, route and reserved bytes, may be completed. Any
     * other attempt throws before state changes.
     */
    public void completeAttempt(TrafficAttempt attempt, UidTrafficObservation snapshot) {
        synchronized (this) {
            if (!Intrinsics.areEqual(pending, attempt)) throw new IllegalArgumentException("traffic_attempt_identity");
            releasePending(snapshot);
        }
    }

    /**
     * Settles the pending attempt against a closing snapshot; completeAttempt calls it while
     * holding this object's lock. checkNotNull throws when nothing is pending.
     */
    public final TrafficBudgetSnapshot releasePending(UidTrafficObservation snapshot) {
        TrafficAttempt attempt = pending;
        Intrinsics.checkNotNull(attempt);
        UidTrafficObservation previous = checkpoint;
        applyCheckpoint(snapshot);
        Long actual = previous == null ? null : bytesBetween(previous, snapshot);
        List<Charge> charges = this.charges;
        boolean wifiAttempt = attempt.route == NetworkRoute.WIFI;
        if (actual == null) {
            uncertain = true;
            // When usage is unknown, the attempt's reservation entries stay counted but lose their
            // id and are restamped at the current logical time. A non-WIFI attempt with a valid
            // closing snapshot also pays that snapshot's full tx+rx totals.
            for (int index = 0; index < charges.size(); index++) {
                if (Intrinsics.areEqual(charges.get(index).reservation, attempt.attemptId)) {
                    charges.set(index, new Charge(logicalMs, charges.get(index).bytes, null));
                }
            }
            if (!wifiAttempt && isValidCheckpoint(snapshot)) {
                addCharge(saturatedAdd(snapshot.txBytes, snapshot.rxBytes));
            }
        } else if (!wifiAttempt) {
            CollectionsKt.removeAll(charges, new IndexedLambda(6, attempt));
            // The measured growth is charged only for non-WIFI attempts.
            addCharge(actual);
        }
        // An invalid boundary must not become the next baseline.
        checkpoint = isValidCheckpoint(snapshot) ? snapshot : null;
        pending = null;
        settledCheckpoint = checkpoint != null;
        compact();
        return snapshot();
    }

    /**
     * Appends a charge stamped at the current logicalMs. Zero or negative amounts are dropped, and
     * the log is compacted after every call.
     */
    public final void addCharge(long bytes) {
        if (bytes > 0) charges.add(new Charge(logicalMs, bytes, null));
        compact();
    }

    /**
     * Advances the logical clock from the stored baseline without replacing it; callers assign
     * checkpoint afterwards. Example: a baseline elapsed of 5,000 and a snapshot elapsed of 65,000
     * in the same boot add 60,000 ms.
     */
    public final void applyCheckpoint(UidTrafficObservation snapshot) {
        if (!isValidCheckpoint(snapshot)) {
            uncertain = true;
            return;
        }
        UidTrafficObservation current = checkpoint;
        if (current != null && Intrinsics.areEqual(current.bootId, snapshot.bootId)
            && snapshot.elapsedMs >= current.elapsedMs) {
            logicalMs = saturatedAdd(logicalMs, snapshot.elapsedMs - current.elapsedMs);
        } else if (current != null) {
            uncertain = true;
        }
        CollectionsKt.removeAll(charges, new IndexedLambda(7, this));
    }

    /**
     * Keeps the log bounded. Above 2,048 entries, unreserved charges are merged into per-hour
     * totals, while reserved charges are kept individually after the merged ones.
     */
    public final void compact() {
        List<Charge> log = charges;
        CollectionsKt.removeAll(log, new IndexedLambda(7, this));
        if (log.size() <= 2_048) return;
        ArrayList<Charge> reserved = new ArrayList<>();
        for (Charge charge : log) if (charge.reservation != null) reserved.add(charge);
        ArrayList<Charge> aggregate = new ArrayList<>();
        for (Charge charge : log) {
            if (charge.reservation == null) aggregate.add(charge);
        }
        LinkedHashMap<Long, List<Charge>> buckets = new LinkedHashMap<>();
        for (Charge charge : aggregate) {
            // The key is the end of the charge's hour, capped at logicalMs. Example: a charge at
            // 5,400,000 falls in 3,600,000..7,200,000 and is keyed 7,200,000, or 6,000,000 if
            // logicalMs is 6,000,000.
            long start = charge.at / BUCKET_MS * BUCKET_MS;
            long endingAt = Math.min(logicalMs, saturatedAdd(start, BUCKET_MS));
            // LinkedHashMap keeps buckets in the order their first charge appeared.
            List<Charge> bucket = buckets.get(endingAt);
            if (bucket == null) { bucket = new ArrayList<Charge>(); buckets.put(endingAt, bucket); }
            bucket.add(charge);
        }
        ArrayList<Charge> compressed = new ArrayList<>(buckets.size());
        for (Map.Entry<Long, List<Charge>> entry : buckets.entrySet()) {
            long bucketBytes = 0;
            for (Charge charge : entry.getValue()) bucketBytes = saturatedAdd(bucketBytes, charge.bytes);
            // The merged charge is stamped with its bucket end, which never exceeds logicalMs, so
            // it still passes the restore check.
            compressed.add(new Charge(entry.getKey(), bucketBytes, null));
        }
        log.clear();
        log.addAll(compressed);
        log.addAll(reserved);
    }

    /**
     * Sums every charge with saturation and floors the remainder at 0; for example, 45,000,000
     * charged bytes report 0 remaining.
     */
    public final synchronized TrafficBudgetSnapshot snapshot() {
        CollectionsKt.removeAll(charges, new IndexedLambda(7, this));
        long charged = 0;
        for (Charge charge : charges) charged = saturatedAdd(charged, charge.bytes);
        return new TrafficBudgetSnapshot(charged, Math.max(0, LIMIT - charged), uncertain);
    }

    /**
     * Compacts the log first, then writes the same keys the constructor reads.
     */
    public final synchronized JSONObject toJson() throws JSONException {
        compact();
        JSONArray chargeItems = new JSONArray();
        for (Charge charge : charges) {
            JSONObject item = new JSONObject().put("at", charge.at).put("bytes", charge.bytes);
            String reservation = charge.reservation;
            if (reservation != null) item.put("reservation", reservation);
            chargeItems.put(item);
        }
        JSONObject root = new JSONObject()
            .put("version", 1)
            .put("logicalMs", logicalMs)
            .put("uncertain", uncertain)
            .put("settledCheckpoint", settledCheckpoint)
            .put("charges", chargeItems);
        UidTrafficObservation saved = checkpoint;
        if (saved != null) {
            root.put("checkpoint", new JSONObject()
                .put("boot", saved.bootId)
                .put("elapsed", saved.elapsedMs)
                .put("tx", saved.txBytes)
                .put("rx", saved.rxBytes));
        }
        TrafficAttempt inFlight = pending;
        if (inFlight != null) {
            root.put("pending", new JSONObject()
                .put("id", inFlight.attemptId)
                .put("route", inFlight.route.name())
                .put("reserved", inFlight.reservedBytes));
        }
        return root;
    }

}
