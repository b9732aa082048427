/*
 * Full-screen dialog that hosts the welcome PairingPanel while the sensor is not bound. The panel
 * does its own outside-tap detection, so the window covers the whole screen, stays transparent and
 * only dims what lies behind it, as BubbleDialog does for the guide.
 */
package app.pilot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class SetupDialog extends Dialog {
    public SetupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            Closeables.applyWindowFlags(window, true);
        }
    }
}
