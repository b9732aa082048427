/*
 * Snapshot of six permission and restriction flags that affect background work, with value
 * equality over all of them. isFullyAllowed condenses five of them into one yes or no.
 */
package app.pilot;

public final class AccessState {
    public final boolean runtimeNotification;
    public final boolean visibleNotification;
    public final boolean batteryExempt;
    public final boolean backgroundRestricted;
    public final boolean dataRestricted;
    public final boolean powerSaveMode;

    public AccessState(boolean runtimeNotification, boolean visibleNotification, boolean batteryExempt,
                       boolean backgroundRestricted, boolean dataRestricted, boolean powerSaveMode) {
        this.runtimeNotification = runtimeNotification;
        this.visibleNotification = visibleNotification;
        this.batteryExempt = batteryExempt;
        this.backgroundRestricted = backgroundRestricted;
        this.dataRestricted = dataRestricted;
        this.powerSaveMode = powerSaveMode;
    }

    /**
     * powerSaveMode plays no part here. For example, all three grants true and both restrictions
     * false gives true even in power save mode, while any one restriction gives false.
     */
    public final boolean isFullyAllowed() {
        return runtimeNotification && visibleNotification && batteryExempt && !backgroundRestricted && !dataRestricted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessState)) {
            return false;
        }
        AccessState state = (AccessState) other;
        return runtimeNotification == state.runtimeNotification
                && visibleNotification == state.visibleNotification
                && batteryExempt == state.batteryExempt
                && backgroundRestricted == state.backgroundRestricted
                && dataRestricted == state.dataRestricted
                && powerSaveMode == state.powerSaveMode;
    }

    @Override
    public final int hashCode() {
        int r = Boolean.hashCode(runtimeNotification);
        r = 31 * r + Boolean.hashCode(visibleNotification);
        r = 31 * r + Boolean.hashCode(batteryExempt);
        r = 31 * r + Boolean.hashCode(backgroundRestricted);
        r = 31 * r + Boolean.hashCode(dataRestricted);
        r = 31 * r + Boolean.hashCode(powerSaveMode);
        return r;
    }

    @Override
    public final String toString() {
        return "AccessState(runtimeNotification=" + runtimeNotification + ", visibleNotification="
                + visibleNotification + ", batteryExempt=" + batteryExempt + ", backgroundRestricted="
                + backgroundRestricted + ", dataRestricted=" + dataRestricted + ", powerSaveMode=" + powerSaveMode
                + ")";
    }
}
