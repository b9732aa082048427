/*
 * Places a header image at the top left and a content panel that starts partway down the image and
 * is inset from the left by sideMargin. onMeasure sizes the image from its drawable's aspect ratio
 * so the panel's text still fits in the available height. It stores imageWidth, imageHeight,
 * contentTop and sideMargin for onLayout, so a layout is only correct after a measure pass.
 */
package app.pilot;

import kotlin.math.MathKt;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.app.Activity;
import android.widget.ImageView;

public final class HeaderLayout extends ViewGroup {
    public final PanelLayout content;
    public int contentTop;
    public int imageHeight;
    public int imageWidth;
    public final ImageView image;
    public int sideMargin;
    public final ConsentView consentView;

    public HeaderLayout(Activity activity, ImageView image, ConsentView consentView, PanelLayout content) {
        super(activity);
        this.image = image;
        this.consentView = consentView;
        this.content = content;
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableHeight;
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        float aspect = ((float) this.image.getDrawable().getIntrinsicHeight()) / this.image.getDrawable().getIntrinsicWidth();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Mode 0 is UNSPECIFIED, where the spec size carries no limit, so the display height is
        // used instead.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            availableHeight = getResources().getDisplayMetrics().heightPixels;
        } else {
            availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        // The side margin is 16 percent of the width, rounded to whole pixels, and capped at 80dp.
        this.sideMargin = Math.min(this.consentView.dpToPx(80), MathKt.roundToInt(width * 0.16f));
        int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(1, width - this.sideMargin), View.MeasureSpec.EXACTLY);
        // This first AT_MOST pass only supplies the title and button-row heights for textHeight.
        // The panel is measured again below once contentTop is known.
        this.content.measure(contentWidthSpec, View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST));
        int textHeight = this.content.getPaddingTop() + this.consentView.getTitleText().getMeasuredHeight() + this.consentView.dpToPx(10) + this.consentView.dpToPx(24) + this.consentView.buttonRow.getMeasuredHeight() + this.content.getPaddingBottom() + this.consentView.dpToPx(48);
        // The content panel overlaps the image from this fraction of its height downwards.
        float overlap = landscape ? 0.5f : 0.56f;
        // Example in landscape: availableHeight 1000 and textHeight 500 give 500 / 0.5 = 1000. The
        // image may then be as tall as the view, and the panel, starting at half that height,
        // keeps 500px for the text.
        int maxImageHeight = Math.min((int) (Math.max(0, availableHeight - textHeight) / overlap), availableHeight);
        int maxImageWidth = Math.max(1, Math.min(this.consentView.dpToPx(206), MathKt.roundToInt(width * 0.72f)));
        // The height is the smallest of the 180dp landscape or 330dp portrait cap, the height that
        // fits maxImageWidth at this aspect, and maxImageHeight, but never below 1px. The width
        // then follows from the aspect.
        this.imageHeight = Math.max(1, Math.min(this.consentView.dpToPx(landscape ? 180 : 330), Math.min(MathKt.roundToInt(maxImageWidth * aspect), maxImageHeight)));
        this.imageWidth = Math.max(1, MathKt.roundToInt(this.imageHeight / aspect));
        this.contentTop = MathKt.roundToInt(this.imageHeight * overlap);
        this.image.measure(View.MeasureSpec.makeMeasureSpec(this.imageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.imageHeight, View.MeasureSpec.EXACTLY));
        this.content.measure(contentWidthSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight - this.contentTop), View.MeasureSpec.AT_MOST));
        setMeasuredDimension(width, View.resolveSize(Math.max(this.imageHeight, this.contentTop + this.content.getMeasuredHeight()), heightMeasureSpec));
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.image.layout(0, 0, this.imageWidth, this.imageHeight);
        this.content.layout(this.sideMargin, this.contentTop, getWidth(), this.contentTop + this.content.getMeasuredHeight());
    }
}
