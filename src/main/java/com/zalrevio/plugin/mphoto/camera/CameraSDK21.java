/*
 * Runs a Camera2 back-camera preview and still capture. openBackCamera first calls
 * setupCameraParams, which picks the preview and JPEG sizes, creates the ImageReader and starts
 * the background handler, and then calls openCamera. The device callback builds a session over the
 * preview surface and the ImageReader surface, and onConfigured starts the repeating preview.
 * capture() sends an autofocus trigger and changes mState; each preview result then passes through
 * mSessionCaptureCallback, which advances the focus and exposure state machine and calls
 * doStillCapture. The JPEG arrives in mOnImageAvaliableListener and ImageSaver writes it to mFile,
 * while pinch gestures shrink picRect, the crop region shared by preview and still requests.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.widget.Toast;

import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraSDK21 extends CameraSDK {

    private static final String TAG = "CameraSDK21";
    /**
     * States of the capture sequence held in mState; results are only acted on in WAITING_LOCK,
     * WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, so in PREVIEW and PICTURE_TAKEN preview
     * results pass without effect.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Written by capture() on the caller's thread and by the capture callback on the background
     * handler; capture() sets WAITING_LOCK, the state machine ends at PICTURE_TAKEN, and it stays
     * there until the next capture().
     */
    private int mState = STATE_PREVIEW;
    private final CameraManager mCameraManager;
    private volatile CameraDevice mCameraDevice;
    private volatile CameraCaptureSession mCameraSession;
    private volatile Surface mPreviewSurface;
    private ImageReader mImageReader;
    private File mFile;
    /**
     * One builder shared by the preview, focus-trigger and precapture requests; trigger values set
     * on it persist into every later build() until overwritten, which is why openPreview resets
     * them to IDLE before the repeating request.
     */
    private CaptureRequest.Builder mPreviewRequest;
    private volatile boolean mFlashSupported;
    /**
     * Maximum digital zoom truncated to an int, e.g. 4.0 gives 4 and 2.5 gives 2; it scales how
     * far a pinch moves the zoom.
     */
    private int maxRealRatio;
    /**
     * Full sensor active array; the zoom crop is computed around its centre.
     */
    private Rect maxZoomrect;
    /**
     * Current crop region, starting as a copy of the active array (zoom 1); onScale edits it in
     * place and doStillCapture puts it into the still request.
     */
    private Rect picRect;
    /**
     * zoom is the factor of the gesture in progress, at least 1; lastzoom is the value the
     * previous gesture ended at, 0 until the first onScaleEnd.
     */
    public double zoom;
    public double lastzoom;

    public CameraSDK21(Activity context) {
        super(context);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Drives the focus / exposure state machine started by {@link #capture()} and
     * takes the still picture once it is ready.
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(session, request, result);
        }

        // Called for each completed result of both the repeating preview and the one-off trigger
        // requests, since both are submitted with this callback; the switch has no case for
        // STATE_PREVIEW or STATE_PICTURE_TAKEN, so those results are ignored.
        private void process(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            switch (mState) {
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A device that reports no AF state is treated as ready, and the picture is
                    // taken straight away.
                    if (afState == null) {
                        Log.d(TAG, "process() called with: afState is [null]");
                        mState = STATE_PICTURE_TAKEN;
                        doStillCapture();
                        break;
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Both locked states continue, focused or not, so a failed focus still
                        // leads to a picture; the Integer states are unboxed against the int
                        // constants, so the comparison is by value.
                        Log.d(TAG, "process: afState=" + afState + ", aeState=" + aeState);
                        // 处理测光过亮或者过暗的情况, 如果自动曝光判定为过亮或过暗, 则执行先执行曝光补偿
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            doStillCapture();
                        } else {
                            // AE has not converged, so a precapture metering sequence is run
                            // before the still shot.
                            runPrecaptureSequence();
                        }
                    } else {
                        // 问题 CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                        Log.e(TAG, "process() called with: afState = [" + afState + "]");
                        // Any other AF state, such as an active scan, only resets the trigger on
                        // the builder; nothing is submitted, so mState stays WAITING_LOCK and
                        // later preview results are checked again.
                        mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.d(TAG, "process() called with: STATE_WAITING_PRECAPTURE aeState= [" + aeState + "]");
                    // Waits until AE has entered precapture or asks for flash; a null state moves
                    // on at once.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.d(TAG, "process() called with: STATE_WAITING_NON_PRECAPTURE aeState= [" + aeState + "]");
                    // Takes the picture as soon as AE reports any state other than PRECAPTURE, for
                    // example CONVERGED or FLASH_REQUIRED.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        doStillCapture();
                    }
                    break;
                }
            }
        }

        // Sends one request with the AE precapture trigger set; the state changes before
        // submission, so the result of this very request is already judged under
        // STATE_WAITING_PRECAPTURE.
        private void runPrecaptureSequence() {
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #mSessionCaptureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRECAPTURE;
            try {
                mCameraSession.capture(mPreviewRequest.build(), mSessionCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Log.e(TAG, "onCaptureFailed. ");
        }
    };



    /**
     * Runs on the background handler thread because the listener is registered with
     * mBackgroundHandler.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvaliableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // savePicture posts the write to the same handler, so the write runs only after this
            // callback returns; notifyCapturePhoto is therefore called with mFile before its bytes
            // are written.
            Log.d(TAG, "onImageAvailable() called with: reader = [" + reader + "]");
            //此处无法拿到jpegOrientation, 仅能拿到cameraCharacteristic
            //旋转工作另外处理, 这里负责将image写入到本地
            savePicture();
            //这里图片会被异步保存到本地, 不在这执行压缩操作
            notifyCapturePhoto(mFile);
        }
    };

    /**
     * The preview request targets only the preview surface, but the session is created with both
     * outputs because a later request, such as the still capture aimed at the ImageReader, may
     * only target surfaces the session was configured with.
     */
    private void createCameraPreviewSession(CameraDevice camera) throws CameraAccessException {
        mPreviewRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mPreviewRequest.addTarget(mPreviewSurface);
        camera.createCaptureSession(
                Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log.d(TAG, "onConfigured() called with: session = [" + session + "], currentThread=" + Thread.currentThread().getName());
                        // The session must be stored before openPreview, which reads
                        // mCameraSession.
                        mCameraSession = session;
                        openPreview();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "onConfigureFailed() called with: session = [" + session + "]");
                        // On failure the session is closed and mCameraSession is not assigned, so
                        // preview does not start.
                        session.close();
                    }
                }, mBackgroundHandler);
    }

    public void savePicture() {
        // acquireNextImage takes the image out of the one-slot ImageReader; ImageSaver closes it
        // after writing, which frees the slot for the next capture.
        mBackgroundHandler.post(new ImageSaver(mImageReader.acquireNextImage(), mFile));
    }

    /**
     * {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its state.
     */
    private CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "onOpened() called with: camera = [" + camera + "], currentThread=" + Thread.currentThread().getName());
            // This method is called when the camera is opened.  We start camera preview here.
            mCameraDevice = camera;
            try {
                // mCameraDevice is set just before this call, since createCameraPreviewSession
                // builds its request from the field.
                createCameraPreviewSession(camera);
            } catch (CameraAccessException e) {
                e.printStackTrace();

            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(TAG, "onDisconnected() called with: camera = [" + camera + "]");
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError() called with: camera = [" + camera + "], error = [" + error + "]");
            camera.close();
        }

    };

    @Override
    public void stopPreview() {
        // Only stops the repeating preview; the session and device stay open, so openPreview can
        // restart it.
        if (mCameraSession != null) {
            try {
                mCameraSession.stopRepeating();
            } catch (CameraAccessException e) {
                Log.e(TAG, "stopPreview: ",e );
            }
        }
    }

    @Override
    public void releaseCamera() {
        // The camera is closed before the background thread is stopped; the device and session
        // callbacks were registered with mBackgroundHandler.
        closeCamera();
        stopBackgroundThread();
    }

    @Override
    public void capturePreview(PositionPreviewFactory.PositionPreview position) {

    }

    public void setupCameraParams(String cameraId, SurfaceTexture previewSurface, int preWidth, int preHeight, File output) throws CameraAccessException {
        Log.d(TAG, "setupCameraParams() called with: cameraId = [" + cameraId + "], preWidth = [" + preWidth + "], preHeight = [" + preHeight + "], output = [" + output + "]");
        // The Surface wraps the caller's SurfaceTexture; its buffer size is set below once the
        // preview size is chosen.
        mPreviewSurface = new Surface(previewSurface);
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The preview size is matched to the view by aspect ratio and height; the JPEG size is
        // then limited to that exact preview aspect so stills and preview frame the same scene.
        Size previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), preWidth, preHeight);
        Size pictureSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), preWidth, preHeight, previewSize);
        Log.d(TAG, "setupCameraParams: previewSize=" + previewSize + ", pictureSize=" + pictureSize);
        previewSurface.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // maxImages is 1, so only one JPEG can be held at a time until ImageSaver closes it.
        mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
        mFile = output;

        startBackgroundThread();//需要先打开异步线程, 下面要用到 mBackgroundHandler
        mImageReader.setOnImageAvailableListener(mOnImageAvaliableListener, mBackgroundHandler);

        // Check if the flash is supported.
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        mFlashSupported = available;
        Log.d(TAG, "openCamera() called with: FLASH_INFO_AVAILABLE = [" + mFlashSupported + "]");
        maxZoomrect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        maxRealRatio = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
        picRect = new Rect(maxZoomrect);
    }

    public void openCamera(String cameraId) throws CameraAccessException {
        // Without camera permission a toast is shown and the method returns without opening the
        // device; if setupCameraParams already ran, its background thread keeps running.
        if (ActivityCompat.checkSelfPermission(CameraSDK21.this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            Toast.makeText(CameraSDK21.this.getActivity(), "请在设置中开启权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // Device callbacks run on mBackgroundHandler, so setupCameraParams must have run first to
        // start the thread and to create mPreviewSurface and mImageReader, which onOpened uses.
        mCameraManager.openCamera(cameraId, mDeviceStateCallback, mBackgroundHandler);
    }

    public void closeCamera() {
        // The session is closed before the device; neither field is cleared.
        if (mCameraSession != null) {
            mCameraSession.close();
        }

        if (null != mCameraDevice) {
            mCameraDevice.close();
        }
    }

    @Override
    public void openBackCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        // Camera id "0" is used as the back camera without checking the lens facing.
        String cameraId = "0";
        try {
            setupCameraParams(cameraId, previewSurface, preWidth, preHeight, output);
            openCamera(cameraId);
        } catch (CameraAccessException e) {
            Log.e(TAG, "openBackCamera: ",e );
        }
    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {

    }

    @Override
    public void openPreview() {
        try {
            // Requires a configured session, since mCameraSession is used without a null check;
            // called from onConfigured and again by switchFlashMode to apply a new flash mode.
            mCameraSession.stopRepeating();
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Flash mode lives in CONTROL_AE_MODE, so a changed mFlashMode takes effect on the
            // next build.
            setAutoFlash(mPreviewRequest);
            // 对焦/测光触发只随一次请求发出，不留在重复的预览请求里
            mCameraSession.capture(mPreviewRequest.build(), null, mBackgroundHandler);
            // Resetting after the single capture means leftover START or CANCEL triggers, e.g. the
            // CANCEL left by doStillCapture, go out once and not with every repeated frame.
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Preview results go to mSessionCaptureCallback, which is what lets the state machine
            // advance after capture().
            mCameraSession.setRepeatingRequest(
                    mPreviewRequest.build(),
                    mSessionCaptureCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void capture() {
        Log.d(TAG, "capture() called");
        try {
            // The state is set before the request is sent so its result is judged under
            // STATE_WAITING_LOCK.
            mState = STATE_WAITING_LOCK;
            // This is how to tell the camera to lock focus.
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // A single request, not repeating; the START trigger stays on mPreviewRequest
            // afterward.
            mCameraSession.capture(mPreviewRequest.build(), mSessionCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void doStillCapture() {
        try {
            // Only edits the shared preview builder; the cancel is sent with the next preview
            // build, such as the one-off request in openPreview.
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still request targets only the ImageReader, so the JPEG reaches
            // mOnImageAvaliableListener and nothing is drawn to the preview.
            captureBuilder.addTarget(mImageReader.getSurface());

            // Use the same AE and AF modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setAutoFlash(captureBuilder);
            // Applies the current pinch zoom to the photo.
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, picRect);

            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);
            // Orientation is fixed at 90 degrees whatever the device rotation. The repeating
            // preview is stopped before the still shot and is not restarted here; it resumes only
            // when openPreview is called again.
            mCameraSession.stopRepeating();
            mCameraSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                /**
                 * The picture itself is handled by the ImageReader listener,
                 * so nothing is done with the result here.
                 */
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                              TotalCaptureResult result) {
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setAutoFlash(CaptureRequest.Builder requestBuilder) {
        // The AE mode read here is only logged; the result depends only on mFlashSupported and
        // mFlashMode.
        Log.d(TAG, "setAutoFlash() called with: mFlashAllowed = [" + mFlashMode + "]");
        Integer aeMode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        Log.d(TAG, "setAutoFlash() called with: aeMode = [" + aeMode + "]");

        // Without a flash unit every mode falls back to plain auto-exposure, so FLASH_MODE_OPEN
        // has no effect there.
        if (mFlashSupported) {
            if (mFlashMode == FLASH_MODE_AUTO) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            } else if (mFlashMode == FLASH_MODE_OPEN) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
    }

    @Override
    public void switchFlashMode(int flashMode) {
        // Rebuilds and restarts the preview so the new AE mode applies; the session must be
        // configured first.
        mFlashMode = flashMode;
        openPreview();
    }

    @Override
    public boolean isAutoExposed() {
        return mFlashMode == FLASH_MODE_AUTO;
    }

    @Override
    public void onScale(ScaleGestureDetector detector, double viewLength) {
        Log.d(TAG, "onScale: maxRealRatio = " + maxRealRatio + ", maxZoomrect = " + maxZoomrect);
        // Absolute change in finger span since the previous event, in pixels; because it is never
        // negative, the zoom added below is never negative either.
        float lenthRec = Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan());
        Log.d(TAG, "onScale() called with: lenthRec = [" + lenthRec + "], viewLength = [" + viewLength + "]");

        //因子是 相机滑动窗口长度细化到父窗口 * 最高比例细化到父长度 * （滑动窗口/父窗口）
        zoom = Math.max(1, lenthRec / viewLength * maxRealRatio + lastzoom);
        // 以中心为准裁剪
        picRect.top = (int) (maxZoomrect.centerY() - maxZoomrect.height() / 2 / zoom);
        // Worked example: a span change of 100 over a viewLength of 1000, with maxRealRatio 4 and
        // lastzoom 1, gives zoom 1.4; for a 4000x3000 active array centred at (2000,1500) and zoom
        // 2, the crop is left 1000, top 750, right 3000, bottom 2250. Half-sizes are
        // integer-divided before dividing by zoom.
        picRect.left = (int) (maxZoomrect.centerX() - maxZoomrect.width() / 2 / zoom);
        picRect.right = (int) (maxZoomrect.centerX() + maxZoomrect.width() / 2 / zoom);
        picRect.bottom = (int) (maxZoomrect.centerY() + maxZoomrect.height() / 2 / zoom);
        
        // Zoom shows in the preview by replacing the repeating request; picRect is shared with
        // doStillCapture, so the photo uses the same crop.
        if (mPreviewRequest != null) {
            mPreviewRequest.set(CaptureRequest.SCALER_CROP_REGION, picRect);
            if (mCameraSession != null) {
                try {
                    mCameraSession.setRepeatingRequest(mPreviewRequest.build(), mSessionCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "onScale: ", e);
                }
            }
        }

    }

    @Override
    public void onScaleEnd() {
        // Saves the end value so the next gesture continues from this zoom instead of from 1.
        lastzoom = zoom;

    }

    @Override
    public void setRotation(int rotation) {

    }

    /**
     * Keeps only sizes whose aspect exactly matches aspectRatio in integer arithmetic, e.g. for
     * 1920x1080, 4032x2268 passes because 4032*1080/1920 = 2268. The smallest matching size at
     * least textureViewWidth by textureViewHeight wins, else the largest smaller one, else the
     * first supported size.
     */
    private Size chooseOptimalSize(Size[] supportSizes, int textureViewWidth, int textureViewHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : supportSizes) {
            if (option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        Size size;
        if (bigEnough.size() > 0) {
            //bigEnough 中选一个最小的
            size = Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            //不够大的选中选一个最大的
            size = Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            size = supportSizes[0];
        }
        return size;
    }


    @Override
    public void onSingleTapUp(Rect rect) {

    }
    
    /**
     * Orders sizes by pixel area; products are taken as long so large sizes cannot overflow int,
     * and signum maps the difference to -1, 0 or 1.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum(
                    (long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * The target ratio is height over width of the view, while each candidate is width over
     * height, so a portrait view matches landscape sensor sizes: a 1080x1920 view gives 1.78, and
     * so does 1920x1080. Among sizes within 0.1 of that ratio, the one whose height is closest to
     * preHeight wins, and ties keep the earlier one.
     */
    private Size chooseOptimalSize(Size[] supportSizes, int preWidth, int preHeight) {
        Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;
        double targetRatio = (double) preHeight / preWidth;
        /* 预览的宽度高度与相机一致, 一般性能较好*/
        for (Size previewSize : supportSizes) {
            double ratio = (double) previewSize.getWidth() / previewSize.getHeight();
            if (Math.abs(ratio - targetRatio) > 0.1)
                continue;
            if (Math.abs(previewSize.getHeight() - preHeight) < minRatioDiff) {
                optimalSize = previewSize;
                minRatioDiff = Math.abs(previewSize.getHeight() - preHeight);
            }
        }
        //no match width, ignore Aspect ratio tolerance
        if (optimalSize == null) {
            // If no size is within the ratio tolerance, the closest height wins regardless of
            // aspect; an empty array leaves the result null.
            minRatioDiff = Double.MAX_VALUE;
            for (Size previewSize : supportSizes) {
                if (Math.abs(previewSize.getHeight() - preHeight) < minRatioDiff) {
                    optimalSize = previewSize;
                    minRatioDiff = Math.abs(previewSize.getHeight() - preHeight);
                }
            }
        }
        return optimalSize;
    }

}
