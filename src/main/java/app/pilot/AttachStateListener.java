/*
 * One-shot listener that asks for window insets as soon as a view becomes attached, for views that
 * were not yet attached when their insets listener was installed.
 */
package app.pilot;

import android.view.View;

import androidx.core.view.ViewCompat;
import kotlin.jvm.internal.Intrinsics;

/** Requests insets once the view is attached, then removes itself. */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewAttachedToWindow(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // It removes itself before requesting insets, so a later detach and re-attach does not
        // request them again.
        v.removeOnAttachStateChangeListener(this);
        ViewCompat.requestApplyInsets(v);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
    }
}
