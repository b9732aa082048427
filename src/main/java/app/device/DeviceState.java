/*
 * The device's integrity attestation client: asks the Play Integrity service for a token bound to
 * a nonce, and delivers it on the observer executor.
 */
package app.device;

import android.content.Context;

import app.pilot.ObserverExecutor;
import app.pilot.RequestTask;
import app.pilot.ScheduledAction;

import com.google.android.play.core.integrity.IntegrityManagerFactory;

public final class DeviceState {
    public final Context context;
    public final ObserverExecutor executor;

    public DeviceState(Context context, ObserverExecutor executor) {
        this.context = context;
        this.executor = executor;
    }

    /** Requests a token for the nonce when availability allows it; the sink gets it, or null. */
    public void submit(String nonce, ScheduledAction availability, ScheduledAction sink) {
        new RequestTask(availability, sink, nonce, this).requestToken(IntegrityManagerFactory.create(context));
    }
}
