/*
 * Draws multi-line text inside a filled box at one of nine positions on an image. The static draw
 * configures a fresh instance in a fixed order: default colours, text, caller colours, placement,
 * then the image size, which also sets the text size. drawWaterMark sizes the box from the widest
 * line and the line height, and places it with position.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

/**
 * 在图片上画文字水印：文字在一块底色上，水平位置 1 左 2 中 3 右，垂直位置 1 上 2 中 3 下
 */
public class DrawWaterMarkUtils {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rectPaint = new Paint();
    private String text;
    /**
     * The default 3/3 puts the box in the bottom-right corner.
     */
    private int horizontalOrientation = 3;
    private int verticalOrientation = 3;
    private int viewWidth;
    private int viewHeight;

    /**
     * 把水印画到可修改的图片上
     */
    public static void draw(String text, int verticalOrientation, String textColor, int horizontalOrientation,
                            String textBackground, Bitmap bitmap) {
        DrawWaterMarkUtils utils = new DrawWaterMarkUtils();
        utils.init();
        utils.setTextInfo(text);
        utils.setTextColor(textColor);
        utils.setTextRectColor(textBackground);
        utils.setTextHorizontalOrientation(horizontalOrientation);
        utils.setTextVerticalOrientation(verticalOrientation);
        utils.setViewRect(bitmap.getWidth(), bitmap.getHeight());
        // A Canvas can only wrap a mutable bitmap; an immutable one makes the constructor throw
        // IllegalStateException.
        utils.drawWaterMark(new Canvas(bitmap));
    }

    public void init() {
        textPaint.setColor(Color.WHITE);
        // Sets defaults of white text on a translucent black box; the colour setters replace them,
        // so init has to run before them.
        rectPaint.setColor(Color.parseColor("#40000000"));
    }

    public void setTextInfo(String text) {
        this.text = text;
    }

    public void setTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown or malformed string,
        // which stops draw before anything is drawn.
        textPaint.setColor(Color.parseColor(color));
    }

    public void setTextRectColor(String color) {
        rectPaint.setColor(Color.parseColor(color));
    }

    public void setTextHorizontalOrientation(int orientation) {
        this.horizontalOrientation = orientation;
    }

    public void setTextVerticalOrientation(int orientation) {
        this.verticalOrientation = orientation;
    }

    public void setViewRect(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Text size is one twentieth of the shorter side, at least 12: a 1080x1920 image gives 54,
        // and a 200x100 image gives 5, raised to 12.
        textPaint.setTextSize(Math.max(12, Math.min(width, height) / 20f));
    }

    public void drawWaterMark(Canvas canvas) {
        // Nothing is drawn for null or empty text, or when setViewRect has not set a width.
        if (TextUtils.isEmpty(text) || viewWidth == 0) {
            return;
        }
        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Line height is descent minus the negative ascent, and the padding is half a line on
        // every side of the text.
        float lineHeight = metrics.descent - metrics.ascent;
        float padding = lineHeight / 2;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, textPaint.measureText(line));
        }
        float rectWidth = textWidth + padding * 2;
        float rectHeight = lineHeight * lines.length + padding * 2;
        float left = position(horizontalOrientation, viewWidth, rectWidth);
        float top = position(verticalOrientation, viewHeight, rectHeight);
        canvas.drawRect(new RectF(left, top, left + rectWidth, top + rectHeight), rectPaint);
        // The first baseline sits one padding plus the ascent height below the box top, so the
        // tallest glyphs start at the padded edge.
        float baseline = top + padding - metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, left + padding, baseline, textPaint);
            baseline += lineHeight;
        }
    }

    private static float position(int orientation, int size, float length) {
        // The margin is 1/40 of the side. With width 800 and a 200-wide box: 1 gives 20, 2 centres
        // it at 300, and 3 or any other value gives 800-200-20=580.
        float margin = size / 40f;
        if (orientation == 1) {
            return margin;
        }
        if (orientation == 2) {
            return (size - length) / 2;
        }
        return size - length - margin;
    }
}
