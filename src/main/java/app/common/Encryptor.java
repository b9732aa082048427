/*
 * Small callbacks of the screen and the integrity tracker, chosen by kind. Kind 2 cancels the
 * captured timeout. Kind 8 closes the captured guide dialog when the guide finishes. Kind 9 pads
 * the captured scroll view by the system-bar insets; kind 10 stores them in the captured consent
 * view and lays it out again.
 */
package app.common;

import android.app.Dialog;
import android.view.View;

import androidx.core.graphics.Insets;

import app.pilot.ConsentView;

import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class Encryptor implements Function0<Unit>, Function1<Object, Unit> {
    public final int kind;
    public final Object captured;

    public Encryptor(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Unit invoke() {
        ((Future<?>) captured).cancel(false);
        return Unit.INSTANCE;
    }

    @Override
    public Unit invoke(Object value) {
        switch (kind) {
            case 8:
                ((Dialog) captured).dismiss();
                break;
            case 9: {
                Insets insets = (Insets) value;
                ((View) captured).setPadding(insets.left, insets.top, insets.right, insets.bottom);
                break;
            }
            default: {
                Insets insets = (Insets) value;
                ConsentView view = (ConsentView) captured;
                view.leftPadding = insets.left;
                view.topPadding = insets.top;
                view.rightPadding = insets.right;
                view.bottomPadding = insets.bottom;
                view.requestLayout();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
