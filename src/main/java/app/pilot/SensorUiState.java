/*
 * Immutable snapshot of what the sensor screen shows, with getters that turn raw flags into
 * display text and short kind strings. Status and details text depend on enabled, bound, offline,
 * pending and access, while the QR getters combine the qr fields. equals, hashCode and toString
 * cover every stored field, and hashCode and toString also include a configured flag that is fixed
 * to true and has no field. copy$default builds a changed copy for the few values it accepts.
 */
package app.pilot;

import kotlin.text.StringsKt;

import kotlin.collections.SetsKt;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public final class SensorUiState {
    public final AccessState access;
    public final String addressLabel;
    public final boolean bound;
    public final boolean details;
    public final boolean enabled;
    public final boolean offline;
    public final boolean oem;
    /**
     * Expected to be on or off; any other value, including null, reads as unknown in getPowerState
     * and as the unknown label in getPowerLabel.
     */
    public final String power;
    /**
     * Queue count shown in the status text; any positive value turns the status kind into send.
     */
    public final int pending;
    public final boolean qrAvailable;
    public final boolean qrCollapsed;
    public final boolean qrError;
    public final boolean qrLoading;
    /**
     * Non-null means a retry is scheduled, which makes getQrVisible true while no code is
     * available.
     */
    public final Integer qrRetrySeconds;
    /**
     * Null means no countdown; exactly 0 counts as timed out.
     */
    public final Integer qrSeconds;
    public final long qrRevision;
    public final String manualCode;
    /**
     * The dash value marks that no signal has been seen yet.
     */
    public final String signalTime;
    public final String signalTimeFull;
    public final boolean qrVisible;
    public final boolean statusKnown;
    /**
     * Must be non-null, because equals, hashCode and several getters call methods on it directly.
     */
    public final String subscriptionState;

    /**
     * Checks run in order: unknown status first, then unbound, then the label. A null label, or
     * a blank one, gives the unavailable text.
     */
    public final String getAddressText() {
        if (!this.statusKnown) {
            return "Перевіряємо підключення…";
        }
        if (!this.bound) {
            return "Підключіть датчик";
        }
        String label = this.addressLabel;
        return (label == null || StringsKt.isBlank(label)) ? "Адреса недоступна" : label;
    }

    /**
     * The first matching rule wins. A problem without pending attention gives notice, and usable
     * with attention gives monitor. A running, bound sensor with no problem that is offline or has
     * queued items gives retry, and anything else gives none. Example: enabled, bound, full
     * access, offline, pending 0 gives retry.
     */
    public final String getDetailsKind() {
        if (hasProblem() && !getAttentionNeeded$app_pilot_release()) {
            return "notice";
        }
        if (isUsable() && getAttentionNeeded$app_pilot_release()) {
            return "monitor";
        }
        if (this.enabled && this.bound && !hasProblem() && (this.offline || this.pending > 0)) {
            return "retry";
        }
        return "none";
    }

    public final boolean hasProblem() {
        return getNoAccess() || this.access.powerSaveMode;
    }

    /**
     * Only a stopped, bound sensor with full access whose subscription is neither expired nor
     * inactive needs attention. A running sensor always gives false.
     */
    public final boolean getAttentionNeeded$app_pilot_release() {
        if (!this.enabled && this.bound && !getNoAccess()) {
            String state = this.subscriptionState;
            if (!state.equals("expired") && !state.equals("inactive")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in priority order, so an enabled but unbound sensor reports waiting with its queue
     * count even when offline. Example: enabled, bound, online, signalTime 12:30 and pending 2
     * gives the queue text with 2; with pending 0 it gives the signal text with 12:30.
     */
    public final String getStatusText() {
        boolean enabled = this.enabled;
        boolean bound = this.bound;
        if (!bound && !enabled) {
            return "Не підключено";
        }
        if (!enabled) {
            if (getNoAccess()) {
                return "Потрібні дозволи";
            }
            return "Датчик зупинено";
        }
        int pending = this.pending;
        if (!bound) {
            return "Очікує підключення · " + pending + " в черзі";
        }
        if (this.offline) {
            return "Зв’язок втрачено · " + pending + " в черзі";
        }
        String signalTime = this.signalTime;
        // Waiting for the first signal outranks the queue, so queued items are not shown until a
        // signal time exists.
        if (signalTime.equals("—")) {
            return "Очікуємо перший сигнал";
        }
        if (pending > 0) {
            return pending + " в черзі";
        }
        return "Сигнал о ".concat(signalTime);
    }

    /**
     * Reduces power to on, off or unknown; a null power, or any value not in the list built from
     * on and off, becomes unknown.
     */
    public final String getPowerState() {
        String state = this.power;
        if (state != null && !SetsKt.setOf(new String[]{"on", "off"}).contains(state)) {
            state = null;
        }
        return state != null ? state : "unknown";
    }

    public final boolean getNoAccess() {
        return !this.access.isFullyAllowed();
    }

    /**
     * The QR placeholder shows only while no code is available and it is loading, waiting to retry
     * or has failed.
     */
    public final boolean isQrPlaceholderShown() {
        return !this.qrAvailable && (this.qrLoading || this.qrRetrySeconds != null || this.qrError);
    }

    /**
     * True with full access, or when the sensor runs even without it.
     */
    public final boolean isUsable() {
        return !getNoAccess() || this.enabled;
    }

    public final boolean isQrTimedOut() {
        Integer seconds = this.qrSeconds;
        return seconds != null && seconds.intValue() == 0;
    }

    public final boolean needsAttention() {
        return !this.enabled || this.offline || !this.bound;
    }

    /**
     * Expiry counts only when bound, so an unbound sensor never reports an expired QR.
     */
    public final boolean getQrExpired$app_pilot_release() {
        return this.bound && Intrinsics.areEqual(this.subscriptionState, "expired");
    }

    /**
     * Needs a bound sensor whose subscription is neither expired nor inactive and that is running
     * or still has queued items. Example: stopped, bound, pending 3 gives true.
     */
    public final boolean isMonitorAvailable() {
        if (this.bound) {
            String state = this.subscriptionState;
            if (!Intrinsics.areEqual(state, "expired") && !Intrinsics.areEqual(state, "inactive")
                    && (this.enabled || this.pending > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yields warning, send, unknown, pause or the power state. A running, bound, online sensor
     * with nothing queued shows its power state: power off gives off, and power null gives
     * unknown.
     */
    public final String getStatusKind() {
        if (this.enabled) {
            if (this.bound) {
                if (this.offline) {
                    return "warning";
                }
                return this.pending > 0 ? "send" : getPowerState();
            }
            return "unknown";
        }
        if (getNoAccess()) {
            return "warning";
        }
        return "pause";
    }

    /**
     * off gives the battery label, on gives the mains label, and anything else gives the unknown
     * label.
     */
    public final String getPowerLabel() {
        Collection knownStates = SetsKt.setOf(new String[]{"on", "off"});
        String state = this.power;
        if (!knownStates.contains(state)) {
            return "Стан невідомий";
        }
        if (Intrinsics.areEqual(state, "off")) {
            return "Від батареї";
        }
        return "Від мережі";
    }

    /**
     * Collapsing always hides the code; otherwise the code is needed when qrVisible is set or the
     * sensor is not bound.
     */
    public final boolean needsQrCode() {
        return !this.qrCollapsed && (this.qrVisible || !this.bound);
    }

    /**
     * Compares all 22 stored fields. Nullable ones go through Intrinsics.areEqual, and non-null
     * references call equals directly.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SensorUiState)) {
            return false;
        }
        SensorUiState other = (SensorUiState) obj;
        if (this.enabled != other.enabled || this.bound != other.bound || !Intrinsics.areEqual(this.power, other.power) || this.pending != other.pending || this.offline != other.offline || !this.signalTime.equals(other.signalTime) || !this.signalTimeFull.equals(other.signalTimeFull) || !this.access.equals(other.access) || this.oem != other.oem || this.details != other.details || this.qrVisible != other.qrVisible || this.qrAvailable != other.qrAvailable || this.qrLoading != other.qrLoading || !Intrinsics.areEqual(this.qrSeconds, other.qrSeconds) || this.qrRevision != other.qrRevision || !Intrinsics.areEqual(this.manualCode, other.manualCode) || this.qrCollapsed != other.qrCollapsed || this.statusKnown != other.statusKnown || !Intrinsics.areEqual(this.addressLabel, other.addressLabel) || !this.subscriptionState.equals(other.subscriptionState) || this.qrError != other.qrError || !Intrinsics.areEqual(this.qrRetrySeconds, other.qrRetrySeconds)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the arguments as given with no checks, so the caller must pass non-null signalTime,
     * signalTimeFull, access and subscriptionState.
     */
    public SensorUiState(boolean enabled, boolean bound, String power, int pending, boolean offline, String signalTime, String signalTimeFull, AccessState access, boolean oem, boolean details, boolean qrVisible, boolean qrAvailable, boolean qrLoading, Integer qrSeconds, long qrRevision, String manualCode, boolean qrCollapsed, boolean statusKnown, String addressLabel, String subscriptionState, boolean qrError, Integer qrRetrySeconds) {
        this.enabled = enabled;
        this.bound = bound;
        this.power = power;
        this.pending = pending;
        this.offline = offline;
        this.signalTime = signalTime;
        this.signalTimeFull = signalTimeFull;
        this.access = access;
        this.oem = oem;
        this.details = details;
        this.qrVisible = qrVisible;
        this.qrAvailable = qrAvailable;
        this.qrLoading = qrLoading;
        this.qrSeconds = qrSeconds;
        this.qrRevision = qrRevision;
        this.manualCode = manualCode;
        this.qrCollapsed = qrCollapsed;
        this.statusKnown = statusKnown;
        this.addressLabel = addressLabel;
        this.subscriptionState = subscriptionState;
        this.qrError = qrError;
        this.qrRetrySeconds = qrRetrySeconds;
    }

    // Bits of mask select which values are taken from state instead of the arguments or the fixed defaults.
    public static SensorUiState copy$default(SensorUiState state, boolean enabled, long qrRevision, boolean statusKnown, int mask) {
        // Example: mask 2 | 32768 keeps enabled and qrRevision from state, resets qrVisible,
        // qrAvailable and qrLoading to false and qrCollapsed to true, and takes statusKnown from
        // the argument.
        boolean newEnabled = (mask & 2) != 0 ? state.enabled : enabled;
        // Fields without a mask bit are always copied from state unchanged.
        String signalTime = state.signalTime;
        String signalTimeFull = state.signalTimeFull;
        AccessState access = state.access;
        boolean qrVisible = (mask & 2048) != 0 ? state.qrVisible : false;
        boolean qrAvailable = (mask & 4096) != 0 ? state.qrAvailable : false;
        boolean qrLoading = (mask & 8192) != 0 ? state.qrLoading : false;
        long newQrRevision = (mask & 32768) != 0 ? state.qrRevision : qrRevision;
        boolean qrCollapsed = (mask & 131072) != 0 ? state.qrCollapsed : true;
        if ((mask & 262144) != 0) {
            statusKnown = state.statusKnown;
        }
        String subscriptionState = state.subscriptionState;
        return new SensorUiState(newEnabled, state.bound, state.power, state.pending, state.offline, signalTime, signalTimeFull, access, state.oem, state.details, qrVisible, qrAvailable, qrLoading, state.qrSeconds, newQrRevision, state.manualCode, qrCollapsed, statusKnown, state.addressLabel, subscriptionState, state.qrError, state.qrRetrySeconds);
    }

    @Override
    public final int hashCode() {
        // The first term stands for the configured flag, which is always true.
        int result = Boolean.hashCode(true) * 31;
        // Uses the usual 31-multiplier chain in the same field order as equals; null strings and
        // Integers add 0.
        result = (Boolean.hashCode(this.enabled) + result) * 31;
        result = (Boolean.hashCode(this.bound) + result) * 31;
        String power = this.power;
        result = (result + (power == null ? 0 : power.hashCode())) * 31;
        result = (Integer.hashCode(this.pending) + result) * 31;
        result = (Boolean.hashCode(this.offline) + result) * 31;
        result = (this.signalTime.hashCode() + result) * 31;
        result = (this.signalTimeFull.hashCode() + result) * 31;
        result = (this.access.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.oem) + result) * 31;
        result = (Boolean.hashCode(this.details) + result) * 31;
        result = (Boolean.hashCode(this.qrVisible) + result) * 31;
        result = (Boolean.hashCode(this.qrAvailable) + result) * 31;
        result = (Boolean.hashCode(this.qrLoading) + result) * 31;
        Integer qrSeconds = this.qrSeconds;
        result = (result + (qrSeconds == null ? 0 : qrSeconds.hashCode())) * 31;
        result = (Long.hashCode(this.qrRevision) + result) * 31;
        String manualCode = this.manualCode;
        result = (result + (manualCode == null ? 0 : manualCode.hashCode())) * 31;
        result = (Boolean.hashCode(this.qrCollapsed) + result) * 31;
        result = (Boolean.hashCode(this.statusKnown) + result) * 31;
        String addressLabel = this.addressLabel;
        result = (result + (addressLabel == null ? 0 : addressLabel.hashCode())) * 31;
        result = (this.subscriptionState.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.qrError) + result) * 31;
        Integer qrRetrySeconds = this.qrRetrySeconds;
        return result + (qrRetrySeconds != null ? qrRetrySeconds.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints the SensorUi name and the fixed configured=true before the stored fields.
        return "SensorUi(configured=true, enabled=" + this.enabled + ", bound=" + this.bound + ", power=" + this.power
                + ", pending=" + this.pending + ", offline=" + this.offline + ", signalTime=" + this.signalTime
                + ", signalTimeFull=" + this.signalTimeFull + ", access=" + this.access + ", oem=" + this.oem
                + ", details=" + this.details + ", qrVisible=" + this.qrVisible + ", qrAvailable=" + this.qrAvailable
                + ", qrLoading=" + this.qrLoading + ", qrSeconds=" + this.qrSeconds + ", qrRevision=" + this.qrRevision
                + ", manualCode=" + this.manualCode + ", qrCollapsed=" + this.qrCollapsed + ", statusKnown="
                + this.statusKnown + ", addressLabel=" + this.addressLabel + ", subscriptionState="
                + this.subscriptionState + ", qrError=" + this.qrError + ", qrRetrySeconds=" + this.qrRetrySeconds + ")";
    }
}
