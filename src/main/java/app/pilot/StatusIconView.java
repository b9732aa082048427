/*
 * Draws one of the screen's line icons ("sensor", "clock", "bell", "bell-off" or "settings") in
 * color, scaled into a 24-unit square centred in the view. A non-null state adds a small badge at
 * the lower right: filled for "on", "send" and "warning", outlined for any other state. Callers
 * that change iconName reload icon with loadIcon, and they invalidate after changing state or
 * color.
 */
package app.pilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class StatusIconView extends View {
    public String iconName;
    public Path icon;
    public String state;
    public int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StatusIconView(DeviceScreen screen, String iconName, String state, int color) {
        super(screen.activity);
        this.iconName = iconName;
        this.state = state;
        this.color = color;
        this.icon = loadIcon();
        // The icon is decorative; the texts beside it carry the meaning.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Builds the outline of iconName in 24-unit coordinates; an unknown name gives an empty path. */
    public final Path loadIcon() {
        Path path = new Path();
        switch (iconName) {
            case "sensor":
                path.addRoundRect(new RectF(7f, 2f, 17f, 22f), 2f, 2f, Path.Direction.CW);
                path.moveTo(13f, 6f);
                path.lineTo(10f, 12.5f);
                path.lineTo(14f, 11.5f);
                path.lineTo(11f, 18f);
                break;
            case "clock":
                path.addCircle(12f, 12f, 9f, Path.Direction.CW);
                path.moveTo(12f, 7f);
                path.lineTo(12f, 12f);
                path.lineTo(15.5f, 14f);
                break;
            case "bell":
            case "bell-off":
                path.moveTo(5f, 17f);
                path.lineTo(19f, 17f);
                path.moveTo(7f, 17f);
                path.lineTo(7f, 11f);
                path.cubicTo(7f, 4f, 17f, 4f, 17f, 11f);
                path.lineTo(17f, 17f);
                path.moveTo(10f, 20f);
                path.lineTo(14f, 20f);
                if (iconName.equals("bell-off")) {
                    path.moveTo(4f, 4f);
                    path.lineTo(20f, 20f);
                }
                break;
            case "settings":
                path.addCircle(12f, 12f, 3f, Path.Direction.CW);
                path.addCircle(12f, 12f, 7f, Path.Direction.CW);
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4;
                    path.moveTo((float) (12 + 7 * Math.cos(angle)), (float) (12 + 7 * Math.sin(angle)));
                    path.lineTo((float) (12 + 10 * Math.cos(angle)), (float) (12 + 10 * Math.sin(angle)));
                }
                break;
            default:
                break;
        }
        return path;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        if (side <= 0f || icon == null) {
            return;
        }
        float scale = side / 24f;
        canvas.save();
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(scale, scale);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(icon, paint);
        if (state != null) {
            boolean filled = state.equals("on") || state.equals("send") || state.equals("warning");
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            canvas.drawCircle(20f, 20f, 3.5f, paint);
        }
        canvas.restore();
    }
}
