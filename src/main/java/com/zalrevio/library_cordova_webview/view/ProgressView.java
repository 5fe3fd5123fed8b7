/*
 * Draws a progress bar as a single line whose stroke is the full view height and that spans
 * progress percent of the width.
 */
package com.zalrevio.library_cordova_webview.view;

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
        paint.setStrokeWidth(getHeight());
        paint.setColor(progressColor);
        // Integer math: width 400 at progress 25 gives 400*25/100 = 100 pixels. The line sits at
        // half height with stroke equal to the height, so it fills the view top to bottom.
        canvas.drawLine(0, getHeight() / 2f, getWidth() * progress / 100, getHeight() / 2f, paint);
    }

    public void setProgressColor(int color){
        this.progressColor = color;
        invalidate();
    }

    public void setProgressColor(String color){
        this.progressColor = Color.parseColor(color);
        invalidate();
    }

    public void setProgress(int progress){
        this.progress = progress;
        // postInvalidate, unlike invalidate in the color setters, may be called from a non-UI
        // thread.
        postInvalidate();
    }
}
