/*
 * The traffic budget's rules for dropping a charge. Kind 6: the charge is the reservation of the
 * captured attempt. Kind 7: the charge is unreserved and has left the captured budget's window.
 */
package util;

import app.pilot.Charge;
import app.pilot.TrafficAttempt;
import app.pilot.TrafficBudget;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class IndexedLambda implements Function1<Charge, Boolean> {
    public final int kind;
    public final Object captured;

    public IndexedLambda(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Boolean invoke(Charge charge) {
        if (kind == 6) {
            return Intrinsics.areEqual(charge.reservation, ((TrafficAttempt) captured).attemptId);
        }
        TrafficBudget budget = (TrafficBudget) captured;
        return charge.reservation == null && charge.at < budget.logicalMs - TrafficBudget.WINDOW_MS;
    }
}
