/*
 * Implements a Cordova plugin that takes photos and videos with the system camera or
 * CustomCameraActivity, picks images from the gallery or a multi-select picker, and opens the
 * image editor or a UCrop crop. It also stamps watermark text onto images and reads video
 * information. onExecute turns args[0] into mPicPath, builds mOptions from the options object, and
 * then either starts an activity or processes the file at once. Results come back to
 * onActivityResult keyed by request code, and its handlers post-process the file, optionally
 * register it with the media store, and report success or error. The current getAction() value is
 * read again at each later step to choose what follows, so mPicPath, mOptions and the action make
 * up the state of one request in flight. Camera permission is requested on demand, and the grant
 * callback re-enters takePhoto or takeVideoBySystem.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.text.TextUtils;

import com.hw.videoprocessor.VideoProcessor;
import com.hw.videoprocessor.util.VideoProgressListener;
import com.prironor.photopicker.activity.PhotoPickerActivity;
import com.prironor.photopicker.beans.MediaEntity;
import com.prironor.photopicker.utils.SimpleTask;
import com.prironor.photopicker.utils.VideoUtils;
import com.zalrevio.core.L;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.MicCore;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相机插件，实现照相功能、摄像、相册选择和裁剪。
 */
public class MPhoto extends MResultCordovaPlugin {
    /**
     * Default quality when the options omit "ratio". It is passed as the ratio argument of
     * bitmapSaveToFile and as UCrop's compression quality, so the default is 80 on a 0 to 100
     * scale.
     */
    public static final int DEFAULT_RATIO = 80;

    /**
     * Action names sent from JavaScript. onExecute and the later handlers compare getAction()
     * against them. Each group of three (takePhoto*, photoAlbum/album*) shares one capture path
     * and differs only in the follow-up: a plain save, the editor, or a crop.
     */
    private static final String ACTION_TAKEPHOTO = "takePhoto";
    private static final String ACTION_TAKEPHOTOGRAFFITI = "takePhotoGraffiti";
    private static final String ACTION_TAKEPHOTOCROP = "takePhotoCrop";
    private static final String ACTION_TAKEVIDEO = "takeVideo";
    private static final String ACTION_PHOTOALBUM = "photoAlbum";
    private static final String ACTION_ALBUMGRAFFITI = "albumGraffiti";
    private static final String ACTION_ALBUMCROP = "albumCrop";
    private static final String ACTION_GRAFFITI = "graffiti";
    private static final String ACTION_CROP = "crop";
    private static final String ACTION_CUSTOMPHOTOALBUM = "customPhotoAlbum";
    private static final String ACTION_IMAGEPROCESSING = "imageProcessing";
    private static final String ACTION_THUMB = "getThumb";
    private static final String ACTION_GET_VIDEOINFO = "getVideoInfoWithPath";

    /**
     * PERMISSION_ERROR is the error code sent when any camera grant is denied. REQ_PERM_CAMERA is
     * the request code that onRequestPermissionResult matches.
     */
    private static final int PERMISSION_ERROR = 1100;
    private static final int REQ_PERM_CAMERA = 32;
    /**
     * Request code for system video capture. The other request codes (10010 camera, 10011 gallery,
     * 10012 editor, 101 picker) are written as literals where activities are started and matched
     * again in onActivityResult.
     */
    public static final int TAKEVIDEO_REQUEST_CODE = 10009;

    private static final String PARAM_RATIO = "ratio";

    private static final String PARAM_REQWIDTH = "reqWidth";
    private static final String PARAM_REQHEIGHT = "reqHeight";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_ROTATE_ENABLE = "rotateEnable";
    private static final String PARAM_TEXT = "text";
    private static final String PARAM_TEXT_COLOR = "textColor";
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
    private static final String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";

    private static final String PARAM_SHOW_WATER_MASK_DRAWING = "showWaterMarkDrawing";
    private static final String PARAM_SAVETOALBUM = "saveToAlbum";
    private static final String PARAM_ISANIM = "isAnim";
    private static final String PARAM_CUSTOM_CAMERA = "customCamera";
    private static final String PARAM_DISPLAY_RESULT = "displayResult";
    private static final String PARAM_SHOW_REOPERATION = "showReOperation";
    private static final String PARAM_SHOW_ALBUM_IN_CUSTROM_CAMERA = "showAlbumInCustomCamera";
    /**
     * Video output path for the custom camera. processParams makes it absolute and creates its
     * parent directory.
     */
    private static final String PARAM_VIDEO_PATH = "videoPath";
    //单位 秒
    private static final String PARAM_VIDEO_RECORD_MAX_TIME = "recordMaxTime";

    private static final String PARAM_KEEPORIGINSIZE = "keepOriginSize";
    private static final String PARAM_CANTEXTEDIT = "canTextEdit";
    private static final String PARAM_CUSTOMWATERMARK = "customWatermark";

    /**
     * Only MODE_FIX is tested, in basisConfig. Any other value, including the default "custom",
     * gives a free-style crop.
     */
    private static final String MODE_CUSTOM = "custom";
    private static final String MODE_FIX = "fix";
    /**
     * Defaults for reqWidth and reqHeight. They only take effect in fix mode, where they bound the
     * crop result size.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    /**
     * PARAM_ERROR is reported for an unknown action. CANCEL is reported whenever a started
     * activity returns RESULT_CANCELED.
     */
    private static final int PARAM_ERROR = 1001;
    private static final int CANCEL = 999;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. Both methods must use
     * the same keys.
     */
    private static final String KEY_PATH = "path";
    private static final String KEY_OPTIONS = "options";

    /**
     * Rebuilt on every onExecute call and read by every later step, including the activity-result
     * and worker-thread callbacks. It therefore always reflects the most recent call.
     */
    private PhotoOptions mOptions = null;

    /**
     * Absolute path of the target file. It is the camera's output file, and gallery picks, edits,
     * crops and watermarking overwrite it in place.
     */
    private String mPicPath;
    /**
     * Destination paths for customPhotoAlbum. The picker's i-th result is written to pathArray[i],
     * and the array length is passed to the picker when it starts.
     */
    private JSONArray pathArray;

    /**
     * args[0] holds the target path, or the array of paths for customPhotoAlbum, and args[1] holds
     * an optional options object. Returns false only for an unknown action, after the error has
     * already been sent.
     */
    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        boolean handled = true;
        // optJSONObject yields null when args[1] is missing or is not an object. Replacing it with
        // an empty object lets every opt* call fall back to its default.
        JSONObject options = args.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }

        // customPhotoAlbum skips single-path handling because its first argument is an array that
        // is read in its own branch below.
        if( ACTION_CUSTOMPHOTOALBUM.equals(action)) {

        } else {
            // getString throws JSONException when args[0] is absent, so a call with no arguments
            // fails here before any option is read.
            String path = args.getString(0);
            mPicPath = FileUtils.getAbsolutePath(path);
            // Null, empty and whitespace-only paths are rejected. The thrown MArgumentException
            // leaves onExecute before mOptions is rebuilt.
            if (!checkParam()) {
                throw new MArgumentException("路径不能为空");
            }
            // Creates the directory that will receive the file. If the path has no parent,
            // getParentFile returns null; the resulting exception is only printed and execution
            // continues.
            try {
                File photoFile = new File(mPicPath);
                if(!photoFile.getParentFile().exists()) {
                    photoFile.getParentFile().mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Built before dispatch because every branch and every later callback reads mOptions.
        // processParams also reads getAction() to set reOperation.
        mOptions = processParams(options).build();
        if (ACTION_TAKEPHOTO.equals(action) || ACTION_TAKEPHOTOGRAFFITI.equals(action) || ACTION_TAKEPHOTOCROP.equals(action)) {
            takePhoto();
        } else if (ACTION_PHOTOALBUM.equals(action) || ACTION_ALBUMGRAFFITI.equals(action) || ACTION_ALBUMCROP.equals(action)) {
            selectPic();
        } else if (ACTION_GRAFFITI.equals(action)) {
            editPhoto();
        } else if (ACTION_CROP.equals(action)) {
            cropPhoto();
        } else if( ACTION_IMAGEPROCESSING.equals(action)) {
            // Watermarks an existing image in place, synchronously on the calling thread. The
            // steps are decode, draw text, save back to the same path at quality ratio, then
            // recycle.
            if (!FileUtils.isExistFile(mPicPath)) {
                error(getCallbackContext(), getErrJson("处理的图片文件不存在"));
            } else {
                try {
                    Bitmap bitmap;
                    // keepOriginSize decodes at full size. Otherwise MPhotoUtils.decode loads the
                    // image, as in handlePic.
                    if(mOptions.keepOriginSize) {
                        bitmap = BitmapFactory.decodeFile(mPicPath);
                    } else {
                        bitmap = MPhotoUtils.decode(mPicPath);
                    }
                    DrawWaterMarkUtils.draw(mOptions.text, mOptions.text_vertical_orient, mOptions.textColor, mOptions.text_horizontal_orient,
                            mOptions.textBackground, bitmap);
                    MPhotoUtils.bitmapSaveToFile(bitmap, mPicPath, mOptions.ratio);
                    // The bitmap is recycled only after it has been written, because the save
                    // reads its pixels.
                    MBitmapUtils.recycle(bitmap);
                    success(getCallbackContext(), mPicPath);
                } catch (Exception e) {
                    error(getCallbackContext(), getErrJson(e.getMessage()));
                }
            }
        } else if(ACTION_CUSTOMPHOTOALBUM.equals(action)) {
            // Here args[0] must be a JSONArray of destination paths. getJSONArray throws if it is
            // anything else.
            pathArray = args.getJSONArray(0);
            if (!(pathArray == null || pathArray.length() == 0)) {
                // The number of destination paths is passed to the picker together with the
                // destination video path and video ratio from the options.
                Intent intent = PhotoPickerActivity.generateStarterIntent(cordova.getActivity(), false, 1, pathArray.length(), mOptions.destVideoPath, mOptions.videoRatio);
                // Colour extras for the picker UI. The option keys differ from the extra names,
                // for example "navibarColor" fills "titleBarColor", and each has a default colour
                // string.
                intent.putExtra("backColor", options.optString("backItemColor", "#FFFFFF"));
                intent.putExtra("titleBarColor", options.optString("navibarColor", "#464646"));
                intent.putExtra("titleColor", options.optString("titleColor", "#FFFFFF"));
                intent.putExtra("unSelectedColor", options.optString("unSelectedIconColor", "#808080"));
                intent.putExtra("selectedColor", options.optString("selectedIconColor", "#7fff00"));
                intent.putExtra("selectedNumBgColor", options.optString("selectedNumberBgColor", "#FFFFFF"));
                intent.putExtra("selectedNumColor", options.optString("selectedNumberColor", "#F08478"));
                // The result arrives in onActivityResult under request code 101.
                cordova.startActivityForResult(this, intent, 101);
            } else {
                error(getCallbackContext(), getErrJson("path不能为空"));
            }
        } else if (ACTION_TAKEVIDEO.equals(action)) {//调用摄像头来录制
            // Also reached again from onRequestPermissionResult once camera permission is granted.
            takeVideoBySystem();
        } else if( ACTION_GET_VIDEOINFO.equals(action)) {
            // For getVideoInfoWithPath, mPicPath is the video to inspect. The file must exist
            // before extraction is tried.
            if (!FileUtils.isExistFile(mPicPath)) {
                L.e(TAG, "error by sam ");
                error(getCallbackContext(), getErrJson("处理的视频文件不存在"));
            } else {
                // optString returns an empty string when previewPath is absent, and that value is
                // passed on as is.
                String videoPreviewPath = options.optString("previewPath");
                    try {
                        // Any exception from extraction or toJson is reported with the same
                        // thumbnail-path message.
                        MPhotoUtils.VideoSourceBean sourceBean = MPhotoUtils.extractSourceLocal(mPicPath, videoPreviewPath);
                        success(getCallbackContext(), sourceBean.toJson());
                    } catch (Exception e) {
                        L.e(TAG, "", e);
                        error(getCallbackContext(), getErrJson("缩略图文件路径错误"));
                    }
                }
        } else {
            handled = false;
            error(getCallbackContext(), getErrJson(PARAM_ERROR, "参数错误，action: " + action));
        }
        return handled;
    }

    /**
     * Reads every supported option with its default into a PhotoOptions.Builder. The caller
     * finishes it with build().
     */
    private PhotoOptions.Builder processParams(JSONObject options) {
        String path = options.optString(PARAM_VIDEO_PATH, "");
        path = FileUtils.getAbsolutePath(path);

        // The video path is only prepared when given. Its parent directory is created so the
        // custom camera can write there.
        if(!TextUtils.isEmpty(path)) {
            File photoFile = new File(path);
            if(!photoFile.getParentFile().exists()) {
                photoFile.getParentFile().mkdirs();
            }
        }

        PhotoOptions.Builder builder = new PhotoOptions.Builder();
        // Defaults are white text on "#40000000", a semi-transparent black in ARGB form; a
        // 10-second record limit; and results shown after capture. customWatermark is stored as
        // the array's JSON text, or "" when absent. videoRatio is read as a string and parsed, so
        // both 0.5 and "0.5" work. A non-numeric value throws NumberFormatException out of this
        // method.
        builder.setRatio(options.optInt(PARAM_RATIO, DEFAULT_RATIO))
                .setWidth(options.optInt(PARAM_REQWIDTH, DEFAULT_WIDTH))
                .setHeight(options.optInt(PARAM_REQHEIGHT, DEFAULT_HEIGHT))
                .setMode(options.optString(PARAM_MODE, MODE_CUSTOM))
                .setRotateEnable(options.optBoolean(PARAM_ROTATE_ENABLE, false))
                .setText(options.optString(PARAM_TEXT))
                .setTextColor(options.optString(PARAM_TEXT_COLOR, "#FFFFFF"))
                .setTextBackgroundColor(options.optString(PARAM_TEXT_BACKGROUND, "#40000000"))
                .setTextHorizontalOrient(options.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3))
                .setTextVerticalOrient(options.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3))
                .setShowWaterMarkDrawing(options.optBoolean(PARAM_SHOW_WATER_MASK_DRAWING,false))
                .setSaveToAlbum(options.optInt(PARAM_SAVETOALBUM,0))
                .setIsAnim(options.optBoolean(PARAM_ISANIM,false))
                .setCustomCamera(options.optBoolean(PARAM_CUSTOM_CAMERA, false))
                .setDisplayResult(options.optBoolean(PARAM_DISPLAY_RESULT, true))
                .setShowReOperation(options.optBoolean(PARAM_SHOW_REOPERATION, false))
                .setShowAlbumInCustomCamera(options.optBoolean(PARAM_SHOW_ALBUM_IN_CUSTROM_CAMERA, true))
                .setVideoPath(path)
                .setVideoRecordMaxTime(options.optInt(PARAM_VIDEO_RECORD_MAX_TIME, 10))
                .setKeepOriginSize(options.optBoolean(PARAM_KEEPORIGINSIZE, false))
                .setCanTextEdit(options.optBoolean(PARAM_CANTEXTEDIT, false))
                .setCustomWatermark(options.optJSONArray(PARAM_CUSTOMWATERMARK) != null ? options.optJSONArray(PARAM_CUSTOMWATERMARK).toString() : "")
                .setSaveSourceVideo(options.optBoolean("saveSourceVideo", true))
                .setDestVideoPath(FileUtils.getAbsolutePath(options.optString("destVideoPath", "")))
                .setVideoRatio(Float.parseFloat(options.optString("videoRatio", "0.5")));

        // 1：拍照，2：相册，0：其他
        String action = getAction();
        // reOperation tells the 10012 editor result where a retake should go: camera actions map
        // to ACTION_FROM_CAMERA, album actions to ACTION_FROM_PHOTO, and every other action to 0.
        if(ACTION_TAKEPHOTO.equals(action)||ACTION_TAKEPHOTOGRAFFITI.equals(action) || ACTION_TAKEPHOTOCROP.equals(action))
            builder.setReOperation(PhotoOptions.ACTION_FROM_CAMERA);
        else if(ACTION_PHOTOALBUM.equals(action) || ACTION_ALBUMGRAFFITI.equals(action) || ACTION_ALBUMCROP.equals(action))
            builder.setReOperation(PhotoOptions.ACTION_FROM_PHOTO);
        else {
            builder.setReOperation(0);
        }
        return builder;
    }

    /**
     * Runs when the activity is recreated while an external activity is open. It restores the path
     * and options that the pending onActivityResult needs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        mPicPath = state.getString(KEY_PATH);
        mOptions = state.getParcelable(KEY_OPTIONS);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(KEY_PATH, mPicPath);
        // mOptions is stored as a Parcelable, so PhotoOptions must stay Parcelable for this to
        // work.
        bundle.putParcelable(KEY_OPTIONS, mOptions);
    }

    /**
     * isEmpty covers null and "". The trim check additionally rejects a path such as "   ".
     */
    private boolean checkParam() {
        return !TextUtils.isEmpty(mPicPath) && mPicPath.trim().length() != 0;
    }

    /**
     * Returns true at once if CAMERA is already granted. Otherwise it starts a permission request
     * and returns false, so the caller does nothing now and the grant callback resumes the work.
     */
    private boolean hasCameraPermission() {
        boolean hasPermission = true;
        if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
            cordova.requestPermission(this, REQ_PERM_CAMERA, Manifest.permission.CAMERA);
            L.i(TAG, "请求使用相机权限…");
            hasPermission = false;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only REQ_PERM_CAMERA is handled here. Other request codes are left to the superclass
        // call.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        L.d(TAG, "onRequestPermissionResult:" + requestCode);
        switch (requestCode) {
            case REQ_PERM_CAMERA:
                // A single denied entry ends the request with PERMISSION_ERROR. An empty
                // grantResults array skips the loop and goes straight on to the capture.
                for (int r : grantResults) {
                    L.d(TAG, "grantResults:" + r);
                    if (r == PackageManager.PERMISSION_DENIED) {
                        L.e(TAG, "请求相机权限失败");
                        error(PERMISSION_ERROR, "请求相机权限失败");
                        return;
                    }
                }
                // Resumes whatever requested the permission: takeVideo restarts video capture, and
                // every other action restarts takePhoto.
                String action = getAction();
                if (ACTION_TAKEVIDEO.equals(action)) {
                    takeVideoBySystem();
                } else {
                    takePhoto();
                }
                break;
        }
    }

    /**
     * Posted to the UI handler because it is called from thread-pool workers in
     * handlePictureChoose and handleTakePhoto. Source and destination are both mPicPath, so the
     * crop overwrites the file.
     */
    private void cropPhoto() {

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {

                // UCrop.start launches through the activity, not through
                // cordova.startActivityForResult. Registering this plugin as the result callback
                // routes the UCrop.REQUEST_CROP result back to onActivityResult.
                cordova.setActivityResultCallback(MPhoto.this);
                UCrop uCrop = UCrop.of(Uri.fromFile(new File(mPicPath)), Uri.fromFile(new File(mPicPath)));
                uCrop = basisConfig(uCrop);
                uCrop.start(cordova.getActivity());
                // When isAnim is false, overridePendingTransition(0, 0) removes the opening
                // animation of the crop screen.
                if (!mOptions.isAnim)
                    cordova.getActivity().overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Applies the crop settings. Output is JPEG at quality mOptions.ratio, and rotation follows
     * rotateEnable. In fix mode the aspect is locked to 1:1 and the result is capped at reqWidth x
     * reqHeight, so with the defaults a square crop comes out no larger than 1080x1080. Any other
     * mode allows a free-style crop.
     */
    private UCrop basisConfig(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        options.setCompressionFormat(mCompressFormat);

        if (MODE_FIX.equals(mOptions.mode)) {
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(mOptions.reqWidth, mOptions.reqHeight);
            options.setFreeStyleCropEnabled(false);
            options.setShowCropGrid(false);
        } else
            options.setFreeStyleCropEnabled(true);
        options.setExtraRotateEnabled(mOptions.rotateEnable);
        options.setCompressionQuality(mOptions.ratio);

        uCrop.withOptions(options);

        return uCrop;
    }

    /**
     * Returns an explicit intent for the first activity matching the action that belongs to a
     * system app. If none is found, it returns the plain implicit intent and the platform picks a
     * handler.
     */
    private Intent getLaunchSysCameraIntent(String action) {
        /**
         * 定义一个标准的intent
         */
        Intent intent = new Intent(action);
        /**
         * 查询符合该action的Activity列表
         */
        List<ResolveInfo> listCam = cordova.getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // queryIntentActivities lists every activity that can handle the intent, in the order
        // returned by the package manager.
        if (listCam != null && listCam.size() > 0) {
            /**
             * 列表不为空，遍历列表
             */
            for (ResolveInfo res : listCam) {
                // FLAG_SYSTEM marks apps installed in the system image, so user-installed camera
                // apps are passed over.
                int flags = res.activityInfo.applicationInfo.flags;
                /**
                 * 查找系统自带的应用
                 */
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    /**
                     * 映射到包名
                     */
                    String packageName = res.activityInfo.packageName;
                    String className = res.activityInfo.name;
                    // A fresh intent is built so the explicit component and flags are set on a
                    // clean action intent.
                    intent = new Intent(action);
                    /**
                     * 指定启动该Activity
                     */
                    intent.setClassName(packageName, className);
                    /**
                     * 若该Activity已在栈顶则不再新建实例
                     */
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    /**
                     * 必要时重置目标task
                     */
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // The first system match wins, and later entries are not checked.
                    return intent;
                }
            }
        }
        // Fallback: the implicit intent created at the top of the method.
        return intent;
    }

    /**
     * 启动相机获取图片
     */
    private void takePhoto() {

        // Without permission nothing starts here. onRequestPermissionResult calls this method
        // again after the grant.
        if (hasCameraPermission()) {
            Intent intent = new Intent();

            // Marks the launch as coming from the camera, for screens that offer a retake.
            if(mOptions.showReOperation) {
                intent.putExtra(PhotoOptions.ACTION_FROM, PhotoOptions.ACTION_FROM_CAMERA);
            }

            // The custom camera receives the photo path, video path, record limit and display
            // flags directly. It returns through request code 10010, or through VIDEO_RESULT_OK
            // for video.
            if(mOptions.customCamera) {
                intent.setClass(getContext(), CustomCameraActivity.class);
                intent.putExtra(CustomCameraActivity.EXTRA_OUTPUT, mPicPath);
                intent.putExtra(CustomCameraActivity.EXTRA_VIDEO_OUTPUT, mOptions.videoPath);
                intent.putExtra(CustomCameraActivity.EXTRA_VIDEO_OUTPUT_MAX_TIME, mOptions.videoRecordMaxTime);
                intent.putExtra(CustomCameraActivity.EXTRA_DISPLAY_RESULT, mOptions.displayResult);
                intent.putExtra(CustomCameraActivity.EXTRA_SHOW_ALBUM, mOptions.showAlbumInCustomCamera);
                intent.putExtra(CustomCameraActivity.EXTRA_CUSTOMWATERMARK, mOptions.customWatermark);
                intent.putExtra(CustomCameraActivity.EXTRA_TEXTBACKGROUND, mOptions.textBackground);
                cordova.startActivityForResult(this, intent, 10010);
            } else {
                Uri photoPath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoPath = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", new File(mPicPath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    photoPath = Uri.fromFile(new File(mPicPath));
                }

                intent = getLaunchSysCameraIntent(MediaStore.ACTION_IMAGE_CAPTURE);

                // EXTRA_OUTPUT makes the camera write the full image to mPicPath. handleTakePhoto
                // then reads that file and ignores the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);
                cordova.startActivityForResult(this, intent, 10010);
            }
        }
    }

    /**
     * Records video into mPicPath with the system camera. EXTRA_DURATION_LIMIT is in seconds, so
     * recordMaxTime defaults to a 10-second limit.
     */
    private void takeVideoBySystem() {
        if (hasCameraPermission()) {
            Intent intent = new Intent();

            File videoSaveFile = new File(mPicPath);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", videoSaveFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(videoSaveFile);
            }

            intent = getLaunchSysCameraIntent(MediaStore.ACTION_VIDEO_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mOptions.videoRecordMaxTime);
            cordova.startActivityForResult(this, intent, TAKEVIDEO_REQUEST_CODE);
        }
    }

    /**
     * 调用系统相册显示系统内部的相册图片
     */
    private void selectPic() {
        // Opens the gallery for one external image. The chosen URI is copied to mPicPath in
        // handlePictureChoose.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        cordova.startActivityForResult(this, intent, 10011);
    }

    /**
     * Posted to the UI handler because handlePictureChoose calls it from a worker thread. The
     * editor receives the image path and the full options, and returns under request code 10012.
     */
    private void editPhoto() {

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (FileUtils.isExistFile(mPicPath)) {
                    Intent it = new Intent(cordova.getActivity(), EditPhotoActivity.class);
                    it.putExtra("imageUrl", mPicPath);
                    it.putExtra("photoOption", mOptions);
                    cordova.startActivityForResult(MPhoto.this, it, 10012);

                    if (!mOptions.isAnim)
                        cordova.getActivity().overridePendingTransition(0, 0);
                } else {
                    L.d(TAG, "指定文件不存在");
                    // The error is sent only when the file is missing; in that case no editor is
                    // opened.
                    error(-1, "指定文件不存在");
                }
            }
        });
    }

    /**
     * Routes on resultCode first: RESULT_OK is split by request code, the custom camera's
     * VIDEO_RESULT_OK returns a video path, and RESULT_CANCELED reports CANCEL.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        L.d("onActivityResult", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKEVIDEO_REQUEST_CODE) {//系统录制视频
                handleTakeVideo();
            } else if (requestCode == 10010) {//相机
                handleTakePhoto();
            } else if (requestCode == 10011) {//系统相册
                handlePictureChoose(dataIntent);
            } else if (requestCode == 10012) {//图片编辑
                //回调到图片编辑界面后，选择了再拍一次，需要重新打开相机
                if (dataIntent == null && mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_CAMERA) {
                    MicCore.callback(107);
                    takePhoto();
                } else if (dataIntent == null && mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_PHOTO){//再次选择
                    selectPic();
                } else if(dataIntent != null) {
                    // The editor returns the path of the saved image in the "imageUrl" extra.
                    String path = dataIntent.getStringExtra("imageUrl");
                    updateSystemImage(path);
                    success(path);
                } else {
                    error(-1, "dataIntent is null");
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {//裁剪
                // UCrop wrote the crop over mPicPath, so that path is returned.
                updateSystemImage(mPicPath);
                success(mPicPath);
            } else if( requestCode == 101) {
                // Picker result. If any selected entry is a video, only the first video's path is
                // returned and the selected images are not processed.
                List<MediaEntity> entities = dataIntent.getParcelableArrayListExtra(PhotoPickerActivity.RESULT);
                if(entities != null) {
                    String videoPath = "";
                    for(MediaEntity entity : entities) {
                        if(entity.isVideo()) {
                            videoPath = entity.getPath();
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(videoPath)) {
                        JSONArray jsonArray = new JSONArray();
                        try {
                            JSONObject json = new JSONObject();
                            json.put("code", 0);
                            json.put(KEY_PATH, videoPath);
                            jsonArray.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        success(getCallbackContext(), jsonArray);
                    } else {//处理图片
                        // Images are decoded, watermarked and saved on the thread pool while a
                        // progress dialog shows.
                        final ProgressDialog mProgressDialog = MProgressDialog.show(cordova.getActivity(), "", "处理中...");
                        cordova.getThreadPool().submit(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray array = new JSONArray();
                                // Entity i is written to pathArray[i]. A failure on one image
                                // gives a code -1 entry with errMsg and does not stop the others.
                                for (int i = 0; i < entities.size(); i++) {
                                    MediaEntity entity = entities.get(i);
                                    if (!entity.isVideo()) {
                                        JSONObject json = new JSONObject();
                                        try {
                                            Bitmap bitmap = MPhotoUtils.decode(entity.getPath());
                                            File picPathLocal = new File(FileUtils.getAbsolutePath(pathArray.getString(i)));

                                            if(picPathLocal.getParentFile() != null && !picPathLocal.getParentFile().exists()) {
                                                picPathLocal.getParentFile().mkdirs();
                                            }

                                            DrawWaterMarkUtils.draw(mOptions.text, mOptions.text_vertical_orient, mOptions.textColor, mOptions.text_horizontal_orient,
                                                    mOptions.textBackground, bitmap);
                                            MPhotoUtils.bitmapSaveToFile(bitmap, picPathLocal.getAbsolutePath(), mOptions.ratio);
                                            MBitmapUtils.recycle(bitmap);

                                            // The reported path is the caller's original string
                                            // from pathArray, not its absolute form.
                                            json.put("code", 0);
                                            json.put(KEY_PATH, pathArray.getString(i));
                                        } catch (Exception e) {
                                            try {
                                                json.put("code", -1);
                                                json.put(KEY_PATH, pathArray.getString(i));
                                                json.put("errMsg", e.getMessage());
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        try {
                                            // put(i, ...) keeps each result at the same index as
                                            // its source entity.
                                            array.put(i, json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // A single success call carries the whole array after every entity
                                // has been handled.
                                success(getCallbackContext(), array);
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                }
            }
        } else if (resultCode == CustomCameraActivity.VIDEO_RESULT_OK) {//自定义相机录制视频
            // The custom camera signals a recorded video through this result code and passes the
            // file path in the "videoPath" extra.
            String videoPath = dataIntent.getStringExtra("videoPath");
            updateSystemVideo(videoPath);
            success(videoPath);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            /** 如果用户取消*/
            error(CANCEL, "取消操作");
        }
    }

    /**
     * 视频录制完成后的处理，指定了 mOptions.destVideoPath 时先压缩视频
     */
    @SuppressLint("StaticFieldLeak")
    private void handleTakeVideo() {
        // Without destVideoPath the recorded file is returned as is. Otherwise it is compressed to
        // destVideoPath on a background task.
        if(TextUtils.isEmpty(mOptions.destVideoPath)) {
            updateSystemVideo(mPicPath);
            success(mPicPath);
        } else {
            new SimpleTask<Void, Float, Void>() {
                // failure is set in doInBackground and read in onPostExecute. That is how an error
                // crosses from the worker thread back to the UI callback.
                private com.prironor.photopicker.custom.ProgressDialog progressDialog;
                private Exception failure;
                @Override
                protected void onPreExecute() {
                    progressDialog = new com.prironor.photopicker.custom.ProgressDialog(cordova.getActivity());
                    progressDialog.show();
                }
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // convertRatio's result is used as width, height and bitrate, at indices
                        // 0, 1 and 2.
                        int[] vals = VideoUtils.convertRatio(mPicPath, mOptions.videoRatio);
                        VideoProcessor
                                .processor(cordova.getActivity())
                                .input(mPicPath)
                                .output(mOptions.destVideoPath)
                                .outWidth(vals[0])
                                .outHeight(vals[1])
                                .bitrate(vals[2])
                                .progressListener(new VideoProgressListener() {
                                    @Override
                                    public void onProgress(float v) {
                                        // The progress value is treated as a fraction and scaled
                                        // by the dialog maximum. For example, 0.25 with a maximum
                                        // of 100 shows 25.
                                        publishProgress(v);
                                    }
                                }).process();
                    } catch (Exception e) {
                        e.printStackTrace();
                        failure = e;
                    }
                    return super.doInBackground(params);
                }
                @Override
                protected void onProgressUpdate(Float... values) {
                    progressDialog.setProgress((int) (values[0] * progressDialog.getMax()));
                }
                @Override
                protected void onPostExecute(Void result) {
                    progressDialog.dismiss();
                    // On failure the source video is left untouched, and the caller gets an error
                    // instead of a path.
                    if (failure != null) {//压缩失败时保留原视频
                        error(-1, "视频压缩失败:" + failure.getMessage());
                        return;
                    }

                    // saveSourceVideo true keeps the original and registers it as well. False
                    // deletes the original after successful compression.
                    if(mOptions.saveSourceVideo) {//根据参数删除原视频文件
                        updateSystemVideo(mPicPath);
                    } else {
                        File file = new File(mPicPath);
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                    // The compressed file is registered and returned in place of mPicPath.
                    updateSystemVideo(mOptions.destVideoPath);
                    success(mOptions.destVideoPath);
                }
            }.execute();
        }
    }

    /**
     * On a worker thread, copies the picked URI's content into mPicPath and then continues by
     * action. Graffiti actions open the editor, albumCrop straightens the image and crops it, and
     * any other action watermarks, registers and returns the file. The finally block closes the
     * dialog on every path, errors included.
     */
    private void handlePictureChoose(final Intent dataIntent) {
        if (dataIntent != null) {
            final ProgressDialog mProgressDialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    Uri originalUri = dataIntent.getData();
                    L.d(TAG, "select picture uri:" + originalUri + ", mPicPath=" + mPicPath);
                    try {
                        MBitmapUtils.uriSaveToFile(cordova.getActivity(), originalUri, mPicPath);
                        if (ACTION_ALBUMGRAFFITI.equals(getAction()) || ACTION_TAKEPHOTOGRAFFITI.equals(getAction())) {
                            editPhoto();
                        } else if (ACTION_ALBUMCROP.equals(getAction())) {
                            preCropPhoto();
                            cropPhoto();
                        } else {
                            handlePic();
                            updateSystemImage(mPicPath);
                            success(mPicPath);
                        }
                    } catch (Exception e) {
                        L.e(TAG, "bitmapSaveToFile Exception.", e);
                        error(-1, e.getMessage());
                    } finally {
                        mProgressDialog.dismiss();
                    }
                }
            });
        } else {
            L.e(TAG, "图片选择异常：返回的图片intent为空");
            error(-1, "图片选择异常：返回的图片intent为空");
        }
    }

    /**
     * takePhotoGraffiti goes straight to the editor with the raw capture. takePhoto and
     * takePhotoCrop process the file on the thread pool behind a progress dialog.
     */
    private void handleTakePhoto() {
        if (ACTION_TAKEPHOTOGRAFFITI.equals(getAction())) {
            editPhoto();
        } else {
            final ProgressDialog mProgressDialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ACTION_TAKEPHOTO.equals(getAction())) {
                            handlePic();
                            updateSystemImage(mPicPath);
                            success(mPicPath);
                        } else if (ACTION_TAKEPHOTOCROP.equals(getAction())) {
                            preCropPhoto();
                            cropPhoto();
                        }
                    } catch (Exception e) {
                        L.e(TAG, "bitmapSaveToFile Exception.", e);
                        error(-1, e.getMessage());
                    } finally {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Decodes the image, rotates it to match its EXIF orientation, and saves it at quality 100.
     * The crop screen then starts from an upright image, and the crop's ratio quality sets the
     * final compression.
     */
    private void preCropPhoto() throws Exception {
        //处理成指定像素大小的图片
        Bitmap bitmap = MPhotoUtils.decode(mPicPath);
        //处理旋转情况
        Bitmap bitmapRotate = MBitmapUtils.rotateBitmap(ExifHelper.getOrientation(mPicPath), bitmap);
        L.d(TAG, "cutAndRotateBitmap, width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        //保存到文件
        MPhotoUtils.bitmapSaveToFile(bitmapRotate, mPicPath, 100);
        MBitmapUtils.recycle(bitmap);
        MBitmapUtils.recycle(bitmapRotate);
    }

    /**
     * Used for plain results. It decodes at full or reduced size depending on keepOriginSize,
     * draws the watermark text, and overwrites mPicPath at quality ratio.
     */
    private void handlePic() throws Exception {
        Bitmap bitmap;
        if(mOptions.keepOriginSize) {
            bitmap = BitmapFactory.decodeFile(mPicPath);
        } else {
            bitmap = MPhotoUtils.decode(mPicPath);
        }
        L.d(TAG, "cutAndRotateBitmap, width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        //需要检测水印文字参数
        DrawWaterMarkUtils.draw(mOptions.text, mOptions.text_vertical_orient, mOptions.textColor, mOptions.text_horizontal_orient,
                mOptions.textBackground, bitmap);
        //保存到文件
        MPhotoUtils.bitmapSaveToFile(bitmap, mPicPath, mOptions.ratio);
        MBitmapUtils.recycle(bitmap);
    }

    /**
     * 将图片通知系统文件管理，插入Gallery内部
     *
     * @param path
     */
    private void updateSystemImage(String path) {
        // Only saveToAlbum == 1 registers the image. insertImage adds it to the media store, and
        // the scan broadcast tells the scanner about the file path. A missing file is only
        // printed, so the caller still reports success.
        if(mOptions.saveToAlbum == 1) {
            try {
                MediaStore.Images.Media.insertImage(getContext().getContentResolver(), path, new File(path).getName(), null);
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a video by inserting a media-store row built from the file's own attributes, only
     * when saveToAlbum == 1. Any exception is printed and not reported.
     */
    private void updateSystemVideo(String path) {
        if(mOptions.saveToAlbum == 1) {
            try {
                File newFile = new File(path);
                //update media
                ContentValues values = new ContentValues();

                values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
                values.put(MediaStore.Video.Media.TITLE, newFile.getName());
                values.put(MediaStore.Video.Media.DISPLAY_NAME, newFile.getName());
                // DATE_ADDED and DATE_MODIFIED take seconds while DATE_TAKEN takes milliseconds. A
                // lastModified of 5000 ms therefore gives 5 for the first two and 5000 for
                // DATE_TAKEN.
                values.put(MediaStore.Video.Media.DATE_ADDED, newFile.lastModified() / 1000);
                values.put(MediaStore.Video.Media.DATE_MODIFIED, newFile.lastModified() / 1000);
                values.put(MediaStore.Video.Media.DATE_TAKEN, newFile.lastModified());
                values.put(MediaStore.Video.Media.SIZE, newFile.length());
                // Every video is registered with this MIME type, whatever its actual container.
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");//视频类型

                getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
