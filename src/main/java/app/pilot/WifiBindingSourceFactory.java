/*
 * Serves two roles for a WifiBindingTracker. As a no-argument function it assembles the
 * RequestTracker that the tracker's trackerLazy holds. As a one-argument function it checks an
 * SignedToken observation against the current network. The assembled RequestTracker receives a fresh
 * factory for the same tracker as its binding check, so its checks run through invoke(Object).
 */
package app.pilot;

import android.content.Context;

import app.device.DeviceState;
import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class WifiBindingSourceFactory implements Function0, Function1 {
    public final WifiBindingTracker tracker;

    public WifiBindingSourceFactory(WifiBindingTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public Object invoke() {
        WifiBindingTracker tracker = this.tracker;
        // References to the tracker's enabled, time and replay members let the RequestTracker
        // reach back into this tracker.
        SignedRequestTask enabled = new SignedRequestTask(0, tracker, WifiBindingTracker.class, "enabled", "enabled()Z", 1);
        SignedRequestTask time = new SignedRequestTask(0, tracker, WifiBindingTracker.class, "time", "time()Lexample/app/sensor/pilot/IntegrityTime;", 2);
        WifiBindingSourceFactory bindingCheck = new WifiBindingSourceFactory(tracker);
        Context context = tracker.store.context;
        TransportManager transportManager = new TransportManager(context);
        Lazy executorLazy = tracker.executorLazy;
        ObserverExecutor executor = (ObserverExecutor) executorLazy.getValue();
        OutboxDatabase store = tracker.store;
        ObserverExecutor stateExecutor = (ObserverExecutor) executorLazy.getValue();
        // A separate DeviceState is built on the tracker's context with the executor taken from
        // executorLazy.
        DeviceState state = new DeviceState(store.context, stateExecutor);
        SignedRequestTask replay = new SignedRequestTask(2, tracker, WifiBindingTracker.class, "replay", "replay(Lexample/app/sensor/pilot/IntegrityObservation;Ljava/lang/String;)V", 3);
        return new RequestTracker(enabled, time, bindingCheck, transportManager, executor, state, replay);
    }

    /**
     * Looks up the active network that matches the observation's handle and validates the binding
     * on it. No match passes null, which isWifiBindingValid rejects.
     */
    @Override
    public Object invoke(Object value) {
        SignedToken observation = (SignedToken) value;
        Intrinsics.checkNotNullParameter(observation, "observation");
        return this.tracker.isWifiBindingValid(observation, this.tracker.findMatchingNetwork(observation));
    }
}
