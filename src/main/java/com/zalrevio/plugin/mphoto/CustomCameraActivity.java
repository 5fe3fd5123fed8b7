/*
 * Runs a full-screen capture screen with photo, video and panorama modes, all driven through a
 * PreviewView that owns the camera. Intent extras give the photo output path, an optional video
 * path and time limit, the album button setting and a JSON watermark overlay. The caller gets
 * RESULT_OK, RESULT_CANCELED, or VIDEO_RESULT_OK with a "videoPath" extra. A captured photo can be
 * shown for confirmation with the watermark layout over it, and on acceptance the watermark is
 * drawn into the saved file. Recording time and video playback progress are both driven by
 * messages on mMainHandler. onStart opens the camera or resumes playback, onStop tears both down,
 * and flash choices are saved in preferences separately for photo and record modes.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.mphoto.camera.CameraSDK;
import com.zalrevio.plugin.mphoto.camera.OrientationDetector;
import com.zalrevio.plugin.mphoto.camera.PreviewView;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;
import com.zalrevio.plugin.mphoto.widget.PanoramaPreview;
import com.zalrevio.plugin.mphoto.widget.RoundProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the five flash option views and receives orientation
 * changes from OrientationDetector.
 */
public class CustomCameraActivity extends Activity implements View.OnClickListener, OrientationDetector.OrientationChangeListener {


    /**
     * Result code returned with a "videoPath" extra when a recorded video is accepted, kept apart
     * from RESULT_OK, which is used for photos.
     */
    public static final int VIDEO_RESULT_OK = 1029;
    private static final String TAG = "CustomCameraActivity";

    /** required: 图片拍摄存储位置 */
    public static final String EXTRA_OUTPUT = "output";
    /** optional: 是否显示相片操作，默认为显示相片操作 */
    public static final String EXTRA_DISPLAY_RESULT = "displayResult";
    /** optional: 是否有摄像 */
    public static final String EXTRA_VIDEO_OUTPUT = "videoOutput";
    /** optional: 摄像最长时间,默认10秒 */
    public static final String EXTRA_VIDEO_OUTPUT_MAX_TIME = "videoOutputMaxTime";
    /** optional: 是否显示相册，默认为显示 */
    public static final String EXTRA_SHOW_ALBUM = "showAlbum";
    /** optional: 自定义水印信息，以JSON形式 */
    public static final String EXTRA_CUSTOMWATERMARK = "customWatermark";
    /** optional: 水印背景颜色 */
    public static final String EXTRA_TEXTBACKGROUND = "textBackground";

    /**
     * Owns the camera; every mode switch, capture, recording and flash change in this screen goes
     * through it.
     */
    private PreviewView mPreviewView;

    private ImageView mBtnFlash;
    /**
     * The flash option currently highlighted. onClick dereferences it, so switchPhotoChooseState
     * in onCreate must set it before any option can be tapped.
     */
    private TextView mCurrentFlashView;
    private TextView mAutoFlashTextView;
    private TextView mOpenFlashTextView;
    private TextView mCloseFlashTextView;
    private TextView mRecordFlashTorchTextView;
    private TextView mRecordCloseFlashTextView;

    private ImageView mBtnCapture;
    private View mTopLayout;
    private View mLayoutPhotoWidget;
    private TextView mBtnUsePhoto;
    private View mBtnRePhoto;
    private View mBtnSwitch;
    private View mAlbumView;

    private View mFlashLayout;
    private View record_flash_layout;
    private View mOperationBarView;
    private RoundProgressBar mProgressBar;
    private LinearLayout ll_record_label;
    private LinearLayout ll_photo_label;
    private LinearLayout ll_panaroma_label;
    private ImageView img_record_label;
    private ImageView img_photo_label;
    private ImageView img_panaroma_label;
    private TextView record_label;
    private TextView photo_label;
    private TextView panaroma_label;
    private PanoramaPreview mPanoramaView;

    private String filePath;
    private RelativeLayout photoLayout;
    private LinearLayout waterLinearLayout;
    /**
     * True while a captured photo is shown for confirmation; onStop uses it to bring the camera
     * controls back.
     */
    private boolean showCameraResult = false;
    private VideoView mVideoView;
    private SeekBar mVideoProgressBar;
    private View mCenterTextlayout;
    private TextView mCenterText;
    private View mBtnRedShot;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * Whole seconds counted by RECORD_COUNT since recording started; the capture button stops a
     * recording only once this exceeds 1.
     */
    private int recordCount = 0;
    /**
     * Count of 100 ms RECORD_PROGRESS ticks; multiplied by 100 it gives the elapsed milliseconds
     * shown on mProgressBar.
     */
    private int progressCount = 0;

    /**
     * Message codes for mMainHandler. RECORD_COUNT and RECORD_PROGRESS reschedule themselves until
     * finishRecord removes them.
     */
    private static final int RECORD_END = 100;
    private static final int RECORD_COUNT = 101;
    private static final int RECORD_START = 102;
    private static final int RECORD_PROGRESS = 103;
    /**
     * Request code that ties the audio permission request in the record label handler to
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_RECORD_AUDIO = 1010;

    /**
     * Bound to the main looper, so every message and posted task here may touch views; onStop
     * clears all of its pending work at once.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Resets both counters and starts the one-second and 100 ms loops. The first
                // RECORD_COUNT arrives after a full second, so the text reads 00:00 until then.
                case RECORD_START:
                    recordCount = 0;
                    progressCount = 0;
                    mCenterText.setText(stringForTime(0));
                    sendEmptyMessageDelayed(RECORD_COUNT, 1000);

                    sendEmptyMessageDelayed(RECORD_PROGRESS, 100);

                    break;
                case RECORD_COUNT:
                    recordCount += 1;
                    // Example: on the third tick recordCount is 3 and stringForTime(3000) shows
                    // 00:03.
                    mCenterText.setText(stringForTime(recordCount * 1000));
                    sendEmptyMessageDelayed(RECORD_COUNT, 1000);
                    break;
                case RECORD_END:
                    // Reached only when the time limit elapses; the capture button runs the same
                    // two calls itself.
                    finishRecord();
                    showRecordResult();
                    break;
                case RECORD_PROGRESS:
                    progressCount += 1;
                    // After one second progressCount is 10 and the bar shows 1000 out of
                    // mRecordMaxTime, for example 10500 with the default limit.
                    mProgressBar.setProgress(progressCount * 100);
                    sendEmptyMessageDelayed(RECORD_PROGRESS, 100);
            }
        }
    };
    private int layout_bottom_id;
    private String mVideoPath;
    /**
     * When false, a captured photo is accepted at once instead of being shown with re-take and use
     * buttons.
     */
    private boolean displayResult = true;
    /**
     * Blocks a second capture while one is in progress; re-take and onStop set it back to true.
     */
    private boolean isCanTake = true;
    private String customWatermark;
    private View layout_bottom;
    private String textBackground;
    private OrientationDetector mOrientationDetector;
    /**
     * Which camera side onStart and re-take reopen; the switch button flips it.
     */
    private boolean openBackCamera = true;
    private View mLabelPhoto;
    /**
     * Recording limit in milliseconds, set in onCreate from the extra given in seconds.
     */
    private int mRecordMaxTime = 10000;
    private boolean mShowAlbum;

    private TextView showTip;

    private Animation mAlphaAnimation;
    private String mFileSizeString;
    private View mCenterLoading;
    /**
     * Set once the recorded video starts playing, so onStart resumes playback instead of opening
     * the camera.
     */
    private boolean mVideoPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the preview and controls fill the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(ResourceUtils.layout(this, "preview_fragment"));

        // Every view is looked up with an id that ResourceUtils returns for a resource name.
        mPreviewView = (PreviewView) findViewById(ResourceUtils.id(this, "texture"));

        mPanoramaView = (PanoramaPreview) findViewById(ResourceUtils.id(this, "panoramaPreview"));


        mBtnFlash = (ImageView) findViewById(ResourceUtils.id(this, "btn_flash"));
        mAutoFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_auto"));
        mAutoFlashTextView.setOnClickListener(this);
        mOpenFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_open"));
        mOpenFlashTextView.setOnClickListener(this);
        mCloseFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_close"));
        mCloseFlashTextView.setOnClickListener(this);


        mRecordFlashTorchTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_record_flash_torch"));
        mRecordFlashTorchTextView.setOnClickListener(this);

        mRecordCloseFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_record_flash_close"));
        mRecordCloseFlashTextView.setOnClickListener(this);


        mTopLayout = findViewById(ResourceUtils.id(this, "layout_top"));
        mLabelPhoto = findViewById(ResourceUtils.id(this, "photo_label"));
        mLayoutPhotoWidget = findViewById(ResourceUtils.id(this, "layout_photo_widget"));
        mBtnRePhoto = findViewById(ResourceUtils.id(this, "btn_re_photo"));
        mBtnUsePhoto = (TextView) findViewById(ResourceUtils.id(this, "btn_use_photo"));
        mBtnCapture = (ImageView) findViewById(ResourceUtils.id(this, "btn_capture"));
        mProgressBar = (RoundProgressBar) findViewById(ResourceUtils.id(this, "roundProgressBar"));
        mFlashLayout = findViewById(ResourceUtils.id(this, "flash_layout"));
        mAlbumView = findViewById(ResourceUtils.id(this, "btn_album"));

        ll_record_label = (LinearLayout) findViewById(ResourceUtils.id(this, "ll_record_label"));
        ll_photo_label = (LinearLayout) findViewById(ResourceUtils.id(this, "ll_photo_label"));
        ll_panaroma_label = (LinearLayout) findViewById(ResourceUtils.id(this, "ll_panaroma_label"));
        img_record_label = (ImageView) findViewById(ResourceUtils.id(this, "img_record_label_point"));
        img_photo_label = (ImageView) findViewById(ResourceUtils.id(this, "img_photo_label_point"));
        img_panaroma_label = (ImageView) findViewById(ResourceUtils.id(this, "img_panaroma_label_point"));
        record_label = (TextView) findViewById(ResourceUtils.id(this, "record_label"));
        photo_label = (TextView) findViewById(ResourceUtils.id(this, "photo_label"));
        panaroma_label = (TextView) findViewById(ResourceUtils.id(this, "panaroma_label"));
        mOperationBarView = findViewById(ResourceUtils.id(this, "operation_bar"));

        mVideoView = (VideoView) findViewById(ResourceUtils.id(this, "videoview"));
        showTip = (TextView) findViewById(ResourceUtils.id(this, "showTip"));
        mVideoProgressBar = (SeekBar) findViewById(ResourceUtils.id(this, "seekbar"));
        mCenterText = (TextView) findViewById(ResourceUtils.id(this, "centerText"));
        mCenterTextlayout = findViewById(ResourceUtils.id(this, "centerTextlayout"));
        mBtnRedShot = findViewById(ResourceUtils.id(this, "btn_record_ing"));
        mCenterLoading = findViewById(ResourceUtils.id(this, "centerLoading"));
        photoLayout = (RelativeLayout) findViewById(ResourceUtils.id(this, "photo_layout"));
        record_flash_layout = findViewById(ResourceUtils.id(this, "record_flash_layout"));

        layout_bottom_id = ResourceUtils.id(this, "layout_bottom");
        layout_bottom = findViewById(layout_bottom_id);

        // mFormatter writes into mFormatBuilder; stringForTime empties the builder before each
        // use.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // EXTRA_OUTPUT is required: it goes into new File below, which throws on null, and the
        // captured photo, the album copy and the watermark all write to this path.
        filePath = getIntent().getStringExtra(CustomCameraActivity.EXTRA_OUTPUT);

        displayResult = getIntent().getBooleanExtra(CustomCameraActivity.EXTRA_DISPLAY_RESULT, true);


        mVideoPath = getIntent().getStringExtra(CustomCameraActivity.EXTRA_VIDEO_OUTPUT);
        customWatermark = getIntent().getStringExtra(CustomCameraActivity.EXTRA_CUSTOMWATERMARK);
        textBackground = getIntent().getStringExtra(CustomCameraActivity.EXTRA_TEXTBACKGROUND);

        // The limit is given in seconds; zero or a negative value falls back to 10.
        int maxTime = getIntent().getIntExtra(CustomCameraActivity.EXTRA_VIDEO_OUTPUT_MAX_TIME, 10);
        if (maxTime <= 0) {
            maxTime = 10;
        }

        // Converted to milliseconds with a 500 ms margin: the default 10 gives 10500. This is also
        // the progress bar maximum, so it matches the 100-unit steps made every 100 ms.
        mRecordMaxTime = maxTime * 1000 + 500;
        mProgressBar.setMax(mRecordMaxTime);

        mShowAlbum = getIntent().getBooleanExtra(EXTRA_SHOW_ALBUM, true);
        // INVISIBLE rather than GONE keeps the album button's space in the layout.
        mAlbumView.setVisibility(mShowAlbum ? View.VISIBLE : View.INVISIBLE);

        // The preview is handed the photo file and the panorama overlay, and the panorama view is
        // given the centre loading spinner.
        mPreviewView.initialize(CustomCameraActivity.this, new File(filePath));
        mPanoramaView.setProgressBar((ProgressBar) mCenterLoading);
        mPreviewView.setPanoramaView(mPanoramaView);

        registerEvent();
        // Paints the flash icon and highlights the saved photo flash option, which also sets
        // mCurrentFlashView.
        switchPhotoChooseState();
        // Without a video output path the record label text is hidden; otherwise the path is
        // passed to the preview for recording.
        if (TextUtils.isEmpty(mVideoPath)) {
            record_label.setVisibility(View.GONE);
        } else {
            record_label.setVisibility(View.VISIBLE);
            mPreviewView.setVideoPath(mVideoPath);
        }
        initAnimation();
    }

    //切换到闪光灯关闭模式
    private void changeOffFlashBtnStyle() {
        // Wrapped with DrawableCompat so setTint works on older API levels. The off state has its
        // own icon, tinted white.
        Drawable mphoto_lightning_off = DrawableCompat.wrap(getResources()
                .getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning_off")));
        DrawableCompat.setTint(mphoto_lightning_off, Color.parseColor("#ffffff"));
        mBtnFlash.setImageDrawable(mphoto_lightning_off);
    }

    //切换到闪光灯开启模式
    private void changeOpenFlashBtnStyle() {
        Drawable mphoto_lightning_open = DrawableCompat.wrap(getResources()
                .getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning")));
        DrawableCompat.setTint(mphoto_lightning_open, Color.parseColor("#FFCC00"));
        mBtnFlash.setImageDrawable(mphoto_lightning_open);
    }

    //切换到闪光灯自动模式
    private void changeAutoFlashBtnStyle() {
        // Uses the same icon as the open state, so only the white tint tells auto apart from the
        // highlighted open state.
        Drawable mphoto_lightning_auto = DrawableCompat.wrap(getResources()
                .getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning")));
        DrawableCompat.setTint(mphoto_lightning_auto, Color.parseColor("#ffffff"));
        mBtnFlash.setImageDrawable(mphoto_lightning_auto);
    }

    private void registerEvent() {
        // A single capture button whose action depends on the preview mode: take a photo, start or
        // stop recording, or take a panorama.
        mBtnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPreviewView.isCameraMode()) {
                    if (isCanTake) {
                        // Cleared before calling capture so extra taps before the photo callback
                        // arrives are ignored.
                        isCanTake = false;
                        mPreviewView.capture();
                    }
                } else if (mPreviewView.isRecordMode()) {
                    if (!mPreviewView.isRecording()) {
                        startRecord();
                    } else {
                        // A stop is accepted only after at least two RECORD_COUNT ticks, about two
                        // seconds. Earlier taps do nothing and the limit timer keeps running.
                        if (recordCount > 1) {
                            finishRecord();
                            showRecordResult();
                        }
                    }
                } else if (mPreviewView.isPanaromaMode()) {
                    mPreviewView.takePanorama();
                }

            }
        });

        findViewById(ResourceUtils.id(this, "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureCancel();
            }
        });

        mAlbumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks an image from the media store; the result comes back in onActivityResult
                // under request code 10011.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10011);
            }
        });
        mBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside record mode the photo flash list toggles. Opening it shows the auto icon
                // style, and closing it restores the icon from the saved mode.
                if (!mPreviewView.isRecordMode()) {//拍照模式
                    mFlashLayout.setVisibility(mFlashLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    if (mFlashLayout.getVisibility() == View.VISIBLE) {
                        changeAutoFlashBtnStyle();
                    } else {
                        switchPhotoChooseState();
                    }

                } else {//视频模式
                    // In record mode only the record flash list toggles; its options are handled
                    // in onClick.
                    record_flash_layout.setVisibility(record_flash_layout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        //重拍
        mBtnRePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video re-take: stops the looped playback, resets the tip, timer text and
                // blinking dot, then brings back the live preview and controls.
                if (mPreviewView.isRecordMode()) {//录像模式
                    mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.GONE);
                    // Cleared so onStart opens the camera again instead of resuming playback.
                    mVideoPlaying = false;
                    mVideoProgressBar.setVisibility(View.GONE);
                    showTip.setText("");
                    showTip.setVisibility(View.GONE);
                    mCenterText.setText("00:00");
                    mBtnRedShot.clearAnimation();
                    mCenterTextlayout.setVisibility(View.INVISIBLE);
                    mAlbumView.setVisibility(View.VISIBLE);
                    mPreviewView.setVisibility(View.VISIBLE);
                    showCameraWidget();

                    // If the camera is still open, the preview restarts and record mode is set up
                    // again; otherwise only the preview for the current camera side is opened.
                    if (mPreviewView.cameraOpened()) {
                        mPreviewView.reOpenPreview();
                        openRecord();
                    } else {
                        if (openBackCamera) {
                            mPreviewView.openPreview();
                        } else {
                            mPreviewView.openFrontPreview();
                        }
                    }

                } else {//图片模式
                    // Photo re-take: the watermark overlay is removed and set to null, so
                    // handleCustomWater will not draw an old overlay into the next photo.
                    mPreviewView.reOpenPreview();
                    photoLayout.removeView(waterLinearLayout);
                    waterLinearLayout = null;
                    isCanTake = true;
                    showCameraResult = false;
                    showCameraWidget();
                }
            }
        });

        //使用照片
        mBtnUsePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An accepted video returns VIDEO_RESULT_OK with its path under "videoPath"; a
                // photo goes through captureOk, which may first watermark the file.
                if (mPreviewView.isRecordMode()) {//录像模式
                    mVideoPlaying = false;
                    Intent intent = new Intent();
                    intent.putExtra("videoPath", mVideoPath);
                    setResult(VIDEO_RESULT_OK, intent);
                    finish();
                } else {//图片模式
                    captureOk();
                }
            }
        });

        mPreviewView.setOnCapturePhotoListener(new CameraSDK.OnCapturePhotoListener() {
            @Override
            public void onCapturePhoto(final String filePath) {
                // Posted to the main looper so the view work below runs on the UI thread,
                // whichever thread delivers the callback.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (displayResult) {

                            try {
                                // The watermark extra is a JSON array of objects with iconPath,
                                // txt and txtColor; each object becomes one row in a vertical
                                // stack.
                                if (!TextUtils.isEmpty(customWatermark)) {
                                    JSONArray jsonArray = new JSONArray(customWatermark);
                                    waterLinearLayout = new LinearLayout(CustomCameraActivity.this);
                                    waterLinearLayout.setOrientation(LinearLayout.VERTICAL);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        View view = getLayoutInflater().inflate(ResourceUtils.layout("photo_custom_watermark_text"), null);
                                        String iconPath = jsonObject.optString("iconPath");
                                        String txt = jsonObject.optString("txt");
                                        // A missing txtColor falls back to white.
                                        String txtColor = jsonObject.optString("txtColor", "#ffffff");
                                        ImageView iconImg = (ImageView) view.findViewById(ResourceUtils.id("img_icon"));
                                        // The icon is loaded with Glide from the resolved path;
                                        // rows without an icon path hide the image view.
                                        if (!TextUtils.isEmpty(iconPath)) {
                                            Glide.with(CustomCameraActivity.this)
                                                    .load(FileUtils.getAbsolutePath(iconPath))
                                                    .into(iconImg);
                                        } else {
                                            iconImg.setVisibility(View.GONE);
                                        }
                                        final TextView tv = (TextView) view.findViewById(ResourceUtils.id("tv_text"));
                                        tv.setText(txt);

                                        // An unparseable color leaves the row's default text
                                        // color.
                                        try {
                                            tv.setTextColor(Color.parseColor(txtColor));
                                        } catch (Exception e) {
                                            //颜色无效时保留默认颜色
                                        }

                                        // Before each draw the text is capped at two lines: text
                                        // wrapping to 4 lines gets setLines(2), while text on 1
                                        // line keeps 1.
                                        ViewTreeObserver vto = tv.getViewTreeObserver();
                                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                int lineCount = tv.getLineCount();
                                                if (lineCount > 2) {
                                                    lineCount = 2;
                                                }
                                                tv.setLines(lineCount);
                                                return true;
                                            }
                                        });

                                        // Only the last row shows its margin view.
                                        if (i == jsonArray.length() - 1) {
                                            view.findViewById(ResourceUtils.id("view_margin")).setVisibility(View.VISIBLE);
                                        }

                                        waterLinearLayout.addView(view);
                                    }
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Pinned to the bottom of photoLayout; handleCustomWater
                                    // matches this by drawing the overlay at the bottom of the
                                    // photo.
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    waterLinearLayout.setLayoutParams(layoutParams);
                                    // textBackground is used when it parses as a color; otherwise
                                    // a translucent black is used.
                                    try {
                                        waterLinearLayout.setBackgroundColor(Color.parseColor(textBackground));
                                    } catch (Exception e) {
                                        waterLinearLayout.setBackgroundColor(Color.parseColor("#40000000"));
                                    }
                                    photoLayout.addView(waterLinearLayout);
                                }
                            } catch (Exception e) {
                                // A failure such as malformed JSON is only printed, and the result
                                // screen below is still shown.
                                e.printStackTrace();
                            }
                            // Hides the camera controls and shows the re-take and use buttons over
                            // the captured photo.
                            showCameraResult();
                        } else {
                            // With no result screen, the photo is accepted immediately.
                            captureOk();
                        }
                    }
                });
            }
        });

        mBtnSwitch = findViewById(ResourceUtils.id(this, "btn_switchCamera"));
        mBtnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current camera is released before the other side is opened.
                mPreviewView.releaseCamera();
                if (openBackCamera) {
                    mPreviewView.openFrontPreview();
                    openBackCamera = false;
                    // The front camera gets no flash controls: the button is hidden and disabled,
                    // and an open option list is closed.
                    mBtnFlash.setVisibility(View.INVISIBLE);
                    mFlashLayout.setVisibility(View.INVISIBLE);
                    mBtnFlash.setEnabled(false);

                } else {
                    mPreviewView.openPreview();
                    openBackCamera = true;
                    mBtnFlash.setVisibility(View.VISIBLE);
                    mBtnFlash.setEnabled(true);
                }
            }
        });
        ll_photo_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label of the active mode does nothing.
                if (!mPreviewView.isCameraMode()) {
                    openCamera();
                }
            }
        });
        ll_record_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record mode opens only with the audio permission; otherwise the permission is
                // requested and onRequestPermissionsResult opens record mode if it is granted.
                if (!mPreviewView.isRecordMode() && !mPreviewView.isRecording()) {//当前为非录像模式时，允许显示录像
                    if (ContextCompat.checkSelfPermission(CustomCameraActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        openRecord();
                    } else {
                        ActivityCompat.requestPermissions(CustomCameraActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                    }
                }
            }
        });
        ll_panaroma_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPreviewView.isPanaromaMode()) {
                    openPanoramaView();
                }
            }
        });
    }


    private void openPanoramaView() {
        // Index 2 scrolls the label bar to the panorama label.
        moveLabelAnimation(2);
        mPanoramaView.setVisibility(View.VISIBLE);
        record_label.setTextColor(Color.WHITE);
        photo_label.setTextColor(Color.WHITE);
        img_record_label.setVisibility(View.INVISIBLE);
        img_photo_label.setVisibility(View.INVISIBLE);

        img_panaroma_label.setVisibility(View.VISIBLE);
        panaroma_label.setTextColor(Color.parseColor("#FFCC00"));
        //全景模式
        mPreviewView.setPreviewMode(PreviewView.MODE_PANORAMA);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreviewView.getLayoutParams();
        // Clearing the ABOVE rule lets the preview extend under the bottom bar, which gets a
        // translucent background.
        layoutParams.addRule(RelativeLayout.ABOVE, 0);
        layout_bottom.setBackgroundColor(Color.parseColor("#33000000"));

        mAlbumView.setVisibility(View.INVISIBLE);
        mTopLayout.setVisibility(View.GONE);

        mBtnRedShot.clearAnimation();
        mCenterTextlayout.setVisibility(View.INVISIBLE);
        record_flash_layout.setVisibility(View.INVISIBLE);
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(), "mphoto_btn_takephoto"));

        // Any recorder prepared for record mode is released, and flash is forced off for panorama.
        mPreviewView.releaseRecord();

        //关闭闪光灯
        mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_CLOSE);
    }

    /**
     * Scrolls the label bar over 200 ms from its current offset to index times the photo label's
     * width. For example, a 120 px label with index 2 ends at 240.
     */
    private void moveLabelAnimation(int index) {
        L.i(TAG, "moveLabelAnimation() called with: mOperationBarView.getScrollX() = [" + mOperationBarView.getScrollX() + "]");
        ObjectAnimator oa = ObjectAnimator.ofInt(mOperationBarView, "scrollX", new int[]{mOperationBarView.getScrollX(), mLabelPhoto.getWidth() * index});
        oa.setDuration(200);
        oa.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the audio entry is checked: denial shows a toast, and a grant opens record mode.
        if (REQUEST_RECORD_AUDIO == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        L.e(TAG, "请求存储权限失败");
                        Toast.makeText(getBaseContext(), "该功能需要您在设置中打开录制视频的权限方可使用", Toast.LENGTH_SHORT).show();
                    } else {
                        openRecord();
                    }
                }
            }
        }
    }

    /**
     * Starts a recording: shows the stop icon and the blinking dot, hides the controls that must
     * not change mid-recording, starts the recorder and then the timer loops.
     */
    private void startRecord() {
        record_flash_layout.setVisibility(View.GONE);
        mCenterTextlayout.setVisibility(View.VISIBLE);
        mBtnRedShot.setVisibility(View.VISIBLE);
        mBtnRedShot.startAnimation(mAlphaAnimation);
        photo_label.setVisibility(View.INVISIBLE);
        mBtnFlash.setVisibility(View.INVISIBLE);
        mBtnSwitch.setVisibility(View.INVISIBLE);
        Toast.makeText(getApplicationContext(), "摄像中...", Toast.LENGTH_SHORT).show();
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(), "photo_camera_custom_record_pause"));
        mPreviewView.startRecording();
        //开始录像
        mMainHandler.sendEmptyMessage(RECORD_START);
        mAlbumView.setVisibility(View.INVISIBLE);
        // Hard stop after mRecordMaxTime plus another 500 ms, e.g. 11000 ms with the default
        // limit, so the bar reaches its maximum of 10500 before RECORD_END fires.
        mMainHandler.sendEmptyMessageDelayed(RECORD_END, mRecordMaxTime + 500);
    }

    /**
     * Shared by the limit timer, the capture button and onStop.
     */
    private void finishRecord() {
        // Removes the timer loops and any pending limit message so none of them fires after the
        // recording has stopped.
        mMainHandler.removeMessages(RECORD_PROGRESS);
        mMainHandler.removeMessages(RECORD_COUNT);
        mMainHandler.removeMessages(RECORD_END);

        mBtnRedShot.clearAnimation();
        mCenterTextlayout.setVisibility(View.INVISIBLE);
        photo_label.setVisibility(View.VISIBLE);
        mBtnFlash.setVisibility(View.VISIBLE);
        mBtnSwitch.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), "摄像结束...", Toast.LENGTH_SHORT).show();
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(), "photo_camera_custom_record"));
        // The recorder is stopped and released, flash is turned off and the bar reset, leaving the
        // file at mVideoPath ready for playback.
        mPreviewView.stopRecording();
        mPreviewView.releaseRecord();
        //关闭闪光灯
        mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_CLOSE);
        mProgressBar.setProgress(0);
    }

    @Override
    public void onBackPressed() {
        // Back acts like cancel, deleting any video output.
        captureCancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the camera screen open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10011) {//相册
                Uri uri = data.getData();
                try {
                    long time = System.currentTimeMillis();
                    // Copies the picked image into the photo output path; the elapsed time is only
                    // logged.
                    MBitmapUtils.uriSaveToFile(getBaseContext(), uri, filePath);

                    Log.d(TAG, "onActivityResult: =" + (System.currentTimeMillis() - time) + "ms");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the screen returns RESULT_OK and closes even when the
                    // copy throws.
                    captureOk();
                }
            }
        }
    }


    /**
     * Draws any watermark into the photo before returning RESULT_OK; the caller reads the photo
     * from the path it passed in.
     */
    private void captureOk() {
        handleCustomWater();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Deletes the video output, if any, and returns RESULT_CANCELED.
     */
    private void captureCancel() {
        deleteFile();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Renders the on-screen watermark into the saved photo. It does anything only while
     * waterLinearLayout is set, which requires a shown photo result and a watermark extra.
     */
    private void handleCustomWater() {
        try {

            if (waterLinearLayout != null) {
                //先生成自定义水印
                Bitmap waterBitmap = Bitmap.createBitmap(waterLinearLayout.getWidth(), waterLinearLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(waterBitmap);
                waterLinearLayout.draw(canvas);

                // The photo is decoded with photoLayout's width and height passed to decodeFile,
                // then rotated by its EXIF orientation.
                Bitmap bitmap = MBitmapUtils.decodeFile(filePath, photoLayout.getWidth(), photoLayout.getHeight(), true);

                int orientation = ExifHelper.getOrientation(filePath);
                bitmap = MBitmapUtils.rotateBitmap(orientation, bitmap);
                Bitmap watermarked = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas watermarkedCanvas = new Canvas(watermarked);
                watermarkedCanvas.drawBitmap(bitmap, new Matrix(), null);
                // The watermark is placed at its own left offset and flush with the photo's bottom
                // edge, matching the bottom rule used on screen.
                watermarkedCanvas.drawBitmap(waterBitmap, waterLinearLayout.getLeft(), watermarked.getHeight() - waterBitmap.getHeight(), null);
                // Overwrites the photo at filePath, passing 80 as the quality argument, then
                // recycles all three bitmaps.
                MPhotoUtils.bitmapSaveToFile(watermarked, filePath, 80);
                MBitmapUtils.recycle(bitmap);
                MBitmapUtils.recycle(waterBitmap);
                MBitmapUtils.recycle(watermarked);
            }
        } catch (Exception e) {
            // Errors are only printed, so captureOk still returns RESULT_OK with the file as it
            // was.
            e.printStackTrace();
        }
    }

    private void deleteFile() {
        // Nothing is removed when no video path was given or the file does not exist.
        if (!TextUtils.isEmpty(mVideoPath)) {
            File file = new File(mVideoPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Orientation detection runs only while the activity is started.
        enableOrientationDetect();
        // Reopens the preview on the side last used, or resumes the recorded video if its result
        // screen was showing.
        if (!mVideoPlaying) {
            if (openBackCamera) {
                mPreviewView.openPreview();
            } else {
                mPreviewView.openFrontPreview();
            }
        } else {
            startVideoView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending photo result is dropped: the controls come back, and the watermark view is
        // removed below.
        if (showCameraResult) {
            showCameraWidget();
        }
        disableOrientationDetect();
        L.d(TAG, "onStop() called mVideoPlaying=" + mVideoPlaying);
        // A recording in progress is stopped and kept when the activity leaves the foreground.
        if (mPreviewView.isRecordMode()) {//在录像中退到后台
            if (mPreviewView.isRecording()) {
                finishRecord();
            }
        }
        mPreviewView.stopPreview();
        mPreviewView.releaseCamera();
        // Drops all pending messages and posted tasks, including the timer loops and video
        // progress updates.
        mMainHandler.removeCallbacksAndMessages(null);
        photoLayout.removeView(waterLinearLayout);
        // Capture is allowed again for when onStart reopens the preview.
        isCanTake = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The panorama view is released only here, when the activity is destroyed.
        mPanoramaView.release();
    }

    private void showCameraResult() {
        showCameraResult = true;
        hideCameraWidget();
    }

    /**
     * Back to live controls: top bar, photo widgets and label bar visible, re-take and use buttons
     * hidden.
     */
    public void showCameraWidget() {
        mTopLayout.setVisibility(View.VISIBLE);
        mLayoutPhotoWidget.setVisibility(View.VISIBLE);
        mOperationBarView.setVisibility(View.VISIBLE);
        mBtnRePhoto.setVisibility(View.INVISIBLE);
        mBtnUsePhoto.setVisibility(View.INVISIBLE);
    }

    /**
     * Photo result state. showRecordResult sets the same views but gives the use button a
     * different label.
     */
    public void hideCameraWidget() {
        mTopLayout.setVisibility(View.GONE);
        mLayoutPhotoWidget.setVisibility(View.GONE);
        mOperationBarView.setVisibility(View.GONE);
        mBtnRePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setText("使用照片");
    }

    /**
     * Reads the saved photo flash mode (default closed), paints the icon and highlights the
     * matching option. Any value other than auto or open is treated as closed.
     */
    private void switchPhotoChooseState() {
        int flashMode = PrefsUtils.getInt(getBaseContext(), CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE);
        if (flashMode == CameraSDK.FLASH_MODE_AUTO) {//自动闪光
            changeAutoFlashBtnStyle();
            mCurrentFlashView = mAutoFlashTextView;
        } else if (flashMode == CameraSDK.FLASH_MODE_OPEN) {//强制闪光
            changeOpenFlashBtnStyle();
            mCurrentFlashView = mOpenFlashTextView;
        } else {//禁用闪光
            changeOffFlashBtnStyle();
            mCurrentFlashView = mCloseFlashTextView;
        }
        mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
    }

    /**
     * Record mode has only torch or closed; any other saved value is treated as closed.
     */
    private void switchRecordChooseState() {
        int flashMode = PrefsUtils.getInt(getBaseContext(), CameraSDK.KEY_RECORD_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE);
        if (flashMode == CameraSDK.FLASH_MODE_TORCH) {//常亮
            changeOpenFlashBtnStyle();
            mCurrentFlashView = mRecordFlashTorchTextView;
        } else {
            changeOffFlashBtnStyle();
            mCurrentFlashView = mRecordCloseFlashTextView;
        }

        mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
    }

    @Override
    public void onClick(View v) {
        // Re-tapping the highlighted option does nothing; otherwise the highlight moves to the
        // tapped view.
        if (mCurrentFlashView == v) {
            return;
        }
        mCurrentFlashView.setTextColor(Color.WHITE);
        mCurrentFlashView = (TextView) v;
        mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
        // Photo options take effect on the camera at once, are saved under KEY_FLASH_MODE and
        // close the list.
        if (v.getId() == ResourceUtils.id(this, "btn_flash_auto")) {
            changeAutoFlashBtnStyle();
            mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_AUTO);
            PrefsUtils.putInt(CustomCameraActivity.this, CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_AUTO);
            mFlashLayout.setVisibility(View.GONE);
        } else if (v.getId() == ResourceUtils.id(this, "btn_flash_open")) {
            changeOpenFlashBtnStyle();
            mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_OPEN);
            PrefsUtils.putInt(CustomCameraActivity.this, CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_OPEN);
            mFlashLayout.setVisibility(View.GONE);
        } else if (v.getId() == ResourceUtils.id(this, "btn_flash_close")) {
            changeOffFlashBtnStyle();
            mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_CLOSE);
            PrefsUtils.putInt(CustomCameraActivity.this, CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE);
            mFlashLayout.setVisibility(View.GONE);
        } else if (v.getId() == ResourceUtils.id(this, "btn_record_flash_torch")) {
            // Record options release the recorder, save under KEY_RECORD_FLASH_MODE and then call
            // openRecord. openRecord reads that preference, so the save must come first.
            mPreviewView.releaseRecord();
            changeOpenFlashBtnStyle();
            PrefsUtils.putInt(CustomCameraActivity.this, CameraSDK.KEY_RECORD_FLASH_MODE, CameraSDK.FLASH_MODE_TORCH);
            record_flash_layout.setVisibility(View.GONE);
            openRecord();
        } else if (v.getId() == ResourceUtils.id(this, "btn_record_flash_close")) {
            mPreviewView.releaseRecord();
            changeOffFlashBtnStyle();
            PrefsUtils.putInt(CustomCameraActivity.this, CameraSDK.KEY_RECORD_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE);
            record_flash_layout.setVisibility(View.GONE);
            openRecord();
        }
    }

    private void enableOrientationDetect() {
        // Creates the detector once per start; disable drops it, so the next onStart builds a new
        // one.
        if (mOrientationDetector == null) {
            mOrientationDetector = new OrientationDetector(this);
            mOrientationDetector.setOrientationChangeListener(this);
            mOrientationDetector.enable();
        }
    }

    private void disableOrientationDetect() {
        if (mOrientationDetector != null) {
            mOrientationDetector.disable();
            mOrientationDetector = null;
        }
    }

    @Override
    public void onOrientationChanged(int screenOrientation, int orientation) {
        L.d(TAG, screenOrientation + "");
        // Maps screen orientation to preview rotation: landscape 0, reverse landscape 180,
        // portrait 90, reverse portrait 270. Any other value leaves the rotation unchanged.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mPreviewView.setRotation(0);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            mPreviewView.setRotation(180);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mPreviewView.setRotation(90);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            mPreviewView.setRotation(270);
        }
    }

    /**
     * Switches to photo mode: label index 0, preview placed above an opaque bottom bar, recorder
     * released and the saved photo flash mode applied.
     */
    private void openCamera() {
        mPanoramaView.setVisibility(View.GONE);
        moveLabelAnimation(0);
        // The album button comes back only if the caller allowed it.
        if (mShowAlbum) {
            mAlbumView.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreviewView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, layout_bottom_id);
        mTopLayout.setBackgroundColor(Color.parseColor("#000000"));
        layout_bottom.setBackgroundColor(Color.parseColor("#000000"));
        mBtnRedShot.clearAnimation();
        mCenterTextlayout.setVisibility(View.INVISIBLE);
        record_flash_layout.setVisibility(View.INVISIBLE);
        switchPhotoChooseState();
        mTopLayout.setVisibility(View.VISIBLE);
        record_label.setTextColor(Color.WHITE);
        panaroma_label.setTextColor(Color.WHITE);
        img_record_label.setVisibility(View.INVISIBLE);
        img_panaroma_label.setVisibility(View.INVISIBLE);
        img_photo_label.setVisibility(View.VISIBLE);
        photo_label.setTextColor(Color.parseColor("#FFCC00"));
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(), "mphoto_btn_takephoto"));
        mPreviewView.releaseRecord();
        //拍照模式
        mPreviewView.setPreviewMode(PreviewView.MODE_CAMERA);
        mPreviewView.switchFlashMode(PrefsUtils.getInt(getBaseContext(), CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE));
    }

    /**
     * Scrolls the labels to index 1 and applies the saved record flash mode before
     * openMediaRecord. The record layout and label colors change only when that call succeeds;
     * otherwise a toast is shown.
     */
    private void openRecord() {
        mPanoramaView.setVisibility(View.GONE);
        mTopLayout.setVisibility(View.VISIBLE);
        moveLabelAnimation(1);
        mPreviewView.switchFlashMode(PrefsUtils.getInt(getBaseContext(), CameraSDK.KEY_RECORD_FLASH_MODE, CameraSDK.FLASH_MODE_CLOSE));
        if (mPreviewView.openMediaRecord()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreviewView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            mTopLayout.setBackgroundColor(Color.parseColor("#33000000"));
            layout_bottom.setBackgroundColor(Color.parseColor("#33000000"));

            mAlbumView.setVisibility(View.INVISIBLE);
            //录像模式
            mPreviewView.setPreviewMode(PreviewView.MODE_RECORD);
            photo_label.setTextColor(Color.WHITE);
            panaroma_label.setTextColor(Color.WHITE);
            img_record_label.setVisibility(View.VISIBLE);
            img_panaroma_label.setVisibility(View.INVISIBLE);
            img_photo_label.setVisibility(View.INVISIBLE);
            record_label.setTextColor(Color.parseColor("#FFCC00"));
            mFlashLayout.setVisibility(View.INVISIBLE);
            mCenterTextlayout.setVisibility(View.VISIBLE);

            // The red dot stays hidden until startRecord, while the timer area shows the idle
            // time.
            mBtnRedShot.setVisibility(View.GONE);
            switchRecordChooseState();
            mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(), "photo_camera_custom_record"));
        } else {
            Toast.makeText(getApplicationContext(), "打开摄像头失败，请检查您的设备是否支持摄像功能", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Plays the recording and shows the confirm bar, with the use button labelled for video.
     */
    private void showRecordResult() {
        showRecordPreview();
        mTopLayout.setVisibility(View.GONE);
        mLayoutPhotoWidget.setVisibility(View.GONE);
        mOperationBarView.setVisibility(View.GONE);
        mBtnRePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setText("完成");
    }

    private void showRecordPreview() {
        mPreviewView.stopPreview();
        mPreviewView.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        // The file size is formatted once here; VideoProgressUpdateTask shows it next to the
        // playback time.
        mFileSizeString = android.text.format.Formatter.formatFileSize(getBaseContext(), new File(mVideoPath).length());
        mVideoView.setVideoPath(mVideoPath);
        mVideoProgressBar.setVisibility(View.VISIBLE);
        // Playback loops by seeking back to the start on completion.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });
        startVideoView();
    }

    private void startVideoView() {
        // Progress is kept in thousandths of the duration.
        mVideoPlaying = true;
        mVideoView.start();
        mVideoView.requestFocus();
        mVideoProgressBar.setMax(1000);
        updateVideoProgress();
    }


    private void updateVideoProgress() {
        // The first update runs one second after playback starts.
        mMainHandler.postDelayed(new VideoProgressUpdateTask(), 1000);
    }

    /**
     * Self-rescheduling progress task. It stops rescheduling once the video view is no longer
     * visible, and onStop also removes it.
     */
    private class VideoProgressUpdateTask implements Runnable {

        @Override
        public void run() {
            if (mVideoView.getVisibility() == View.VISIBLE) {
                int pos = mVideoView.getCurrentPosition();
                int duration = mVideoView.getDuration();
                // Example: pos 2500 of duration 10000 gives 250 of 1000.
                int progress = pos * 1000 / duration;
                L.d(TAG, "VideoProgressUpdateTask called=" + pos + " / " + duration);
                showTip.setVisibility(View.VISIBLE);
                mVideoProgressBar.setProgress(progress);
                showTip.setText(stringForTime(pos) + " " + mFileSizeString);
                // The next run lands on the next whole second: at pos 2500 it waits 500 ms.
                mMainHandler.postDelayed(this, 1000 - (pos % 1000));
            }
        }

    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour on: 65000 gives 01:05 and 3725000
     * gives 1:02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The shared formatter appends to mFormatBuilder, so the builder is emptied first; all
        // callers run on the main thread.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void initAnimation() {
        // Blink for the recording dot: fades in over 500 ms and back, repeating until
        // clearAnimation is called.
        mAlphaAnimation = new AlphaAnimation(0f, 1f);
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
    }
}
