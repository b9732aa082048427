/*
 * Full-screen dialog that hosts the welcome PairingPanel while the sensor is not bound. The panel
 * does its own outside-tap detection, so the window covers the whole screen, stays transparent and
 * only dims what lies behind it, as BubbleDialog does for the guide.
 */
package app.pilot;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public final class SetupDialog extends Dialog {
    public SetupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            Closeables.dimFullScreen(window);
        }
    }
}
