/*
 * Subclass of CameraSDK14 that moves back-camera opening, preview start and stop, release, capture
 * and flash switching onto one HandlerThread. These tasks run one at a time in posting order, and
 * the calls return to the caller at once. Front-camera opening, zoom, tap focus and rotation are
 * forwarded directly and run on the calling thread. releaseCamera quits the thread after the
 * parent's teardown, so tasks posted later do not run.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ScaleGestureDetector;

import java.io.File;

/**
 * 相机的打开与其后的操作都在相机线程上依次执行
 */
public class CameraSDK14Proxy extends CameraSDK14 {

    /**
     * Started in the constructor; every posted camera task runs on its looper.
     */
    private HandlerThread mHandlerThread = new HandlerThread("CameraThread");
    private final Handler mCameraHandler;

    public CameraSDK14Proxy(Activity activity) {
        super(activity);
        mHandlerThread.start();
        mCameraHandler = new Handler(mHandlerThread.getLooper());

    }

    @Override
    public void openBackCamera(final SurfaceTexture previewSurface, final int preWidth, final int preHeight, final File output) {
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                extractSuperOpenCamera(previewSurface, preWidth, preHeight, output);
            }
        });
    }

    /**
     * Calls the parent's open directly, so the posted task does not go back through the overriding
     * openBackCamera and post itself again.
     */
    private void extractSuperOpenCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        super.openBackCamera(previewSurface, preWidth, preHeight, output);
    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        super.openFrontCamera(previewSurface, preWidth, preHeight, output);
    }

    @Override
    public void openPreview() {
        mCameraHandler.post(super::openPreview);
    }

    @Override
    public void stopPreview() {
        mCameraHandler.post(super::stopPreview);
    }

    @Override
    public void releaseCamera() {
        mCameraHandler.post(() -> {
            super.releaseCamera();
            mHandlerThread.quitSafely();
        });
    }

    @Override
    public void capture() {
        mCameraHandler.post(super::capture);
    }

    @Override
    public void switchFlashMode(int nextMode) {
        mCameraHandler.post(() -> super.switchFlashMode(nextMode));
    }

    @Override
    public boolean isAutoExposed() {
        // Returns false regardless of the stored flash mode.
        return false;
    }

    @Override
    public void onScale(ScaleGestureDetector detector, double scaleFactor) {
        super.onScale(detector, scaleFactor);
    }

    @Override
    public void onScaleEnd() {
        super.onScaleEnd();
    }

    @Override
    public void setRotation(int rotation) {
        super.setRotation(rotation);
    }

    @Override
    public void onSingleTapUp(Rect rect) {
        super.onSingleTapUp(rect);
    }
}
