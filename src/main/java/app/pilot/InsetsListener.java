/*
 * Adapts an insets callback: on each apply it reads the inset values for a fixed set of types,
 * optionally with the IME, and hands them to the stored callback.
 */
package app.pilot;

import android.view.View;

import callbacks.Callback;
import compat.InsetsCompat;
import compat.insets.InsetsCallback;
import compat.insets.WindowInsetsWrapper;
import kotlin.jvm.internal.Intrinsics;

public final class InsetsListener implements InsetsCallback {
    public final boolean includeIme;
    public final Callback insetsHandler;

    public InsetsListener(boolean z, Callback callback) {
        this.includeIme = z;
        this.insetsHandler = callback;
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsetsWrapper) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        // 647 selects the base inset types; 8 adds the IME when requested.
        int typeMask = (this.includeIme ? 8 : 0) | 647;
        // The insets are the combined values for every type in the mask.
        InsetsCompat insets = windowInsetsWrapper.platform.getInsets(typeMask);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        this.insetsHandler.invoke(insets);
        // The insets are passed on unchanged, so this listener does not consume them.
        return windowInsetsWrapper;
    }
}
