/*
 * The sensor screen's scroll view. It holds the screen's content column and adds a pull-down
 * gesture: dragging down while scrolled to the top moves the content down by half the drag, at
 * most 128 dp. From 72 dp on, the content is blurred (a render effect from API 31, a downscaled
 * snapshot in the overlay image before that) and the "Оновити QR" prompt shows. Releasing there
 * asks the screen's callbacks for QR_REFRESH; releasing earlier or cancelling only springs back.
 * hideOverlay on the screen undoes everything the gesture changed.
 */
package app.pilot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public final class PullRefreshScrollView extends ScrollView {
    public final DeviceScreen screen;
    public float startY;
    public boolean pulling;

    public PullRefreshScrollView(DeviceScreen screen, Activity activity) {
        super(activity);
        this.screen = screen;
        setFillViewport(true);
        // Gravity 1 centres the width-capped column horizontally.
        addView(screen.content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.startY = event.getY();
                this.pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.pulling && getScrollY() == 0 && event.getY() - this.startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // From here on the gesture belongs to the pull, so the children get a cancel.
                    this.pulling = true;
                    this.startY = event.getY();
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (this.pulling) {
                    showPull(Math.max(0f, event.getY() - this.startY));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.pulling) {
                    this.pulling = false;
                    boolean release = event.getActionMasked() == MotionEvent.ACTION_UP && this.screen.overlayVisible;
                    this.screen.hideOverlay(true);
                    if (release) {
                        this.screen.callbacks.invoke(Screen.QR_REFRESH);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public final void showPull(float distance) {
        float offset = Math.min(distance * 0.5f, this.screen.dpToPx(128));
        boolean ready = offset >= this.screen.dpToPx(72);
        if (!ready && this.screen.overlayVisible) {
            this.screen.hideOverlay(false);
        } else if (ready && !this.screen.overlayVisible) {
            showOverlay();
        }
        this.screen.content.setTranslationY(offset);
    }

    public final void showOverlay() {
        DeviceScreen screen = this.screen;
        screen.overlayVisible = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            screen.content.setRenderEffect(AnimationUtil.createBlurEffect(screen.dpToPx(12), screen.dpToPx(12)));
        } else if (getWidth() > 0 && getHeight() > 0) {
            // An eighth-size copy stretched back over the screen reads as a blur.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth() / 8), Math.max(1, getHeight() / 8), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(bitmap.getWidth() / (float) getWidth(), bitmap.getHeight() / (float) getHeight());
            canvas.translate(0f, -getScrollY());
            draw(canvas);
            screen.overlayBitmap = bitmap;
            screen.overlayImage.setImageBitmap(bitmap);
            screen.overlayImage.setVisibility(VISIBLE);
        }
        screen.refreshOverlay.setVisibility(VISIBLE);
        screen.refreshLabel.setVisibility(VISIBLE);
    }
}
