/*
 * Click listener that asks the screen's presenter for DETAILS when kind is 0, and for QR_COLLAPSE
 * for any other kind.
 */
package app.pilot;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final DeviceScreen screen;

    public ActionClickListener(DeviceScreen deviceScreen, int kind) {
        this.kind = kind;
        this.screen = deviceScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.screen.callbacks.invoke(Screen.DETAILS);
                break;
            default:
                this.screen.callbacks.invoke(Screen.QR_COLLAPSE);
                break;
        }
    }
}
