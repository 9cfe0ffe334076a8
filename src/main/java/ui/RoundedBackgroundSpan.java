/*
 * Draws a text span inside a rounded rectangle of its own colour, 50 pixels wider than the text:
 * getSize reserves the measured width plus 50, and draw fills that box with corner radius 15 and
 * paints the text 25 pixels in.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private int backgroundColor;
    private int textColor;
    /**
     * Reused across draw calls instead of allocating a rectangle each time.
     */
    private RectF backgroundRect = new RectF();

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        float textWidth = paint.measureText(text, start, end);
        backgroundRect.set(x, top, x + textWidth + 50, bottom);  // adjust padding here
        // draw changes the shared paint's colour; the text colour is set last, so the paint is
        // left in the text colour afterwards.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(backgroundRect, 15, 15, paint);
        paint.setColor(textColor);
        // Text is centred between top and bottom, like its background, and shifted 25px to sit
        // inside the padding.
        canvas.drawText(text, start, end, Math.round(x + 25), (int) ((top + bottom) / 2 - (paint.descent() + paint.ascent()) / 2), paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end) + 50); // adjust padding here
    }
}
