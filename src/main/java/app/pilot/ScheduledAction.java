/*
 * Binds a RequestTracker to an attestation. Depending on kind, invoke() either ends it or returns
 * isCurrent's result, and invoke(value) schedules delivery of a token string on the observer executor.
 */
package app.pilot;

import app.request.RequestHolder;

import kotlin.Unit;

public final class ScheduledAction {
    public final int kind;
    public final RequestTracker tracker;
    public final RequestHolder callback;

    public ScheduledAction(RequestTracker requestTracker, RequestHolder callback, int kind) {
        this.kind = kind;
        this.tracker = requestTracker;
        this.callback = callback;
    }

    public Object invoke() {
        switch (this.kind) {
            case 0:
                this.tracker.cancelRequest(this.callback);
                return Unit.INSTANCE;
            default:
                // RequestTask casts this result to Boolean, so that use requires a non-zero kind.
                return this.tracker.isCurrent(this.callback);
        }
    }

    public Object invoke(Object value) {
        RequestTracker requestTracker = this.tracker;
        RequestHolder callback = this.callback;
        String token = (String) value;
        try {
            ObserverExecutor observerExecutor = requestTracker.executor;
            observerExecutor.executor.execute(() -> requestTracker.deliver(callback, token));
        } catch (Exception e) {
            requestTracker.cancelRequest(callback);
        }
        return Unit.INSTANCE;
    }
}
