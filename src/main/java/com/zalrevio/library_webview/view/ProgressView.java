/*
 * Draws a horizontal progress bar as one line stroked as thick as the view, in a configurable
 * colour with a green default.
 */
package com.zalrevio.library_webview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int progressColor = Color.parseColor("#1cbd27");

    private int progress = 0;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 设置画笔粗细为控件高度
        paint.setStrokeWidth(getHeight());
        // 设置画笔的颜色
        paint.setColor(progressColor);
        // 画线，线段起点为(0, 控件高度的一半)，终点x为控件宽度乘以进度的百分比
        canvas.drawLine(0, getHeight() / 2f, getWidth() * progress / 100, getHeight() / 2f, paint);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    // 支持 #ffffff 格式
    public void setProgressColor(String progressColor) {
        // Color.parseColor throws IllegalArgumentException for an unparseable string.
        this.progressColor = Color.parseColor(progressColor);
        invalidate();
    }

    /**
     * Uses postInvalidate, so unlike the colour setters it may be called from a non-UI thread;
     * progress is read as a percentage.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

}
