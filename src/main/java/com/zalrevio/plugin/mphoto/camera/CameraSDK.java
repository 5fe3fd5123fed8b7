/*
 * Defines the camera contract that a concrete implementation fills in: opening the front or back
 * camera onto a SurfaceTexture, preview, tap focus, pinch zoom, flash, photo capture and optional
 * video recording. Subclasses share the flash mode, the two listeners and a background
 * HandlerThread with this class. Saved photos reach the listener through notifyCapturePhoto, which
 * posts the callback onto the background handler. For that reason startBackgroundThread must run
 * before any capture is reported, and stopBackgroundThread after the last one. getInstance
 * supplies the implementation.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.ScaleGestureDetector;

import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;

/**
 * Camera基类，封装Camera调用方法
 *
 */
public abstract class CameraSDK {

    private static final String TAG = "CameraSDK";

    // 关闭闪光灯
    public static final int FLASH_MODE_CLOSE = 0x03;
    // 开启闪光灯
    public static final int FLASH_MODE_OPEN = 0x02;
    // 自动闪光灯
    public static final int FLASH_MODE_AUTO = 0x01;
    // 常亮闪光灯
    public static final int FLASH_MODE_TORCH = 0x04;
    // 拍照闪光灯模式存储键
    public static final String KEY_FLASH_MODE = "custom_camera_flash_mode";
    // 录像闪光灯模式存储键
    public static final String KEY_RECORD_FLASH_MODE = "custom_camera_record_flash_mode";
    //闪关灯模式默认值
    protected volatile int mFlashMode = FLASH_MODE_AUTO;
    //照片回调
    protected OnCapturePhotoListener mOnCapturePhotoListener;
    //预览图像回调
    protected OnPreviewBitmapListener mOnPreviewBitmapListener;
    //后台线程
    protected volatile HandlerThread mBackgroundThread;
    //后台线程handler
    protected volatile Handler mBackgroundHandler;
    //activity引用
    private Activity mActivity;

    //事件回调借口
    public interface OnCapturePhotoListener {
        void onCapturePhoto(String path);
    }

    /**
     * 设置 闪关灯模式
     *
     * @param flashMode 关 / 开 / 自动
     */
    public void setFlashMode(int flashMode) {
        // No range check is done here, so any int is stored, including values other than the four
        // FLASH_MODE constants; subclasses read it when applying flash.
        mFlashMode = flashMode;
    }

    /**
     * Builds a new CameraSDK14 bound to the activity, so each call yields a separate instance with
     * its own background thread fields.
     */
    public static CameraSDK getInstance(Activity activity) {
        CameraSDK instance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance = new CameraSDK14(activity);
        } else {
            instance = new CameraSDK14(activity);
        }
        Log.d(TAG, "getInstance() called with: CameraSDK = [" + instance + "]");
        return instance;
    }

    public CameraSDK(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * 处理屏幕的触摸事件，完成对焦
     *
     * @param focusRect 触摸区域
     */
    public abstract void onSingleTapUp(Rect focusRect);

    /**
     * 处理手势的缩放事件，完成缩放
     *
     * @param scale 缩放率
     */
    public abstract void onScale(ScaleGestureDetector detector, double scale);

    public abstract void onScaleEnd();

    /**
     * 设置回调
     *
     * @param onCapturePhotoListener 回调
     */
    public void setOnCapturePhotoListener(OnCapturePhotoListener onCapturePhotoListener) {
        this.mOnCapturePhotoListener = onCapturePhotoListener;
    }

    /**
     * 在后台线程上回调拍照结果；排在已提交的保存之后，回调时文件已写完
     */
    protected void notifyCapturePhoto(final File file) {
        // Throws a NullPointerException if startBackgroundThread was never called or
        // stopBackgroundThread has already cleared the handler. The listener is read when the task
        // runs, not when it is posted, so a listener swapped in between is the one called.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCapturePhotoListener != null) {
                    // Reports the file as an absolute path string, so callers get a full path even
                    // when outFile was given as a relative path.
                    mOnCapturePhotoListener.onCapturePhoto(file.getAbsolutePath());
                }
            }
        });
    }

    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraTaskBackground");
        mBackgroundThread.start();
        // getLooper blocks until the started thread has created its looper, which is why start
        // must come first.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (null != mBackgroundThread) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets messages already due run before the looper stops, so a queued
                // capture callback can still fire; quit below drops pending messages instead.
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            // Clearing both fields makes a second stop a no-op and lets startBackgroundThread
            // create a fresh thread later.
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * 是否自动曝光
     *
     * @return 自动曝光状态
     */
    public abstract boolean isAutoExposed();

    /**
     * 打开后置摄像头
     */
    public abstract void openBackCamera(SurfaceTexture surfaceTexture,
                                        int previewWidth,
                                        int previewHeight,
                                        File outFile);

    /**
     * 打开前置摄像头
     */
    public abstract void openFrontCamera(SurfaceTexture surfaceTexture,
                                         int previewWidth,
                                         int previewHeight,
                                         File outFile);

    public abstract void openPreview();

    /**
     * 释放摄像头
     */
    public abstract void releaseCamera();

    /**
     * 停止预览
     */
    public abstract void stopPreview();


    public boolean prepareVideoRecorder(SurfaceTexture surfaceTexture,
                                        int previewWidth,
                                        int previewHeight,
                                        File outFile) {
        // Returns false here, meaning no recorder was prepared; only a subclass that overrides
        // this can report success, and the recording methods below are likewise empty until
        // overridden.
        return false;
    }

    public void startRecording() {
    }

    public void stopRecording() {
    }

    //是否录制中
    public boolean isRecording() {
        // Stays false unless a subclass tracks recording state.
        return false;
    }

    //释放资源
    public void releaseMediaRecorder() {
    }

    /**
     * 设置预览图像回调接口
     *
     * @param onPreviewBitmapListener 预览图像回调接口
     */
    public void setOnPreviewBitmapListener(OnPreviewBitmapListener onPreviewBitmapListener) {
        this.mOnPreviewBitmapListener = onPreviewBitmapListener;
    }

    //使用快照的预览模式捕获图像数据
    public abstract void capturePreview(PositionPreviewFactory.PositionPreview positionPreview);

    //屏幕旋转角度
    public abstract void setRotation(int rotation);

    //设置闪光灯模式
    public abstract void switchFlashMode(int flashMode);

    //预览图片回调接口
    public interface OnPreviewBitmapListener {

        //实时返回预览图像
        void onPreview(PositionPreviewFactory.PositionPreview positionPreview);

        //保存YUV格式图片
        void onSave(YuvImage yuvImage, int x, int y);
    }

    //捕获图像
    public abstract void capture();
}
