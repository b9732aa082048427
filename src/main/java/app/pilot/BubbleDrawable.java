/*
 * Draws a rounded speech-bubble background with a small triangular tail, in one of four looks
 * fixed by whichever constructor built it. Each constructor stores its owner in source along with
 * a variant number. draw switches on that number, casts source back to the matching owner type,
 * and reads that owner's unit conversion and colors every time it draws.
 */
package app.pilot;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Фон-пузырь с хвостиком для подсказок; вид зависит от владельца.
public final class BubbleDrawable extends Drawable {
  /**
   * Reused for every pass, so each branch sets its own style, width and color before drawing.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * 0 is TutorialOverlay, 1 PairingPanel, 2 DeviceScreen and 3 ConsentView. It must agree with the
   * runtime type of source, or the cast in draw fails.
   */
  public final int variant;
  public final Object source;

  public BubbleDrawable(TutorialOverlay overlay) {
    this.variant = 0;
    this.source = overlay;
  }

  public BubbleDrawable(DeviceScreen screen) {
    this.variant = 2;
    this.source = screen;
  }

  public BubbleDrawable(PairingPanel panel) {
    this.variant = 1;
    this.source = panel;
  }

  public BubbleDrawable(ConsentView view) {
    this.variant = 3;
    this.source = view;
  }

@Override public void draw(Canvas canvas) {
      switch (variant) {
        case 0:
    {
      TutorialOverlay owner = (TutorialOverlay) source;
      float top = owner.dp(10);
      // The body starts 10 dp down so the tail, which peaks at y 0, fits above it. Coordinates
      // start at 0 rather than at the bounds' left and top.
      RectF rect = new RectF(0f, top, getBounds().width(), getBounds().height());
      Path path = new Path();
      path.addRoundRect(rect, owner.dp(24), owner.dp(24), Path.Direction.CW);
      // Хвостик сверху слева, остриё у верхнего края.
      path.moveTo(owner.dp(24), rect.top);
      // The tail base spans 24 to 44 dp (20 dp wide), with its apex at 34 dp, 10 dp above the
      // body.
      path.lineTo(owner.dp(34), 0f);
      path.lineTo(owner.dp(44), rect.top);
      path.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(owner.surfaceColor);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(owner.dp(1));
      paint.setColor(owner.strokeColor);
      canvas.drawPath(path, paint);
    }
          break;
        case 1:
    {
      PairingPanel owner = (PairingPanel) source;
      float tail = owner.dp(12);
      RectF rect = new RectF(0f, tail, getBounds().width(), getBounds().height());
      Path path = new Path();
      path.addRoundRect(rect, owner.dp(24), owner.dp(24), Path.Direction.CW);
      // Хвостик не дальше середины пузыря.
      float tip = Math.min(owner.dp(36), rect.centerX());
      path.moveTo(tip - tail, rect.top);
      path.lineTo(tip, rect.top - tail);
      path.lineTo(tip + tail, rect.top);
      path.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(owner.surfaceColor);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(owner.dp(1));
      paint.setColor(owner.strokeColor);
      canvas.drawPath(path, paint);
    }
          break;
        case 2:
    {
      DeviceScreen owner = (DeviceScreen) source;
      paint.setColor(owner.surfaceColor);
      // Uses the absolute bounds and leaves 8 dp at the bottom for a downward tail centred
      // horizontally. This branch never sets a style, so the paint keeps its default fill and no
      // outline is drawn.
      RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, (float) getBounds().bottom - owner.dpToPx(8));
      canvas.drawRoundRect(rect, owner.dpToPx(12), owner.dpToPx(12), paint);
      float center = getBounds().exactCenterX();
      Path path = new Path();
      path.moveTo(center - owner.dpToPx(8), rect.bottom);
      path.lineTo(center, rect.bottom + owner.dpToPx(8));
      path.lineTo(center + owner.dpToPx(8), rect.bottom);
      path.close();
      canvas.drawPath(path, paint);
    }
          break;
        default:
    // Same geometry as variant 1, measured with dpToPx, filled with surfaceColor and outlined
    // with strokeColor.
    ConsentView owner = (ConsentView) source;
    float tail = owner.dpToPx(12);
    RectF rect = new RectF(0f, tail, getBounds().width(), getBounds().height());
    Path path = new Path();
    path.addRoundRect(rect, owner.dpToPx(24), owner.dpToPx(24), Path.Direction.CW);
    float tip = Math.min(owner.dpToPx(36), rect.centerX());
    path.moveTo(tip - tail, rect.top);
    path.lineTo(tip, rect.top - tail);
    path.lineTo(tip + tail, rect.top);
    path.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(owner.surfaceColor);
    canvas.drawPath(path, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(owner.dpToPx(1));
    paint.setColor(owner.strokeColor);
    canvas.drawPath(path, paint);
          break;
      }
  }
  /**
   * Translucent because the corners and the area beside the tail stay transparent.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
}
