/*
 * Dialog key listener that, depending on kind, routes the back key to either an
 * EventStreamSubscriber dismiss or a ConsentDialog's onDismiss action.
 */
package app.pilot;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final int kind;
    public final Object target;

    public BackKeyListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Acts on the back key when it is released and consumes every back key event.
    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP, so the action runs once
                // per press, on release.
                if (keyCode == 4 && keyEvent.getAction() == 1) {
                    ((EventStreamSubscriber) this.target).dismiss();
                    return true;
                }
                // The back key-down is also consumed, so the dialog's default back handling never
                // runs. Other keys are left to the dialog.
                return keyCode == 4;
            default:
                if (keyCode == 4 && keyEvent.getAction() == 1) {
                    ((ConsentDialog) this.target).onDismiss.a();
                    return true;
                }
                return keyCode == 4;
        }
    }
}
