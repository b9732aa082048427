/*
 * Paints the snapshot of the element its TutorialOverlay owner highlights, on a surface-colored
 * rounded backing framed by an accent outline. On every draw it reads highlightBitmap,
 * highlightedView, highlightRect and the insets from the owner. It draws nothing while the bitmap
 * is null, as happens after BubbleDialog.dismiss clears it.
 */
package app.pilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

// Рисует снимок выделенного элемента с обводкой поверх затемнения.
public final class BubbleOverlayView extends View {
  public final TutorialOverlay bubble;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public BubbleOverlayView(TutorialOverlay overlay) {
    super(overlay.getContext());
    this.bubble = overlay;
  }

  @Override public void onDraw(Canvas canvas) {
    TutorialOverlay owner = bubble;
    Bitmap snapshot = owner.highlightBitmap;
    if (snapshot == null) return;
    View target = owner.highlightedView;

    // Радиус берётся у закругления самой кнопки, если он известен.
    Float cornerRadius = null;
    if (target instanceof Button) {
      Drawable targetBackground = target.getBackground();
      if (targetBackground instanceof GradientDrawable) {
        cornerRadius = ((GradientDrawable) targetBackground).getCornerRadius();
      }
    }
    // Example: a button background with 16 px corners gives 16 px here and 16 px plus 3 dp for the
    // outline. Without such a background the radii are 12 dp and 14 dp.
    float highlightRadius = cornerRadius != null ? cornerRadius : owner.dp(12);
    float gap = owner.dp(3);
    float outlineRadius = cornerRadius != null ? cornerRadius + gap : owner.dp(14);

    canvas.save();
    // Clipping to the area inside the owner's insets stops the snapshot and outline painting over
    // those margins; restore removes the clip afterwards.
    canvas.clipRect(owner.leftInset, owner.topInset, getWidth() - owner.rightInset, getHeight() - owner.bottomInset);
    paint.setColor(owner.surfaceColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(owner.highlightRect, highlightRadius, highlightRadius, paint);
    canvas.drawBitmap(snapshot, null, owner.highlightRect, null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(owner.dp(2));
    paint.setColor(owner.accentColor);
    RectF outline = new RectF(owner.highlightRect);
    outline.inset(-gap, -gap);
    canvas.drawRoundRect(outline, outlineRadius, outlineRadius, paint);
    canvas.restore();
  }
}
