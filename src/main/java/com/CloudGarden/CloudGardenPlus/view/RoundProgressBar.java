/*
 * Draws a progress ring. The setters store a color, max or progress and call invalidate. Each
 * onDraw then sizes the ring from the view's current shorter side, paints the full circle, and
 * paints the progress arc over it with the same reused Paint.
 */
package com.CloudGarden.CloudGardenPlus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring with the part done (progress of max) drawn over it clockwise from the top. */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw and reset from the current size, so onDraw creates no new rectangle.
     */
    private final RectF oval = new RectF();
    private int circleColor = Color.LTGRAY;
    private int progressColor = Color.GREEN;
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCricleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the radius loses half a stroke so the
        // ring's outer edge touches that side. For example, a 200×300 view gives stroke 20, radius
        // 90 and an oval from x 10 to x 190.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(circleColor);
        canvas.drawOval(oval, paint);
        if (max > 0) {
            paint.setColor(progressColor);
            // Progress is clamped to 0..max before scaling, so 25 of 100 sweeps 90° from the top
            // and any value past max draws a full ring. A max of zero or below never reaches this
            // division.
            canvas.drawArc(oval, -90, 360f * Math.max(0, Math.min(progress, max)) / max, false, paint);
        }
    }
}
