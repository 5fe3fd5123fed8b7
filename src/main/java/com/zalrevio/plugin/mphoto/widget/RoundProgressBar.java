/*
 * Draws progress as a green 8-pixel arc that starts at the top and runs clockwise. Progress is
 * clamped to the range 0 to max, and max is kept at 1 or more.
 */
package com.zalrevio.plugin.mphoto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录像按钮外的圆环进度
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.GREEN);
    }

    public void setMax(int max) {
        // The floor of 1 keeps the division in onDraw from dividing by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half the stroke width keeps the ring
        // inside the view bounds.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Example: progress 25 of max 100 sweeps 90 degrees, from 12 o'clock to 3 o'clock. The
        // start angle is -90 because angle 0 points right.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
