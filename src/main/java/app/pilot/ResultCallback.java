/*
 * Delivers a task outcome to a ScheduledAction. Failures always deliver null, and successes
 * deliver the response's a value.
 */
package app.pilot;

import kotlin.Unit;

public final class ResultCallback implements l.b_2, U.l_2 {
    public final int kind;
    public final ScheduledAction action;

    public ResultCallback(ScheduledAction action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void a(Exception exc) {
        switch (this.kind) {
            case 0:
                this.action.b(null);
                return;
            default:
                this.action.b(null);
                return;
        }
    }

    @Override
    public Object b(Object obj) {
        ScheduledAction action = this.action;
        m.l_2 response = (m.l_2) obj;
        // If reading the response or the delivery throws, the action is called again with null.
        try {
            action.b(response.a);
        } catch (Exception e) {
            action.b(null);
        } catch (LinkageError e) {
            action.b(null);
        }
        return Unit.INSTANCE;
    }
}
