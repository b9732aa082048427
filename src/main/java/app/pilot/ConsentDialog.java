/*
 * A themed Dialog whose whole content is a ConsentView, with its own outside-tap handling that
 * runs the dismiss handler when a tap misses the visible surface and icon. dispatchTouchEvent
 * sorts each gesture on its DOWN event, and onStart sets the window's size and dim once the window
 * exists.
 */
package app.pilot;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;

import android.app.Activity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import ua.callatix.sensor.pilot.R;

public final class ConsentDialog extends Dialog {
    /**
     * Set on each DOWN and kept for the rest of the gesture, so the whole gesture is consumed here
     * when it started outside.
     */
    public boolean touchOutside;
    public final Function0<Unit> listener;
    public final ConsentView contentView;

    public ConsentDialog(Activity activity, Function0<Unit> onAccept, Function0<Unit> onDismiss, Function0<Unit> onPolicyLink) {
        super(activity, R.style.ConsentDialogTheme);
        this.listener = onDismiss;
        ConsentView consentView = new ConsentView(activity, onAccept, onDismiss, onPolicyLink);
        this.contentView = consentView;
        // Feature 1 removes the window title, which must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(consentView);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnCancelListener(new DialogCancelListener(1, this));
        setOnKeyListener(new BackKeyListener(1, this));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The touch is outside unless it hits a visible surface or icon on screen.
            List<Integer> targetIds = CollectionsKt.listOf(new Integer[]{R.id.consent_surface, R.id.consent_icon});
            boolean outside = true;
            Iterator<Integer> iterator = targetIds.iterator();
            while (iterator.hasNext()) {
                int id = iterator.next();
                View view = this.contentView.findViewById(id);
                int[] location = new int[2];
                // Screen coordinates are compared with the event's raw position, since the dialog
                // window need not cover the whole screen.
                view.getLocationOnScreen(location);
                // Hidden views are skipped, so a tap over a view that is not shown counts as
                // outside.
                if (view.isShown()) {
                    Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                    if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        outside = false;
                        break;
                    }
                }
            }
            this.touchOutside = outside;
        }
        if (this.touchOutside) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                this.touchOutside = false;
                // The listener runs only on release, and only for gestures that started outside.
                this.listener.invoke();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                this.touchOutside = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // The transparent window background leaves all drawing to ConsentView.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is the smaller of 90% of the screen width and 560 dp: 1080 px at density 3
        // gives min(972, 1680) = 972 px.
        int width = Math.min(MathKt.roundToInt(window.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f), MathKt.roundToInt(560 * window.getContext().getResources().getDisplayMetrics().density));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Flag 2 dims what lies behind the dialog, by the amount set on the next line.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.45f);
        Closeables.setupWindow(window, false);
        // Mode 16 resizes the window when the soft keyboard appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
