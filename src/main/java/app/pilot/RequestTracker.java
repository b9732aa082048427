/*
 * Runs the integrity attestation of a confirmed Wi-Fi binding: one at a time (inFlight), at most
 * once a day of elapsed time on one boot (the cadence), and given up after 60 s. A token
 * is handed to replay only while the attestation's observation still holds; every end clears the
 * timeout and inFlight.
 */
package app.pilot;

import app.device.DeviceState;
import app.request.RequestHolder;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RequestTracker {
    public final Function0 enabled;
    public final Function0 time;
    public final Function1 bindingCheck;
    public final TransportManager cadence;
    public final ObserverExecutor executor;
    public final DeviceState integrity;
    public final Function2 replay;
    public final AtomicBoolean inFlight = new AtomicBoolean();

    public RequestTracker(Function0 enabled, Function0 time, Function1 bindingCheck, TransportManager cadence,
                          ObserverExecutor executor, DeviceState integrity, Function2 replay) {
        this.enabled = enabled;
        this.time = time;
        this.bindingCheck = bindingCheck;
        this.cadence = cadence;
        this.executor = executor;
        this.integrity = integrity;
        this.replay = replay;
    }

    /** Whether the observation behind the holder still holds on the current network. */
    public boolean observationHolds(RequestHolder holder) {
        return (Boolean) bindingCheck.invoke(holder.observation);
    }

    public Boolean isCurrent(RequestHolder holder) {
        return inFlight.get() && observationHolds(holder);
    }

    /** Ends the attestation: its timeout is cancelled and the next one may start. */
    public void cancelRequest(RequestHolder holder) {
        Function0<?> cancel = holder.cancelHandle;
        if (cancel != null) cancel.invoke();
        inFlight.set(false);
    }

    /** Replays the observation with the token while it still holds, then ends the attestation. */
    public void deliver(RequestHolder holder, String token) {
        try {
            if (token != null && isCurrent(holder)) replay.invoke(holder.observation, token);
        } finally {
            cancelRequest(holder);
        }
    }
}
