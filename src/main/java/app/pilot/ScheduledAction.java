/*
 * Binds a TokenService to a callback. Depending on kind, a() either runs listeners or returns
 * bind's result, and b() schedules delivery of a token string on the observer executor.
 */
package app.pilot;

import kotlin.Unit;

public final class ScheduledAction implements U.a_2, U.l_2 {
    public final int kind;
    public final TokenService service;
    public final L.g_2 callback;

    public ScheduledAction(TokenService tokenService, L.g_2 callback, int kind) {
        this.kind = kind;
        this.service = tokenService;
        this.callback = callback;
    }

    @Override
    public Object a() {
        switch (this.kind) {
            case 0:
                this.service.listeners(this.callback);
                return Unit.INSTANCE;
            default:
                // RequestTask casts this result to Boolean, so that use requires a non-zero kind.
                return this.service.bind(this.callback);
        }
    }

    @Override
    public Object b(Object obj) {
        TokenService tokenService = this.service;
        L.g_2 callback = this.callback;
        String str = (String) obj;
        try {
            ObserverExecutor observerExecutor = tokenService.observer;
            ActionRunnable actionRunnable = new ActionRunnable(tokenService, callback, str);
            observerExecutor.executor.execute(new TaskRunnable(0, actionRunnable));
        } catch (Exception e) {
            tokenService.listeners(callback);
        }
        return Unit.INSTANCE;
    }
}
