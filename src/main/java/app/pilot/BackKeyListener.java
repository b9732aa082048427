/*
 * Dialog key listener that, depending on kind, routes the back key to either a dismiss
 * handler or a ConsentDialog's listener.
 */
package app.pilot;

import android.content.DialogInterface;
import android.view.KeyEvent;

import kotlin.jvm.functions.Function0;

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
                    ((Function0) this.target).invoke();
                    return true;
                }
                // The back key-down is also consumed, so the dialog's default back handling never
                // runs. Other keys are left to the dialog.
                return keyCode == 4;
            default:
                if (keyCode == 4 && keyEvent.getAction() == 1) {
                    ((ConsentDialog) this.target).listener.invoke();
                    return true;
                }
                return keyCode == 4;
        }
    }
}
