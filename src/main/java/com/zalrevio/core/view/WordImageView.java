/*
 * Image view that draws its contentDescription centered over the image as white text with a black
 * outline, sized to fit the width.
 */
package com.zalrevio.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 图片按钮：把 contentDescription 写在图片中间，只有图形的按钮也有文字
 */
public class WordImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float wordSize;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Upper bound for the text size: 12sp converted to pixels for the current screen density.
        wordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null || word.length() == 0) {
            return;
        }
        // 字放得下控件的宽度
        paint.setTextSize(Math.min(wordSize, (float) getWidth() / word.length()));
        // The outline is a fifth of the text size, and round joins keep its corners smooth. With a
        // width of 60px and 10 characters, the size is min(12sp, 6px) = 6px, giving a 1.2px
        // stroke.
        paint.setStrokeWidth(paint.getTextSize() / 5);
        float x = getWidth() / 2f;
        // ascent is negative, so this puts the text's vertical middle at the view's center. Height
        // 100, ascent -30 and descent 8 give a baseline at 61.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        // 黑边白字：图形着了什么颜色都看得清
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawText(word.toString(), x, y, paint);
        // The fill is drawn second so the white lies on top of the black stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(word.toString(), x, y, paint);
    }
}
