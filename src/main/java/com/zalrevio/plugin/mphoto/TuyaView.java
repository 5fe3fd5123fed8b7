/*
 * A drawing view that shows a photo scaled to fit its measured bounds and lets the user trace
 * freehand strokes over it. On save, it burns those strokes and a watermark into the scaled image
 * and overwrites the source file. setImageLocalPath must load srcBitmap before the view is
 * measured, because onMeasure sizes the view from that bitmap. A changed layout then builds
 * mBitmap, a scaled copy that mCanvas draws into, and onDraw needs that bitmap. Finished strokes
 * live in savePaths and are repainted over mBitmap on every draw. They enter mBitmap itself only
 * in saveToSDCard.
 */
package com.zalrevio.plugin.mphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View {
    private static final String TAG = "TuyaView";
    /**
     * Minimum movement in pixels, on either axis, before the current stroke is extended. Smaller
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;

    //需要知道当前展示的是什么图片，然后把图片显示出来
    private Bitmap srcBitmap;
    /**
     * The file the photo was loaded from. saveToSDCard writes the edited image back to this same
     * path.
     */
    private String imgLocalPath;
    /**
     * Completed strokes in drawing order, each with its own copy of the path and paint. undo
     * removes from the end.
     */
    private List<DrawPath> savePaths;
    /**
     * srcBitmap scaled to the view size. It is rebuilt by resetBitmap and recycled by saveToSDCard
     * and release.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private Path mPath;
    private Paint mBitmapPaint;
    private float mX, mY;

    /**
     * These are selector codes, not ARGB values. onDraw maps them to Color.RED, YELLOW and WHITE.
     */
    public static final int RED_COLOR = 0;
    public static final int YELLOW_COLOR = 1;
    public static final int WHITE_COLOR = 2;
    private int color = RED_COLOR;
    private OnDrawListener mOnDrawListener;
    /**
     * maxHeight and maxWidth are the bounds from the last measure pass. viewHeight and viewWidth
     * are the fitted size that calcShowArea derives from them.
     */
    private int maxHeight, maxWidth;
    private int viewHeight, viewWidth;

    private DrawWaterMarkUtils mDrawWaterMark;
    private boolean showWaterMarkDrawing = false;

    public TuyaView(Context context) {
        super(context);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    public TuyaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        savePaths = new ArrayList<DrawPath>();
        init();
    }

    /**
     * Takes effect on the next onDraw, where mPaint's color is set from this code. Strokes already
     * saved keep their own paint copies.
     */
    public void changePaintColor(int targetColor) {
        this.color = targetColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure is not called. calcShowArea calls setMeasuredDimension itself, which
        // satisfies the measure contract.
        maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        calcShowArea();
        L.d(TAG, "measureHeight:" + viewHeight + ", measureWidth:" + viewWidth);
    }

    /**
     * Fits the bitmap inside maxWidth by maxHeight while keeping its aspect ratio. A small image
     * is scaled up to full width. For example, with bounds of 1080x1920, a 3000x4000 photo takes
     * the width branch and becomes 1080x1440. An 800x3000 photo takes the first branch: its height
     * is 1920 and its width is 800/1.5625 = 512. An 800x600 photo becomes 1080x810.
     */
    private void calcShowArea() {
        float bitmapWidth = srcBitmap.getWidth();
        float bitmapHeight = srcBitmap.getHeight();

        if (bitmapWidth <= maxWidth && bitmapHeight >= maxHeight) {
            viewHeight = maxHeight;
            float ratio = bitmapHeight / viewHeight;
            viewWidth = (int) (bitmapWidth / ratio);
        } else if (bitmapWidth <= maxWidth && bitmapHeight < maxHeight) {
            viewWidth = maxWidth;
            viewHeight = (int) (viewWidth / bitmapWidth * bitmapHeight);
        } else if (bitmapWidth >= maxWidth) {
            viewWidth = maxWidth;
            float ratio = bitmapWidth / viewWidth;
            viewHeight = (int) (bitmapHeight / ratio);
        }
        // Caps the height when a branch overshoots it. For example, 2000x5000 in 1080x1920 first
        // becomes 1080x2700, then 1080*1920/2700 = 768 wide by 1920 high.
        if (viewHeight > maxHeight) {
            viewWidth = (int) ((float) viewWidth * maxHeight / viewHeight);
            viewHeight = maxHeight;
        }
        setMeasuredDimension(viewWidth, viewHeight);
        L.d(TAG, "viewHeight:" + viewHeight + ", viewWidth:" + viewWidth);
    }

    /**
     * mCanvas starts with no bitmap behind it. resetBitmap attaches one once the view size is
     * known.
     */
    public void init() {
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
        mPath = new Path();
        mCanvas = new Canvas();

        mDrawWaterMark = new DrawWaterMarkUtils();
        mDrawWaterMark.init();

    }

    /**
     * @return 图片能否读出
     */
    public boolean setImageLocalPath(String path) {
        // Decodes the file and rotates it by its EXIF orientation. Any exception is printed and
        // swallowed, so the caller must check the returned flag before letting the view be
        // measured.
        imgLocalPath = path;
        try {
            srcBitmap = MPhotoUtils.decode(imgLocalPath);
            int orientation = ExifHelper.getOrientation(path);
            Log.d(TAG, "orientation: " + orientation);
            srcBitmap = MBitmapUtils.rotateBitmap(orientation, srcBitmap);
            long started = System.currentTimeMillis();

            long elapsedMillis = System.currentTimeMillis() - started;
            L.d(TAG, "used time:" + elapsedMillis + " ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcBitmap != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers from bottom to top: a black background, the scaled photo, the saved strokes, an
        // optional watermark preview, and the stroke still being drawn. Nothing is drawn once
        // mBitmap has been recycled, for example after saveToSDCard or release.
        if (!mBitmap.isRecycled()) {
            //设置画笔颜色
            switch (color) {
                case RED_COLOR:
                    mPaint.setColor(Color.RED);
                    break;
                case YELLOW_COLOR:
                    mPaint.setColor(Color.YELLOW);
                    break;
                case WHITE_COLOR:
                    mPaint.setColor(Color.WHITE);
                    break;
                default:
                    break;
            }

            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            drawPaths(canvas);
            if (showWaterMarkDrawing) {
                drawWaterMark(canvas);
            }
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds mBitmap at the new size from srcBitmap. Anything drawn straight into the old
        // mBitmap through drawBitmap is lost.
        if (changed) {
            resetBitmap();
        }
    }

    private void drawWaterMark(Canvas canvas) {
        mDrawWaterMark.drawWaterMark(canvas);
    }


    public void setTextInfo(final String text) {
        mDrawWaterMark.setTextInfo(text);
    }

    public void showWaterMarkDrawing(boolean show) {
        showWaterMarkDrawing = show;
    }

    public void setTextRectColor(String rectColor) {
        mDrawWaterMark.setTextRectColor(rectColor);
    }

    public void setTextColor(String color) {
        mDrawWaterMark.setTextColor(color);
    }


    public void setTextHorizontalOrientation(int ori) {
        mDrawWaterMark.setTextHorizontalOrientation(ori);
    }

    public void setTextVerticalOrientation(int ori) {
        mDrawWaterMark.setTextVerticalOrientation(ori);
    }

    // ---------------------------------------------------

    /**
     * 把保存在路径中的图像绘制出来
     */
    private void drawPaths(Canvas canvas) {
        // Drawing in list order makes later strokes cover earlier ones.
        for (int i = 0; i < savePaths.size(); i++) {
            DrawPath dp = savePaths.get(i);
            canvas.drawPath(dp.path, dp.paint);
        }
    }

    // ---------------------------------------------------
    //保存路径信息

    private class DrawPath {
        public Path path;
        public Paint paint;

        public DrawPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    //路径重置
    private void touch_start(float x, float y) {
        // Starts a new in-progress stroke at the touch point and records it as the last anchor for
        // touch_move.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * 拖动过程中绘制线条
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Curves through the midpoint to smooth the line. For example, moving from (10,10) to
        // (20,14) adds a quad with control (10,10) and end (15,12), then makes (20,14) the new
        // anchor.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * 抬手之后保存了线路信息
     */
    private void touch_up(float x, float y) {
        // The path and paint are copied so that resetting mPath and later color changes leave this
        // stroke as it was drawn. The listener is told after the stroke has been stored.
        mPath.lineTo(x, y);
        Path path = new Path();
        path.set(mPath);
        DrawPath dp = new DrawPath(path, new Paint(mPaint));
        savePaths.add(dp);
        //这里重新开始一条线路
        mPath.reset();
        //每一次绘制完成一条路径后
        if (mOnDrawListener != null) {
            mOnDrawListener.onDrawPathFinish(this);
        }
    }

    /**
     * Scales the whole srcBitmap to the fitted view size. For example, 3000x4000 into 1080x1440
     * uses a scale of 0.36 on both axes. mCanvas is then pointed at the new bitmap.
     */
    private void resetBitmap() {
        Matrix matrix = new Matrix();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        float scaleX = viewWidth / (float) srcWidth;
        float scaleY = viewHeight / (float) srcHeight;
        matrix.postScale(scaleX, scaleY);
        mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
        L.d(TAG, "mBitmap.isMutable=" + mBitmap.isMutable() + ",srcBitmap.mutable:" + srcBitmap.isMutable());
        mCanvas.setBitmap(mBitmap);
    }

    public void undo() {
        L.i(TAG, "undo");
        // The old mBitmap is recycled and rebuilt from srcBitmap, so only the strokes still in
        // savePaths appear on the next draw. Nothing happens when the list is empty.
        if (savePaths.size() > 0) {
            savePaths.remove(savePaths.size() - 1);
            if (mBitmap != null) {
                mBitmap.recycle();
                resetBitmap();
                invalidate();
            }
        }
    }

    public boolean canUndo() {
        if (savePaths.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void redo() {
        // Removes every saved stroke at once. mBitmap is not rebuilt, so anything drawn into it
        // directly stays.
        if (savePaths != null && savePaths.size() > 0) {
            savePaths.clear();
            invalidate();
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (color == Color.WHITE) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Each handled action updates mPath and invalidates so the in-progress stroke repaints.
        // Other actions are consumed without touching the path.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * 保存到本地
     */
    public void saveToSDCard(PhotoOptions photoOptions) throws IOException {
        // Strokes are painted into mBitmap. The watermark is sized to the bitmap and drawn whether
        // or not showWaterMarkDrawing is set. The result overwrites imgLocalPath using
        // photoOptions.ratio. mBitmap is then recycled, so the view stops drawing until
        // resetBitmap runs again.
        drawPaths(mCanvas);
        L.d(TAG, "saveToSDCard: bitmap width :" + mBitmap.getWidth() + "bitmap height:" + mBitmap.getHeight());
        mCanvas.setBitmap(mBitmap);
        mDrawWaterMark.setViewRect(mBitmap.getWidth(), mBitmap.getHeight());
         drawWaterMark(mCanvas);
        MPhotoUtils.bitmapSaveToFile(mBitmap, imgLocalPath, photoOptions.ratio);
        MBitmapUtils.recycle(mBitmap);
    }

    /**
     * Draws directly into mBitmap rather than into the stroke list. It survives until the next
     * resetBitmap, from undo or a layout change, and cannot be undone on its own.
     */
    public void drawBitmap(Bitmap bitmap, float left, float top) {
        mCanvas.drawBitmap(bitmap, left, top, new Paint());
    }

    public interface OnDrawListener {
        void onDrawPathFinish(TuyaView v);
    }

    /**
     * Frees both bitmaps. Afterwards onDraw skips drawing, and anything that reads srcBitmap, such
     * as measuring or resetBitmap, must not run.
     */
    public void release() {
        MBitmapUtils.recycle(mBitmap);
        MBitmapUtils.recycle(srcBitmap);
    }

    public void registerOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    public void unRegisterOnDrawListener() {
        mOnDrawListener = null;
    }

    /**
     * Returns the live scaled bitmap rather than a copy. It may already be recycled after
     * saveToSDCard or release.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

}
