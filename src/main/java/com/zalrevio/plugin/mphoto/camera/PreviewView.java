/*
 * TextureView that drives a camera through CameraSDK for photo, video and panorama use. initialize
 * must be called first: it binds the camera for the activity, starts the camera's background
 * thread and registers this view for surface callbacks. Opening waits for the surface. If the
 * surface is not ready, open only sets pendingOpen, and onSurfaceTextureAvailable finishes the
 * open at the view's current size. When the surface is destroyed, the camera is released and its
 * background thread stopped. The mode field only answers the three mode queries and does not
 * change what open does.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrevio.plugin.mphoto.widget.PanoramaPreview;

import java.io.File;

/**
 * 自定义相机的预览：拍照（1）、录像（2）、全景（3）三种模式，经 CameraSDK 操作前后摄像头、闪光灯、拍照和录像；
 * 画面可用前要求打开的预览在画面可用时打开
 */
public class PreviewView extends TextureView implements TextureView.SurfaceTextureListener {

    public static final int MODE_CAMERA = 1;
    public static final int MODE_RECORD = 2;
    public static final int MODE_PANORAMA = 3;

    private CameraSDK camera;
    private File outFile;
    private String videoPath;
    private PanoramaPreview panoramaView;
    private int previewMode = MODE_CAMERA;
    private boolean opened;
    /**
     * Remembers which side the last openPreview or openFrontPreview chose, so reOpenPreview and a
     * deferred open use the same camera.
     */
    private boolean front;
    /**
     * Set when open runs before the surface exists; cleared once a real open happens.
     */
    private boolean pendingOpen;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Activity activity, File outFile) {
        this.camera = CameraSDK.getInstance(activity);
        this.outFile = outFile;
        camera.startBackgroundThread();
        setSurfaceTextureListener(this);
    }

    /**
     * Needs initialize to have run, because it hands the current camera to the panorama view.
     */
    public void setPanoramaView(PanoramaPreview panoramaView) {
        this.panoramaView = panoramaView;
        panoramaView.setCamera(camera);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setOnCapturePhotoListener(CameraSDK.OnCapturePhotoListener listener) {
        camera.setOnCapturePhotoListener(listener);
    }

    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isCameraMode() {
        return previewMode == MODE_CAMERA;
    }

    public boolean isRecordMode() {
        return previewMode == MODE_RECORD;
    }

    public boolean isPanaromaMode() {
        return previewMode == MODE_PANORAMA;
    }

    public boolean cameraOpened() {
        return opened;
    }

    public void openPreview() {
        front = false;
        open();
    }

    public void openFrontPreview() {
        front = true;
        open();
    }

    /**
     * Releases first and then reopens on the same side. If the surface is gone, the reopen waits
     * as pending.
     */
    public void reOpenPreview() {
        releaseCamera();
        open();
    }

    private void open() {
        if (!isAvailable()) {
            pendingOpen = true;
            return;
        }
        pendingOpen = false;
        if (front) {
            camera.openFrontCamera(getSurfaceTexture(), getWidth(), getHeight(), outFile);
        } else {
            camera.openBackCamera(getSurfaceTexture(), getWidth(), getHeight(), outFile);
        }
        // Set as soon as the open call is issued, whatever CameraSDK then does.
        opened = true;
    }

    public void stopPreview() {
        camera.stopPreview();
    }

    public void releaseCamera() {
        camera.releaseCamera();
        opened = false;
    }

    public void capture() {
        camera.capture();
    }

    public void takePanorama() {
        panoramaView.takePanorama();
    }

    public boolean openMediaRecord() {
        // With no surface this returns false without touching the recorder. setVideoPath must be
        // called first, because new File throws on a null path.
        return isAvailable() && camera.prepareVideoRecorder(getSurfaceTexture(), getWidth(), getHeight(), new File(videoPath));
    }

    public void startRecording() {
        camera.startRecording();
    }

    public void stopRecording() {
        camera.stopRecording();
    }

    public boolean isRecording() {
        return camera.isRecording();
    }

    public void releaseRecord() {
        camera.releaseMediaRecorder();
    }

    public void switchFlashMode(int flashMode) {
        camera.switchFlashMode(flashMode);
    }

    /**
     * 拍摄画面的旋转角度（0、90、180、270）
     */
    public void setRotation(int rotation) {
        camera.setRotation(rotation);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only an open that was requested too early runs here; a surface that arrives with no
        // request opens nothing.
        if (pendingOpen) {
            open();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView to release the SurfaceTexture itself.
        releaseCamera();
        camera.stopBackgroundThread();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
