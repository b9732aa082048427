/*
 * Immutable result of TrafficBudget.snapshot, holding the saturated sum of all charges, the budget
 * left, and whether accounting became uncertain.
 */
package app.pilot;

public final class TrafficBudgetSnapshot {
    /**
     * Includes the reservation entries of pending attempts as well as measured usage.
     */
    public final long mobileBytes;
    /**
     * Floored at 0, so it is never negative even when charges exceed the limit.
     */
    public final long remainingBytes;
    /**
     * Copies TrafficBudget.uncertain at the moment of the snapshot.
     */
    public final boolean accountingUncertain;

    public TrafficBudgetSnapshot(long mobileBytes, long remainingBytes, boolean accountingUncertain) {
        this.mobileBytes = mobileBytes;
        this.remainingBytes = remainingBytes;
        this.accountingUncertain = accountingUncertain;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TrafficBudgetSnapshot)) return false;
        TrafficBudgetSnapshot that = (TrafficBudgetSnapshot) other;
        return this.mobileBytes == that.mobileBytes
                   && this.remainingBytes == that.remainingBytes
                   && this.accountingUncertain == that.accountingUncertain;
    }

    @Override
    public final int hashCode() {
        return (31 * ((31 * Long.hashCode(this.mobileBytes)) + Long.hashCode(this.remainingBytes))) + Boolean.hashCode(this.accountingUncertain);
    }

    @Override
    public final String toString() {
        return "TrafficBudgetSnapshot(mobileBytes=" + this.mobileBytes + ", remainingBytes=" + this.remainingBytes + ", accountingUncertain=" + this.accountingUncertain + ")";
    }
}
