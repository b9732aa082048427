/*
 * Adapts an insets callback: on each apply it reads the inset values for a fixed set of types,
 * optionally with the IME, and hands them to the stored callback.
 */
package app.pilot;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final boolean includeIme;
    public final Function1<? super Insets, Unit> insetsHandler;

    public InsetsListener(boolean includeIme, Function1<? super Insets, Unit> callback) {
        this.includeIme = includeIme;
        this.insetsHandler = callback;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        // 647 selects the base inset types; 8 adds the IME when requested.
        int typeMask = (this.includeIme ? 8 : 0) | 647;
        // The insets are the combined values for every type in the mask.
        Insets insets = windowInsets.getInsets(typeMask);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        this.insetsHandler.invoke(insets);
        // The insets are passed on unchanged, so this listener does not consume them.
        return windowInsets;
    }
}
