/*
 * Delivers a task outcome to a ScheduledAction. Failures always deliver null, and successes
 * deliver the response's token.
 */
package app.pilot;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import kotlin.Unit;

public final class ResultCallback implements OnFailureListener {
    public final int kind;
    public final ScheduledAction action;

    public ResultCallback(ScheduledAction action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onFailure(Exception exc) {
        switch (this.kind) {
            case 0:
                this.action.b(null);
                return;
            default:
                this.action.b(null);
                return;
        }
    }

    public Object b(Object value) {
        ScheduledAction action = this.action;
        IntegrityTokenResponse response = (IntegrityTokenResponse) value;
        // If reading the response or the delivery throws, the action is called again with null.
        try {
            action.b(response.token());
        } catch (Exception e) {
            action.b(null);
        } catch (LinkageError e) {
            action.b(null);
        }
        return Unit.INSTANCE;
    }
}
