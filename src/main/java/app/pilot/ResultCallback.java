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
                this.action.invoke(null);
                return;
            default:
                this.action.invoke(null);
                return;
        }
    }

    public Object onSuccess(Object value) {
        ScheduledAction action = this.action;
        IntegrityTokenResponse response = (IntegrityTokenResponse) value;
        // If reading the response or the delivery throws, the action is called again with null.
        try {
            action.invoke(response.token());
        } catch (Exception e) {
            action.invoke(null);
        } catch (LinkageError e) {
            action.invoke(null);
        }
        return Unit.INSTANCE;
    }
}
