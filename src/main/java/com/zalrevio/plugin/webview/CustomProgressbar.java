/*
 * Draws a horizontal bar filled from the left edge to a percentage of the view's width given by
 * progress, in a color set as a hex string.
 */
package com.zalrevio.plugin.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressbar extends View {
    private int progress;
    private String color = "#1cbd27";
    private Paint paint;
    public CustomProgressbar(Context context) {
        super(context);
        init();
    }

    public CustomProgressbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomProgressbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void init(){
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke as thick as the view, drawn along its vertical middle, fills the full height.
        // The end x uses integer math: width 1080 at progress 37 gives 39960 / 100 = 399.
        paint.setStrokeWidth(getHeight());
        // The color string is parsed on every draw, so a string Color.parseColor rejects throws
        // here rather than in setColor.
        paint.setColor(Color.parseColor(color));
        canvas.drawLine(0, getHeight() / 2f, getWidth()*progress/100, getHeight() / 2f, paint);
    }

    /**
     * Does not invalidate; the new color appears on the next redraw, such as after setProgress.
     */
    public void setColor(String color){
        this.color = color;
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

}
