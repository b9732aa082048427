/*
 * Binds a RequestTracker to an attestation. Depending on kind, a() either ends it or returns
 * bind's result, and b() schedules delivery of a token string on the observer executor.
 */
package app.pilot;

import app.request.RequestHolder;

import kotlin.Unit;

public final class ScheduledAction {
    public final int kind;
    public final RequestTracker service;
    public final RequestHolder callback;

    public ScheduledAction(RequestTracker requestTracker, RequestHolder callback, int kind) {
        this.kind = kind;
        this.service = requestTracker;
        this.callback = callback;
    }

    public Object a() {
        switch (this.kind) {
            case 0:
                this.service.cancelRequest(this.callback);
                return Unit.INSTANCE;
            default:
                // RequestTask casts this result to Boolean, so that use requires a non-zero kind.
                return this.service.bind(this.callback);
        }
    }

    public Object b(Object value) {
        RequestTracker requestTracker = this.service;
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
