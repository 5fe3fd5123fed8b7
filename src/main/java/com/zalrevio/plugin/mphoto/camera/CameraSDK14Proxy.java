package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ScaleGestureDetector;

import java.io.File;

public class CameraSDK14Proxy extends CameraSDK14 {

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

    private void extractSuperOpenCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        super.openBackCamera(previewSurface, preWidth, preHeight, output);
    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        super.openFrontCamera(previewSurface, preWidth, preHeight, output);
    }

    @Override
    public void openPreview() {
        super.openPreview();
    }

    @Override
    public void stopPreview() {
        super.stopPreview();
    }

    @Override
    public void releaseCamera() {
        super.releaseCamera();
    }

    @Override
    public void capture() {
        super.capture();
    }

    @Override
    public void switchFlashMode(int nextMode) {
        super.switchFlashMode(nextMode);
    }

    @Override
    public boolean isAutoExposed() {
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
