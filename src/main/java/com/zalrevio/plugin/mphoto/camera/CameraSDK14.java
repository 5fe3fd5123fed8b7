/*
 * Drives a camera through the legacy android.hardware.Camera API for a portrait capture screen. It
 * covers opening a facing, picking preview and picture sizes, taking stills, grabbing single
 * preview frames, zoom, tap focus, flash, and video through MediaRecorder. Each open call runs
 * setupCameraParams, then startBackgroundThread, then openPreview, so parameters are applied
 * before the preview starts. Rotation, output file and facing sit in volatile fields that capture,
 * the picture callback and startRecording read later. The camera is shared with MediaRecorder:
 * prepareVideoRecorder unlocks it, gesture handlers relock it to change parameters and unlock it
 * again while a recorder exists but is idle, and releaseMediaRecorder locks it back.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;
import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通过android.hardware.camera实现照相
 */
@SuppressWarnings("deprecation")
public class CameraSDK14 extends CameraSDK {
    private static final String TAG = "CameraSDK14";
    private volatile Camera mCamera;
    private Activity mActivity;

    /**
     * Rotation in degrees, set by setRotation and applied to stills and to the recording
     * orientation hint; it starts at 90, the same value setupCameraParams uses for the display
     * orientation.
     */
    private volatile int mPictureRotation = 90;
    /**
     * Stored by setupCameraParams and read when a picture arrives, both for the ImageSaver task
     * and for notifyCapturePhoto.
     */
    private volatile File mOutFile;
    /**
     * True after openFrontCamera. It selects the mirrored rotation branch in capture and
     * startRecording and makes onSingleTapUp do nothing.
     */
    private volatile boolean mFrontCamera = false;

    /**
     * Orders sizes by pixel count so chooseOptimalSize can take the smallest adequate size or the
     * largest inadequate one.
     */
    private static class CompareSizesByArea implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }

    }


    /**
     * The preview-frame thread is created and started here, so it runs from construction until
     * releaseCamera quits it.
     */
    public CameraSDK14(Activity activity) {
        super(activity);
        mActivity = activity;
        mPreviewHandler = new PreviewHandler();
    }

    /**
     * Opens the back camera, configures it and starts preview. A null camera or any exception from
     * open, setup, the background thread start or preview shows a toast and finishes the activity
     * instead of propagating.
     */
    @Override
    public void openBackCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File out) {
        mFrontCamera = false;
        try {
            L.i(TAG, "openBackCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" + preWidth + "], preHeight = [" + preHeight + "], output = [" + out + "]");
            mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK));
            if (mCamera == null) {
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
            } else {
                setupCameraParams(previewSurface, preWidth, preHeight, out);
                startBackgroundThread();
                openPreview();
            }
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }


    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File out) {
        L.i(TAG, "openFrontCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" + preWidth + "], preHeight = [" + preHeight + "], output = [" + out + "]");
        // Set before opening so that later capture and recording calls take the front-facing
        // branch.
        mFrontCamera = true;
        try {
            mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
            if (mCamera == null) {
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
            } else {
                setupCameraParams(previewSurface, preWidth, preHeight, out);
                startBackgroundThread();
                openPreview();
            }
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }
    }

    /**
     * Returns the index of the first camera with the requested facing. If none match, 0 is
     * returned, so a front request on a device without a front camera opens camera 0.
     */
    private int getCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Enables continuous-picture focus when the device lists it and otherwise keeps the current
     * focus mode, then starts preview. Does nothing if no camera is open.
     */
    @Override
    public void openPreview() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void setupCameraParams(SurfaceTexture previewSurface, int preWidth, int preHeight, File out) throws IOException {
        mOutFile = out;
        Camera.Parameters parameters = mCamera.getParameters();

        Camera.Size[] chosenSize = findBestSize(parameters, preWidth, preHeight);
        //配置预览图片大小
        parameters.setPreviewSize(chosenSize[0].width, chosenSize[0].height);
        //用于截图的尺寸
        parameters.setPictureSize(chosenSize[1].width, chosenSize[1].height);
        parameters.setRotation(mPictureRotation);
        if (mFlashMode == FLASH_MODE_AUTO) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == FLASH_MODE_OPEN) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_ON);
        } else {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        }
        // capturePreview wraps frames as NV21 when building its YuvImage.
        setupPreviewFormat(parameters);
        mCamera.setParameters(parameters);
        mCamera.setPreviewTexture(previewSurface);
        //预览方向固定为竖屏
        mCamera.setDisplayOrientation(90);
    }

    /**
     * When NV21 is not listed, the device's current preview format is left unchanged.
     */
    private void setupPreviewFormat(Camera.Parameters parameters) {
        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
        if (supportedPreviewFormats != null && supportedPreviewFormats.contains(ImageFormat.NV21)) {
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
    }

    /**
     * An unsupported mode is only logged, and the parameters keep whatever flash mode they already
     * had.
     */
    private void setFlashMode(Camera.Parameters parameters, String flashMode) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        } else {
            L.w(TAG, "setFlashMode failed; unsupported flashMode=" + flashMode);
        }
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void releaseCamera() {
        // Teardown order is background thread, then the preview-frame thread, then the camera. The
        // preview callback is cleared before stopPreview and release so no frame is delivered for
        // a released camera, and nulling the field makes later null checks skip work.
        stopBackgroundThread();
        if (mPreviewHandler != null) {
            mPreviewHandler.quit();
        }

        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void capture() {
        Camera.Parameters parameters = mCamera.getParameters();
        // For the front camera, side rotations are turned by 180 to account for mirroring: 90
        // becomes 270, and 270 becomes (270+180)%360 = 90. Rotations of 0 and 180 pass through
        // unchanged.
        if (mFrontCamera) {
            //前置相机竖屏录制的方向旋转后为水平向上时，需要左右反转

            if (mPictureRotation == 90 || mPictureRotation == 270) {
                //如果是两边旋转，需要旋转180
                parameters.setRotation((mPictureRotation + 180) % 360);
            } else {
                parameters.setRotation(mPictureRotation % 360);
            }

        } else {
            //输出图像旋转方向
            parameters.setRotation(mPictureRotation % 360);
        }

        //拍照前切换为自动对焦
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // This replaces the continuous mode set by openPreview with single auto focus for the
        // shot. Devices without auto focus keep their current mode.
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(parameters);
        // Only the JPEG callback is supplied; the raw and postview callbacks are null.
        // mPictureCallback then stops the preview and saves the data.
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                L.i(TAG, "onShutter() called");
            }
        }, null, null, mPictureCallback);
    }

    /**
     * 拍摄预览帧
     */
    @Override
    public void capturePreview(final PositionPreviewFactory.PositionPreview preview) {
        // The one-shot callback delivers a single frame per call. That frame's bytes are decoded
        // on the PreviewHandler thread rather than in the camera callback.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] dataRef, Camera camera) {
                // The size is read inside the callback so it matches the frame just delivered.
                final Camera.Size previewSize = camera.getParameters().getPreviewSize();

                mPreviewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a listener the frame is dropped without decoding.
                        if (mOnPreviewBitmapListener != null) {
                            long start = System.currentTimeMillis();
                            YuvImage rawImage = new YuvImage(dataRef, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                            if (rawImage != null) {
                                // The save path receives the full, uncropped frame, before any
                                // cropping.
                                if (preview.isSave()) {
                                    mOnPreviewBitmapListener.onSave(rawImage, previewSize.width, previewSize.height);
                                }
                                // Example: a 1280x960 preview with a nonzero x gets a bottom of
                                // 960*11/12 = 880; with x equal to 0 the full 960 is kept.
                                int bottom = previewSize.height;
                                if (preview.getX() != 0) {
                                    //底部切割1/12,顶部不切
                                    bottom = previewSize.height * 11 / 12;
                                }
                                // The helper receives 50, 0, the width minus 100 and the computed
                                // bottom. The resulting bitmap is attached to the preview object
                                // before the listener is told.
                                Bitmap bitmap = MPhotoUtils.getBitmapFromPreview(50, 0, previewSize.width - 100, bottom, rawImage);
                                preview.setBitmap(bitmap);
                                mOnPreviewBitmapListener.onPreview(preview);
                                L.i(TAG, "onPreviewFrame: costTime=" + (System.currentTimeMillis() - start) + "ms");
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Applies the stored flash mode, including torch, which setupCameraParams does not map.
     */
    private void setAutoFlashMode() {
        Camera.Parameters parameters = mCamera.getParameters();
        if (mFlashMode == FLASH_MODE_AUTO) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == FLASH_MODE_OPEN) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_ON);
        } else if (mFlashMode == FLASH_MODE_TORCH) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(parameters);
    }

    @Override
    public void switchFlashMode(int nextMode) {
        // Stores the new mode first, then stops and restarts preview around the parameter change.
        setFlashMode(nextMode);
        mCamera.stopPreview();
        setAutoFlashMode();
        mCamera.startPreview();
    }

    @Override
    public boolean isAutoExposed() {
        return mFlashMode == FLASH_MODE_AUTO;
    }

    @Override
    public void onScale(ScaleGestureDetector detector, double scaleFactor) {
        float diff;
        // Relocks because prepareVideoRecorder may have handed the camera to MediaRecorder;
        // parameters cannot be changed while it is unlocked.
        mCamera.lock();
        // Only detector.getScaleFactor() is used, never the scaleFactor argument. Factors above 1
        // add their rounded value, so 1.3 gives +1. Other factors are negated before rounding, so
        // 0.8 gives round(-0.8) = -1 and 0.4 gives 0.
        if (detector.getScaleFactor() > 1) {
            diff = detector.getScaleFactor();
        } else {
            diff = detector.getScaleFactor() * -1;
        }
        int value = Math.round(diff);


        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();

            L.i(TAG, "setZoom() called with: value = [" + value + "]");
            L.i(TAG, "setZoom() called with: mCamera.getZoom() = [" + (params.getZoom()) + "], " + (params.getMaxZoom()) + "]");

            if (params.isZoomSupported()) {
                // The zoom is clamped to 0..getMaxZoom(). Example: zoom 29 with max 30 plus a step
                // of 2 gives 30.
                int zoomLevel = params.getZoom() + value;
                if (zoomLevel > params.getMaxZoom()) {
                    zoomLevel = params.getMaxZoom();
                }
                if (zoomLevel < 0) {
                    zoomLevel = 0;
                }
                params.setZoom(zoomLevel);
                mCamera.setParameters(params);
            }
        }

    }

    @Override
    public void onScaleEnd() {
        // After a zoom, the camera goes back to MediaRecorder when a recorder is prepared but not
        // yet recording. While recording, no unlock is done here.
        if (mMediaRecorder != null) {
            boolean recording = isRecording();
            if (!recording) {
                try {
                    mCamera.unlock();
                } catch (Exception e) {
                    L.e(TAG, "onScaleEnd: ", e);
                }
            }
        }
    }

    @Override
    public void setRotation(int rotation) {
        this.mPictureRotation = rotation;
    }

    /**
     * 选择预览尺寸和拍照尺寸
     */
    private Camera.Size[] findBestSize(Camera.Parameters parameters, int preWidth, int preHeight) {
        // Returns the pair {preview size, picture size}. Supported sizes are landscape, so their
        // height is compared with the portrait view width. The first pass keeps sizes within 0.2
        // of a 1.33 ratio: 1280x960 (1.333) passes, while 1920x1080 (1.778) is skipped. With
        // preWidth 1080, 1280x960 scores |960-1080| = 120.
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPicSizes = parameters.getSupportedPictureSizes();
        //计算最终预览大小和图片大小
        Log.i(TAG, "findBestSize() called with:  preWidth = [" + preWidth + "], preHeight = [" + preHeight + "]");
        Camera.Size resultSize = null;
        //相机屏幕比，4:3,如果size.width/size.height与相机屏幕比差别0.2内，认为符合
        final double ASPECT_TOLERANCE = 0.2d;
        double deviceCameraOwnerRatio = 1.33f;
        {
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                L.i(TAG, "findBestSize: resultSize, width=" + size.width + ", height=" + size.height);
                if (Math.abs(((double) size.width / size.height) - deviceCameraOwnerRatio) > ASPECT_TOLERANCE) {
                    continue;
                }

                //预览尺寸为横向，其高度与竖屏预览宽度比较
                if (Math.abs(size.height - preWidth) < minDiff) {
                    resultSize = size;
                    minDiff = Math.abs(size.height - preWidth);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (resultSize == null) {
            // Fallback when no size is near 4:3: the height closest to preWidth wins regardless of
            // ratio.
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - preWidth) < minDiff) {
                    resultSize = size;
                    minDiff = Math.abs(size.height - preWidth);

                }
            }
        }

        // Set the preview size (width and height)
        if (resultSize == null) { //采用系统默认的预览尺寸
            // Reached only when the supported list is empty; the camera's current preview size is
            // used instead.
            resultSize = parameters.getPreviewSize();
        }

        // The picture size is chosen to share the chosen preview size's aspect ratio.
        Camera.Size choosePicSize = chooseOptimalSize(supportedPicSizes, preWidth, preHeight, resultSize);
        return new Camera.Size[]{resultSize, choosePicSize};
    }

    private Camera.Size chooseOptimalSize(List<Camera.Size> supportSizes, int textureViewWidth, int textureViewHeight, Camera.Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Camera.Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Camera.Size> notBigEnough = new ArrayList<>();
        // A size matches when its height equals width*h/w in integer math. Example: with a
        // 1280x960 preview, 4000x3000 matches because 4000*960/1280 = 3000.
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Camera.Size option : supportSizes) {
            if (option.height == option.width * h / w) {
                // Sizes are landscape, so width is checked against the view height and height
                // against the view width.
                if (option.width >= textureViewHeight &&
                        option.height >= textureViewWidth) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        Camera.Size choose;
        // The smallest large-enough size wins; otherwise the largest smaller one wins; with no
        // ratio match at all, the first supported size is used.
        if (bigEnough.size() > 0) {
            choose = Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            choose = Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            L.e(TAG, "Couldn't find any suitable picture size");
            choose = supportSizes.get(0);
        }
        return choose;
    }

    @Override
    public boolean prepareVideoRecorder(SurfaceTexture previewSurface, int preWidth, int preHeight, File out) {
        // Configuration follows MediaRecorder's required order: unlock and setCamera, then
        // sources, then profile, then encoder rate, output and preview. The recorder is left
        // configured but not prepared; startRecording prepares and starts it. True is returned
        // whenever no exception escapes, and exceptions from these calls propagate.
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Do the following according the doc:
        //  Output and video and audio output formats should be set here,
        //  which must be done after setVideoSource() and setAudioSource()
        //  but before setVideoEncoder and setAudioEncoder.
        final int quality = CamcorderProfile.QUALITY_480P;
        CamcorderProfile profile = CamcorderProfile.get(quality);
        L.i(TAG, "prepareVideoRecorder: profile=" + profile.videoFrameWidth + ", " + profile.videoFrameHeight
                + ", profile.videoBitRate=" + profile.videoBitRate + ", profile.videoFrameRate=" + profile.videoFrameRate +
                ", profile.videoCodec=" + profile.videoCodec);
        mMediaRecorder.setProfile(profile);
        // This overrides the 480P profile's bit rate with 1024*1024 = 1,048,576 bits per second;
        // it must come after setProfile or the profile would replace it.
        mMediaRecorder.setVideoEncodingBitRate(1024 * 1024 * 1);
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                L.i(TAG, "onError() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                L.i(TAG, "onInfo() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });
        // Step 4: Set output file
        mMediaRecorder.setOutputFile(out.toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(new Surface(previewSurface));
        return true;
    }

    @Override
    public void startRecording() {
        // The orientation hint must be set before prepare, and it uses the same mirrored rule as
        // capture. Any failure shows a toast and releases the recorder, which also relocks the
        // camera, and mRecorderStarted stays false.
        if (mMediaRecorder != null) {
            try {
                //输出图像旋转方向
                if (mFrontCamera) {
                    //前置相机竖屏录制的方向旋转后为水平向上时，需要左右反转
                    if (mPictureRotation == 90 || mPictureRotation == 270) {
                        //如果是两边旋转，需要旋转180
                        mMediaRecorder.setOrientationHint((mPictureRotation + 180) % 360);
                    } else {
                        mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                    }
                } else {
                    mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                }

                mMediaRecorder.prepare();
                mMediaRecorder.start();
                mRecorderStarted = true;
            } catch (Exception e) {
                L.i(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                Toast.makeText(getActivity(), "拍摄视频异常，请联系管理员", Toast.LENGTH_SHORT).show();
                releaseMediaRecorder();
            }
        }
    }

    @Override
    public void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();  // stop the recording
            } catch (RuntimeException e) {
                // 刚开始就停止时还没有录到数据
                L.e(TAG, "stopRecording: ", e);
            }
            // The flag clears even when stop throws. The recorder itself is not released here.
            mRecorderStarted = false;
        }
    }

    @Override
    public boolean isRecording() {
        return mRecorderStarted;
    }

    @Override
    public void releaseMediaRecorder() {
        // reset and release must come before lock, because the camera stays held by the recorder
        // until then. reconnect lets this process use the camera again, and a failure there is
        // only printed.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
            try {
                mCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onSingleTapUp(Rect touchFocusRect) {
        // Front-camera taps do nothing. The camera is relocked first because a prepared recorder
        // may hold it.
        if (!mFrontCamera) {
            mCamera.lock();
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            int maxFocus = params.getMaxNumFocusAreas();
            String mode = params.getFocusMode();
            L.i(TAG, "onSingleTapUp() called with: rect = [" + touchFocusRect + "], " + maxFocus + ", " + mode);
            if (maxFocus > 0) {
                //设置触摸对焦区域
                List<Camera.Area> list = new ArrayList<>();
                // The single area uses weight 1000, the top of the API's weight range, and is set
                // only when the device reports focus-area support.
                Camera.Area area = new Camera.Area(touchFocusRect, 1000);
                list.add(area);
                params.setFocusAreas(list);
            }

            // cancelAutoFocus stops any running scan before the new area applies. autoFocus(null)
            // then starts a scan with no completion callback.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(params);
            mCamera.autoFocus(null);
            // Same unlock rule as onScaleEnd: the camera returns to an idle, prepared recorder.
            if (mMediaRecorder != null) {
                boolean recording = isRecording();
                if (!recording) {
                    try {
                        mCamera.unlock();
                    } catch (Exception e) {
                        L.e(TAG, "onScaleEnd: ", e);
                    }
                }
            }
        }
    }

    /**
     * Created by prepareVideoRecorder and nulled by releaseMediaRecorder. A non-null recorder with
     * mRecorderStarted false means prepared but idle, which is when the gesture handlers unlock
     * the camera.
     */
    private MediaRecorder mMediaRecorder;
    private boolean mRecorderStarted = false;

    //callback
    public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Preview is stopped so the captured frame stays on screen until preview is reopened.
            // The JPEG bytes are written to mOutFile on the background handler, and notification
            // happens right after posting, not after the write finishes.
            L.i(TAG, "onPictureTaken() called with: data = [" + data + "], camera = [" + camera + "] mainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
            mCamera.stopPreview();
            mBackgroundHandler.post(new ImageSaver(data, mOutFile));
            notifyCapturePhoto(mOutFile);
        }
    };
    /**
     * Logs the time between consecutive invocations. Because start is 0 on the first call, no
     * period is logged until the second. Nothing in this class passes this callback to
     * takePicture.
     */
    public Camera.PictureCallback mSlientPictureCallback = new Camera.PictureCallback() {
        private long start = 0;
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (start > 0) {
                Log.i(TAG, "mSlientPictureCallback: period=" + (System.currentTimeMillis() - start) + "ms");
            }
            start = System.currentTimeMillis();
            L.i(TAG, "mSlientPictureCallback() called with: data = [" + data + "], camera = [" + camera + "] mainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
        }
    };
    private final PreviewHandler mPreviewHandler;

    //在独立线程上依次处理预览帧
    private class PreviewHandler {
        /**
         * The thread starts in the constructor, and posted frame tasks run on it one after another
         * in posting order.
         */
        private final HandlerThread mHandlerThread = new HandlerThread("PreviewThread");
        private final Handler mPreviewHandler;

        public PreviewHandler() {
            mHandlerThread.start();
            mPreviewHandler = new Handler(mHandlerThread.getLooper());
        }

        public void quit() {
            if (mHandlerThread != null) {
                // On API 18 and above, quitSafely lets already-queued frame tasks finish; on older
                // versions quit drops them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mHandlerThread.quitSafely();
                } else {
                    mHandlerThread.quit();
                }
            }
        }

        public void post(Runnable r) {
            mPreviewHandler.post(r);
        }

    }

}
