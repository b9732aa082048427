/*
 * Placeholder for the screen's status icons: one solid circle in the colour its caller gives,
 * centred in the view. iconName and state are kept for the screen, which sets them.
 */
package app.pilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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

    /** The same shape for every name: a circle filling a 24-unit square. */
    public final Path loadIcon() {
        Path path = new Path();
        path.addCircle(12f, 12f, 10f, Path.Direction.CW);
        return path;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        if (side <= 0f) {
            return;
        }
        canvas.save();
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(side / 24f, side / 24f);
        paint.setColor(color);
        canvas.drawPath(icon, paint);
        canvas.restore();
    }
}
