/*
 * Long-click listener that opens the QR_DIAGNOSTIC screen and returns true, so the long press is
 * consumed.
 */
package app.pilot;

import android.view.View;

public final class DiagnosticLongClickListener implements View.OnLongClickListener {
    public final DeviceScreen screen;

    public DiagnosticLongClickListener(DeviceScreen deviceScreen) {
        this.screen = deviceScreen;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        this.screen.callbacks.invoke(Screen.QR_DIAGNOSTIC);
        return true;
    }
}
