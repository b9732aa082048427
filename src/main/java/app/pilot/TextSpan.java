/*
 * Replacement span that draws its text unchanged at the baseline and reports the measured width
 * rounded up.
 */
package app.pilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class TextSpan extends ReplacementSpan {
    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Font metrics are not set, so line height comes from the surrounding text. A measured
        // width of 10.2 reports 11.
        return (int) ((float) Math.ceil(paint.measureText(text, start, end)));
    }
}
