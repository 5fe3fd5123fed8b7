/*
 * Custom view that guides a sweep panorama: it dims the top four fifths of its area, shows a hint
 * in the bottom fifth and moves a guide image by rotation-sensor progress. takePanorama registers
 * the sensor and requests a camera frame. Frames delivered to onPreview are rotated and scaled to
 * the band height, and onDraw paints them into an offscreen strip while requesting more frames,
 * some marked for saving. Frames arriving in onSave are queued to the stitcher. Reaching the right
 * edge, or a second takePanorama, starts a background stitch; onResult then hides loading or
 * reports failure.
 */
package com.zalrevio.plugin.mphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.mphoto.camera.CameraSDK;
import com.zalrevio.plugin.mphoto.sensor.RotationRadianSensor;
import com.zalrevio.plugin.mphoto.sensor.SensorHelper;
import com.zalrevio.plugin.mphoto.utils.PanaromaStitchUtils;

/**
 * 和全景拍摄有强联系
 */
public class PanoramaPreview extends View implements SensorHelper.OnOrientationEventListener,
        RotationRadianSensor.OnRotationRadianListener, CameraSDK.OnPreviewBitmapListener,
        PanaromaStitchUtils.OnPanaromaCallback {
    private static final String TAG = "PanoramaPreview";
    // 角度偏离警告值
    private double mAllowDeviate = 30;
    private double mDeviate = 0;
    /**
     * True while a sweep is running; it gates strip drawing, frame requests and acceptance of
     * incoming preview frames.
     */
    private volatile boolean mOpened = false;
    private SensorHelper mSensorHelper;
    // 绘制分成两部分 周围背景和中间预览
    private Paint mPaint;
    private Bitmap mMoveBitmap;
    private MyAnimation mAnimation;
    private Rect mDrawRect;
    private Paint mDrawRectPaint;
    private CameraSDK mCamera;
    private double mLastAzimuth, mLastPitch, mLastRoll;
    private RotationRadianSensor mRotationSensor;
    // 记录旋转百分比
    private float mRotationRateX = 0, mRotationRateY = 0;
    private PanaromaStitchUtils mStitchUtils;
    /**
     * Guide x at which a frame was last marked for saving; together with mLastLeft, the x of the
     * last frame request, it spaces requests and saves along the sweep.
     */
    private float mLastPosition;
    /**
     * Offscreen strip as wide as the view and as tall as the band; frames accumulate on it through
     * mDrawCanvas, and reset recycles it.
     */
    private Bitmap mDrawBitmap;
    private Canvas mDrawCanvas;
    /**
     * Stays set until the first frame after a sweep starts; that frame's width becomes
     * firstBitmapWidth, the guide's starting x.
     */
    private boolean first = true;
    private int mRectHeight;
    private int firstBitmapWidth;
    private float mLastLeft;
    private float mRotation;
    /**
     * Set by a moderately negative rate; the fade animation clears it once alpha reaches 0.
     */
    private boolean mNeedSlowDown;
    private String mFinalPanoramaPath = "/sdcard/mysoft/panorama.jpg";

    private ProgressBar mProgressBar;

    public PanoramaPreview(Context context) {
        super(context);
        init();
    }

    public PanoramaPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanoramaPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Only a visible view builds its sensors, stitcher, paints and fade animation; otherwise
     * mPaint stays null, which setVisibility treats as the not-initialised marker.
     */
    private void init() {
        if (getVisibility() == VISIBLE) {
            mSensorHelper = new SensorHelper(getContext());
            mRotationSensor = new RotationRadianSensor(getContext());
            mStitchUtils = new PanaromaStitchUtils();
            mStitchUtils.init(getContext());

            mPaint = new Paint();
            mMoveBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.drawable(getContext(), "mphoto_panorama_right_move"));

            // The stitcher reports on its worker thread; onResult moves the handling to the UI
            // thread.
            mStitchUtils.registerPanaromaCallback(this);


            mDrawRect = new Rect();
            mDrawRectPaint = new Paint();

            // Fades the slow-down hint over one second, faster toward the end because of the
            // accelerating curve.
            mAnimation = new MyAnimation();
            mAnimation.setInterpolator(new AccelerateInterpolator());
            mAnimation.setDuration(1000);


        }
    }

    /**
     * Views created hidden initialise here: while mPaint is still null each visibility change
     * retries init, which does nothing unless the view is now visible.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // 不可见时创建的视图在显示时才初始化
        if (mPaint == null) {
            init();
        }
    }

    /**
     * Stops the sensor and clears sweep state, including the factory's last preview and the
     * offscreen strip, so the next draw shows only the background and the start hint at full
     * alpha.
     */
    public void reset() {
        mRotationSensor.unregister();
        mOpened = false;
        mLastPosition = 0;
        mLastLeft = 0;
        mRotationRateY = 0;
        mRotationRateX = 0;
        first = true;
        mAlpha = 255;
        PositionPreviewFactory.getInstance().setLastPreview(null);
        if (mDrawBitmap != null && !mDrawBitmap.isRecycled()) {
            mDrawBitmap.recycle();
            mDrawBitmap = null;
        }

        invalidate();
    }

    public void setProgressBar(ProgressBar progressbar) {
        this.mProgressBar = progressbar;
    }

    /**
     * The first call starts a sweep by requesting a frame marked for saving at the start position;
     * a call while open ends the sweep early. setCamera must have been called before.
     */
    public void takePanorama() {
        if (!mOpened) {
            mRotationSensor.register(this);
            mOpened = true;
            PositionPreviewFactory.PositionPreview preview = PositionPreviewFactory.getInstance().get();
            preview.setSave(true);
            mCamera.capturePreview(preview);
        } else {
            completeCapture();
        }
    }

    /**
     * reset runs first, so mOpened is false and no more frames are requested or accepted while the
     * frames saved so far are stitched into mFinalPanoramaPath.
     */
    private void completeCapture() {
        L.i(TAG, "completeCapture() called");
        reset();
        showLoading();


        saveBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw() called with: canvas = [" + canvas + "]");

        // The first draw after opening only allocates the offscreen strip, so the first frame
        // appears on the following invalidate.
        drawBackground(canvas);
        if (mOpened) {
            if (mDrawBitmap == null) {
                mDrawBitmap = Bitmap.createBitmap(getWidth(),
                        getDrawHeight(),
                        Bitmap.Config.ARGB_8888);
                mDrawCanvas = new Canvas(mDrawBitmap);
            } else {

                PositionPreviewFactory.PositionPreview lastPreview = PositionPreviewFactory.getInstance().getLastPreview();
                if (lastPreview != null) {
                    if (first) {
                        firstBitmapWidth = lastPreview.getBitmap().getWidth();
                        mLastLeft = mLastPosition = firstBitmapWidth;
                        // 暂未使用
                        int COUNT = (int) Math.ceil(getWidth() / firstBitmapWidth * 0.8F);
                        first = false;
                    }
                    mPaint.setColor(0xffffff00);
                    // Drawn before the strip, so frames painted over the middle of the band cover
                    // the line.
                    canvas.drawLine(0, getDrawHeight() / 2, getWidth(), getDrawHeight() / 2, mPaint);
                    // 预览中心位置偏移
                    float top = (getDrawHeight() - mMoveBitmap.getHeight()) / 2 * (1 - mRotationRateX);


                    // Y progress moves the guide from x = firstBitmapWidth at 0 to the view's
                    // right edge at 1: width 1080, first frame 450 and progress 0.5 give 765.
                    float left = (getWidth() - firstBitmapWidth) * mRotationRateY + firstBitmapWidth;

                    // A frame with X of 0 is drawn at the left edge; any other frame is drawn with
                    // its right edge at its X, ending where the guide was when it was requested.
                    if (lastPreview.getX() == 0) {
                        mDrawCanvas.drawBitmap(lastPreview.getBitmap(), 0, lastPreview.getY(), mPaint);
                    } else {
                        mDrawCanvas.drawBitmap(lastPreview.getBitmap(), lastPreview.getX()
                                - lastPreview.getBitmap().getWidth(), lastPreview.getY(), mPaint);
                    }
                    canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);

                    // The guide is drawn only while top stays inside the band, and it is clamped
                    // horizontally so its right edge stays within the view.
                    if (top >= 0 && top <= getDrawHeight()) {
                        // 移动框不超出右边界
                        float moveLeft = left > getWidth()-mMoveBitmap.getWidth() ? getWidth() - mMoveBitmap.getWidth():left;
                        canvas.drawBitmap(mMoveBitmap, moveLeft, top, mPaint);

                    }
                    // 结束的条件
                    if (Math.round(left) >= getWidth()) {
                        completeCapture();
                    } else if (left - mLastLeft > 1){
                        PositionPreviewFactory.PositionPreview preview = PositionPreviewFactory.getInstance().get();
                        // Y is stored relative to the centred position, so a guide at centre gives
                        // 0.
                        preview.set(left, top - (getDrawHeight() - mMoveBitmap.getHeight()) / 2);
                        // A frame is marked for saving once the guide passes the last saved x by
                        // getRatio() of the first frame width: a ratio of 0.5 with a 450 px first
                        // frame saves roughly every 225 px.
                        if (left > mLastPosition + firstBitmapWidth * preview.getRatio()) {
                            Log.i(TAG, "onDraw: left=" + left);
                            preview.setSave(true);
                            mLastPosition = left;
                        }
                        mCamera.capturePreview(preview);
                        mLastLeft = left;
                    }

                }

            }
        }
    }

    private int getDrawHeight() {
        return mRectHeight;
    }

    private void saveBitmap() {
        // The stitcher crops the result and writes it to this fixed path, and onResult later
        // reports the outcome.
        mStitchUtils.stitchingInBackground(mFinalPanoramaPath);
    }

    private void showLoading() {
        if (mProgressBar != null) mProgressBar.setVisibility(VISIBLE);
    }

    private void hideLoading() {
        if (mProgressBar != null) mProgressBar.setVisibility(GONE);
    }

    @Override
    public void onResult(final int code) {
        L.i(TAG, "onResult: " + code);
        post(new Runnable() {
            @Override
            public void run() {
                if (code == -1) {
                    panoraomaFailed();

                } else if (code == 100) {
                    // 最后保存成功
                    hideLoading();
                }
            }
        });

    }

    private void panoraomaFailed() {
        // Also used when the device turns back too fast; clears sweep state, then queues deletion
        // of the saved frames and any stitch output.
        reset();
        hideLoading();
        Toast.makeText(getContext(), "拼接失败", Toast.LENGTH_SHORT).show();
        mStitchUtils.delCache();
    }

    public void release() {
        if (mOpened) {
            reset();
        }
        // delCache is queued before destroy; on API 18 and later quitSafely lets that queued
        // deletion run before the worker thread stops.
        if (mStitchUtils != null) {
            mStitchUtils.delCache();
            mStitchUtils.destroy();
        }
    }

    private int mAlpha = 255;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "onMeasure() called with: widthMeasureSpec = [" + getWidth() + "], heightMeasureSpec = [" + getMeasuredHeight() + "]");
        // The band takes the top four fifths of the measured height and the hint text the rest: a
        // height of 1000 gives an 800-pixel band.
        mRectHeight = getMeasuredHeight() * 4 / 5;
        mDrawRect.set(0, 0, getMeasuredWidth(), mRectHeight);
    }

    // 绘制背景及其中的文字
    private void drawBackground(Canvas canvas) {

        mDrawRectPaint.setColor(0xff000000);
        // setColor also sets alpha from the colour, so setAlpha must come after it; 64 of 255
        // gives a faint black dim over the band.
        mDrawRectPaint.setAlpha(64);
        canvas.drawRect(mDrawRect, mDrawRectPaint);

        mDrawRectPaint.setColor(0xffffffff);
        mDrawRectPaint.setTextSize(30);
        Paint.FontMetricsInt fontMetricsInt = mDrawRectPaint.getFontMetricsInt();

        Log.d(TAG, "drawBackground() called with: fontMetricsInt = [" + fontMetricsInt.top + "], bottom=" + fontMetricsInt.bottom);
        Rect textRect = new Rect();
        String text = null;
        // Before a sweep the start hint shows; during one, only the slow-down hint can appear, and
        // only while mNeedSlowDown is set.
        if (!mOpened) {
            text = panorama_text;
        } else {
            if (mNeedSlowDown) {
                text = slow_down_text;
            }

        }
        if (!TextUtils.isEmpty(text)) {
            mDrawRectPaint.getTextBounds(text, 0, text.length(), textRect);
            mDrawRectPaint.setAlpha(mAlpha);
            // Centred horizontally; vertically the text box is centred in the bottom fifth, and
            // subtracting the negative fontMetrics top turns that top offset into a baseline.
            canvas.drawText(text, (getWidth() - textRect.width()) / 2, mRectHeight + (getHeight() / 5 - textRect.height()) / 2 - fontMetricsInt.top, mDrawRectPaint);

        }
    }

    private final String panorama_text = "全景拍摄时请持续移动设备";
    private final String slow_down_text = "请减速";

    @Override
    public void onOrientationChanged(double azimuth, double pitch, double roll) {
    }


    @Override
    public void onRotationXChanged(float rotateRadianXPercent, float rate) {
        mRotationRateX = rotateRadianXPercent;
        // postInvalidate works from any thread, so sensor callbacks can request a redraw directly.
        postInvalidate();

    }

    @Override
    public void onRotationYChanged(float rotateRadianYProgress, float rate) {
        mRotationRateY = rotateRadianYProgress;
        // A rate below -0.5 aborts the sweep; a rate between -0.5 and -0.2 shows the slow-down
        // hint and restarts its fade.
        if (rate < -0.5F) {
            Log.i(TAG, "onRateWarning() called with: rate = [" + rate + "]");
            panoraomaFailed();
        } else if (rate < -0.2F) {
            Log.i(TAG, "onRateWarning() called with: rate = [" + rate + "]");
            mNeedSlowDown = true;
            startAnimation(mAnimation);
        }

        postInvalidate();
    }

    public void setCamera(CameraSDK camera) {
        this.mCamera = camera;
        // Registers this view to receive both preview frames and frames to save from the camera.
        this.mCamera.setOnPreviewBitmapListener(this);
    }

    @Override
    public void onPreview(final PositionPreviewFactory.PositionPreview preview) {
        Bitmap bitmap = preview.getBitmap();
        // The ratio uses the source width because the 90-degree turn makes it the new height: a
        // 1280x720 frame with an 800-pixel band gives 0.625 and a 450x800 result.
        float ratio = (float) getDrawHeight() / bitmap.getWidth();
        Matrix matrix = new Matrix();
        // 先旋转90度，再缩放
        matrix.postRotate(90);
        matrix.postScale(ratio, ratio);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        preview.setBitmap(rotated);
        // The last preview and the redraw are set on the UI thread, and the frame is dropped if
        // the sweep ended in the meantime.
        post(new Runnable() {
            @Override
            public void run() {
                if (mOpened) {
                    PositionPreviewFactory.getInstance().setLastPreview(preview);
                    invalidate();
                }
            }
        });
    }

    @Override
    public void onSave(YuvImage yuvImage, int width, int height) {
        // The YUV data goes to the stitcher's worker queue, where it is converted, rotated and
        // written as the next numbered frame.
        mStitchUtils.saveBitmap(yuvImage, width, height);
    }

    private class MyAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // 提示文字逐渐淡出
            mAlpha = (int) Math.floor(255 * (1.0F - interpolatedTime));
            // The Transformation is left unchanged, so only mAlpha animates: halfway in
            // interpolated time it is floor(127.5) = 127, and at 1 it reaches 0 and the hint flag
            // is cleared.
            if (mAlpha == 0) mNeedSlowDown = false;
        }
    }

    public static final int PADDING = 20;
}
