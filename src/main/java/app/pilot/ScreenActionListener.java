/*
 * Click listener that, on every click, asks the screen's presenter to show the target screen fixed
 * at construction.
 */
package app.pilot;

import android.view.View;

public final class ScreenActionListener implements View.OnClickListener {
    public final DeviceScreen screen;
    public final Screen target;

    public ScreenActionListener(DeviceScreen deviceScreen, Screen screen) {
        this.screen = deviceScreen;
        this.target = screen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.screen.callbacks.invoke(this.target);
    }
}
