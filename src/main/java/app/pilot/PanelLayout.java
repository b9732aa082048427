/*
 * A FrameLayout whose kind picks its owner. Kind 1 belongs to a DeviceScreen and is the plain
 * frame of the QR panel; its children overlap, and the screen sets its background. Kind 0 is the
 * consent surface of a ConsentView: it carries the id consent_surface, draws the ConsentView's
 * bubble background and stacks the view's title, scrollable explanation and button row, with 10 dp
 * under the title and 24 dp above the buttons. The explanation takes whatever height is left, but
 * at least its 48 dp minimum.
 */
package app.pilot;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import ua.callatix.sensor.pilot.R;

public final class PanelLayout extends FrameLayout {
    public final int kind;
    public final Object target;

    public PanelLayout(ConsentView view, Activity activity) {
        super(activity);
        this.kind = 0;
        this.target = view;
        setId(R.id.consent_surface);
        // The top padding leaves room for the 12 dp tail that the bubble draws above its body.
        setPadding(view.dpToPx(18), view.dpToPx(30), view.dpToPx(18), view.dpToPx(18));
        setBackground(new BubbleDrawable(view));
        addView(view.titleText);
        addView(view.scrollView);
        addView(view.buttonRow);
    }

    public PanelLayout(DeviceScreen screen, Activity activity) {
        super(activity);
        this.kind = 1;
        this.target = screen;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.kind != 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        ConsentView view = (ConsentView) this.target;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.titleText.measure(innerWidth, unspecified);
        view.buttonRow.measure(innerWidth, unspecified);
        int fixed = getPaddingTop() + view.titleText.getMeasuredHeight() + view.dpToPx(10) + view.dpToPx(24) + view.buttonRow.getMeasuredHeight() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            view.scrollView.measure(innerWidth, unspecified);
        } else {
            int available = Math.max(view.dpToPx(48), MeasureSpec.getSize(heightMeasureSpec) - fixed);
            view.scrollView.measure(innerWidth, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, View.resolveSize(fixed + view.scrollView.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.kind != 0) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        ConsentView view = (ConsentView) this.target;
        int x = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int y = getPaddingTop();
        view.titleText.layout(x, y, end, y + view.titleText.getMeasuredHeight());
        y += view.titleText.getMeasuredHeight() + view.dpToPx(10);
        view.scrollView.layout(x, y, end, y + view.scrollView.getMeasuredHeight());
        y += view.scrollView.getMeasuredHeight() + view.dpToPx(24);
        view.buttonRow.layout(x, y, end, y + view.buttonRow.getMeasuredHeight());
    }
}
