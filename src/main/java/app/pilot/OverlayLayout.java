/*
 * Places an image and a PairingPanel's bubble so that the bubble overlaps the lower part of the
 * image and runs to the right edge. onMeasure derives all of the geometry from the offered width
 * and the image's height-to-width ratio, and it stores that geometry in the public int fields.
 * onLayout only positions the two children from those stored values, so it relies on a measure
 * pass having run first. The bubble belongs to the panel and is fetched through getBubble on every
 * pass.
 */
package app.pilot;

import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;
import android.app.Activity;
import android.widget.ImageView;


public final class OverlayLayout extends ViewGroup {
   public int bubbleLeft;
   public int bubbleTop;
   public final float aspectRatio;
   public int imageHeight;
   public final ImageView imageView;
   public int imageWidth;
   public final PairingPanel panel;

   public OverlayLayout(Activity activity, PairingPanel panel, float aspectRatio, ImageView imageView) {
      super(activity);
      this.panel = panel;
      this.aspectRatio = aspectRatio;
      this.imageView = imageView;
   }

   // The image sits at the top left, the bubble overlaps its lower part and spans to the right edge.
   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Before any measure pass these fields are still zero, and the image would get an empty
      // frame.
      this.imageView.layout(0, 0, this.imageWidth, this.imageHeight);
      View bubble = this.panel.getBubble();
      int bubbleLeft = this.bubbleLeft;
      int bubbleTop = this.bubbleTop;
      int width = this.getWidth();
      bubble.layout(bubbleLeft, bubbleTop, width, this.panel.getBubble().getMeasuredHeight() + this.bubbleTop);
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      PairingPanel panel = this.panel;
      // Worked example at density 2.5 with width 500: dp(206) is 515 and 0.72 × 500 is 360, so
      // baseWidth is 360. With aspectRatio 1.25, height is 450, imageWidth is 360, bubbleLeft is
      // min(200, 80) = 80 and bubbleTop is 0.56 × 450 = 252.
      int baseWidth = Math.min(panel.dp(206), MathKt.roundToInt(0.72F * width));
      if (baseWidth < 1) {
         baseWidth = 1;
      }

      float aspectRatio = this.aspectRatio;
      int height = Math.min(panel.dp(330), MathKt.roundToInt(baseWidth * aspectRatio));
      if (height < 1) {
         height = 1;
      }

      this.imageHeight = height;
      // The width is recomputed from the final height so the ratio survives the 330 dp cap. At
      // density 1, width 1000 and ratio 2, height is capped from 412 to 330 and the width shrinks
      // from 206 to 165.
      int scaledWidth = MathKt.roundToInt(height / aspectRatio);
      this.imageWidth = scaledWidth < 1 ? 1 : scaledWidth;
      this.bubbleLeft = Math.min(panel.dp(80), MathKt.roundToInt(width * 0.16F));
      this.bubbleTop = MathKt.roundToInt(this.imageHeight * 0.56F);
      int imageWidthSpec = MeasureSpec.makeMeasureSpec(this.imageWidth, MeasureSpec.EXACTLY);
      int imageHeightSpec = MeasureSpec.makeMeasureSpec(this.imageHeight, MeasureSpec.EXACTLY);
      this.imageView.measure(imageWidthSpec, imageHeightSpec);
      View bubble = panel.getBubble();
      int bubbleWidth = width - this.bubbleLeft;
      // The bubble gets an exact width reaching the right edge and an unspecified height, so its
      // own content decides how tall it is. The overlay's height then covers whichever ends lower,
      // the image or the bubble.
      bubble.measure(MeasureSpec.makeMeasureSpec(bubbleWidth >= 1 ? bubbleWidth : 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      this.setMeasuredDimension(width, Math.max(this.imageHeight, panel.getBubble().getMeasuredHeight() + this.bubbleTop));
   }
}
