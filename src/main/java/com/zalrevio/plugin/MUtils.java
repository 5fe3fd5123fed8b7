/*
 * Exposes a set of native utility actions to a Cordova web page. Each action method takes the
 * JavaScript argument array and answers through a CallbackContext, mostly via the base class's
 * success and error helpers. The actions cover file and string encryption, image, file and album
 * handling, notifications, cookies, device and storage data, step counting and battery updates.
 * initialize must run before any action: it creates the permission helper and the screenshot
 * delegate, and it loads the AES file key. Some actions post their work to the UI handler or the
 * Cordova thread pool and answer the callback from there. Reading the call log happens in two
 * steps: getCallLogInfo stores its arguments and callback in fields and requests permission, and
 * the permission result later reaches granted or one of the refusal callbacks, which answer that
 * stored callback.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.PackageUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.PackerNg;
import com.zalrevio.core.utils.permission.AppPermission;
import com.zalrevio.core.utils.permission.PermissionWatcher;
import com.zalrevio.plugin.mutils.CallLogInfo;
import com.zalrevio.plugin.mutils.CallLogReader;
import com.zalrevio.plugin.mutils.DeviceInfoUtils;
import com.zalrevio.plugin.mutils.StepClient;
import com.zalrevio.plugin.security.AESUtils;
import com.zalrevio.plugin.security.Base64Utils;
import com.zalrevio.plugin.security.RSAUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义工具库
 */
public class MUtils extends BaseCordovaPlugin implements PermissionWatcher.OnDenied, PermissionWatcher.OnCancel, PermissionWatcher.OnRationale, PermissionWatcher.OnGranted {
    // 文件加解密使用的密钥，取自字符串资源 file_aes_key
    private String key;
    /**
     * Request code passed to AppPermission for the call-log request. granted, rationale, denied
     * and cancel act only when they receive this code and ignore any other.
     */
    private static final int READ_CALL_LOG = 10500;

    /**
     * Delegate for the monitorScreenshot and removeMonitorScreenshot actions. It is created in
     * initialize, so it is null until then, and the two forwarding actions do nothing while it is
     * null.
     */
    private UtilsPlugin utilsPlugin;
    /**
     * The single battery receiver registered at present, or null. getBatteryLevel replaces it and
     * onDestroy unregisters it.
     */
    private BroadcastReceiver batteryLevelRcvr;
    /**
     * Callback of the pending getCallLogInfo request, kept so the asynchronous permission
     * callbacks can answer it. A second request made before the first one finishes overwrites it,
     * so only the latest caller receives a result.
     */
    private CallbackContext callbackContext;
    /**
     * Arguments of that same pending request, which granted reads once permission arrives. Index 0
     * is a JSON array of phone numbers and index 1 is an optional limit.
     */
    private JSONArray args;

    /**
     * Runs once before any action. It builds the permission helper with this plugin as all four
     * result listeners, then initializes the screenshot delegate under the name "MUtils". Last, it
     * reads the AES file key from the string resource looked up by name, so encryptFile and
     * decryptFile depend on that resource.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mAppPermission = new AppPermission.Builder()
                .setCordovaPlugin(this)
                .setOnGranted(this)
                .setOnCancel(this)
                .setOnDenied(this)
                .setOnRationale(this)
                .build();
        utilsPlugin = new UtilsPlugin();
        utilsPlugin.privateInitialize("MUtils", cordova, webView, this.preferences);
        key = getContext().getString(ResourceUtils.string(getContext(), "file_aes_key"));
    }

    /**
     * Masking with 0xFF turns a negative byte into 0–255, and a single hex digit gets a leading
     * zero. For example, {-1, 10} gives "ff" and "0a", and the method returns "FF0A". A null or
     * empty array yields an empty string.
     */
    public static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (int n = 0; b != null && n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) hs.append('0');
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }


    /**
     * Action
     * 从浏览器中打开指定的URL
     * 参数：url (String类型) ：被打开的URL地址
     */
    @Action("openUrlInBrowser")
    public void openUrlInBrowser(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only argument 0 is read. The URL is parsed as given, so its scheme decides which
        // installed app handles ACTION_VIEW.
        String url = args.getString(0);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Action
     * 保存文本到剪切板
     */
    @Action("saveTextToClipboard")
    public void saveTextToClipboard(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String text = args.getString(0);
        // The clipboard write is posted to the UI handler, and success is sent from inside the
        // runnable, so the callback fires only after the clip is set.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label and replaces whatever primary clip the system held before.
                ClipData clip = ClipData.newPlainText(null, text);
                clipboardManager.setPrimaryClip(clip);
                callbackContext.success();
            }
        });
    }

    /**
     * Action
     * 获取app version信息
     */
    @Action("getAppVersion")
    public void getAppVersion(JSONArray args, CallbackContext callbackContext) {
        String versionName = PackageUtils.getAppVersion(cordova.getActivity());
        // A null or empty version name from PackageUtils is reported as error -1 rather than as an
        // empty success.
        if (!TextUtils.isEmpty(versionName)) {
            success(callbackContext, versionName);
        } else {
            error(callbackContext, -1, "获取版本号为空");
        }
    }


    /**
     * Action
     * 获取设备分辨率
     */
    @Action("getDeviceScreenResolution")
    public void getDeviceScreenResolution(JSONArray args, CallbackContext callbackContext) throws JSONException {
        DisplayMetrics metric = new DisplayMetrics();
        // getMetrics fills the metrics for the activity's default display, and the result object
        // carries width and height in pixels.
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        success(callbackContext, jsonObject);
    }

    /**
     * Encrypts srcFile into destFile with the key loaded in initialize. The checks run in order:
     * first the source must exist, then the destination must be non-empty. Any exception from
     * AESUtils becomes error -1 carrying its message.
     */
    @Action("encryptFile")
    public void encryptFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);
        if (TextUtils.isEmpty(srcFile) || !FileUtils.isExistFile(srcFile)) {
            error(callbackContext, -1, "文件不存在");
        } else {
            if (TextUtils.isEmpty(destFile)) {
                error(callbackContext, -1, "文件加密后路径不能为空");
            } else {
                try {
                    AESUtils.encrypt(srcFile, destFile, key);
                    success(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, -1, "加密失败:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Mirror of encryptFile that uses the same resource key, so it can restore files that
     * encryptFile produced with that key. The checks and error codes are the same.
     */
    @Action("decryptFile")
    public void decryptFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);
        if (TextUtils.isEmpty(srcFile) || !FileUtils.isExistFile(srcFile)) {
            error(callbackContext, -1, "文件不存在");
        } else {
            if (TextUtils.isEmpty(destFile)) {
                error(callbackContext, -1, "文件解密后路径不能为空");
            } else {
                try {
                    AESUtils.decrypt(srcFile, destFile, key);
                    success(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, -1, "解密失败:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Argument 0 is the public key text, which goes through RSAUtils.convert before it is loaded;
     * argument 1 is the plain text. The text is encoded with the platform default charset, and the
     * cipher output is returned as Base64 through Base64Utils.
     */
    @Action("encryptStringWithRSA")
    public void encryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String pubkey = args.getString(0);
        String content = args.getString(1);
        PublicKey publicKey = RSAUtils.loadPublicKey(RSAUtils.convert(pubkey));
        byte[] bytes = RSAUtils.encryptData(content.getBytes(), publicKey);
        String afterencrypt = Base64Utils.encode(bytes);
        success(callbackContext, afterencrypt);
    }


    /**
     * Reverse of encryptStringWithRSA. The private key text is loaded directly without convert,
     * and argument 1 must be the Base64 produced by the encrypt side. The decrypted bytes become a
     * string in the default charset, and any exception propagates out of the action.
     */
    @Action("decryptStringWithRSA")
    public void decryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String prikey = args.getString(0);
        String content = args.getString(1);
        PrivateKey privatekey = RSAUtils.loadPrivateKey(prikey);
        byte[] decode = Base64Utils.decode(content);
        byte[] bytes = RSAUtils.decryptData(decode, privatekey);
        String decryptStr = new String(bytes);
        success(callbackContext, decryptStr);
    }

    /**
     * Computes HMAC-SHA256 of argument 1 keyed with argument 0, both taken as default-charset
     * bytes. The 32-byte tag comes back as 64 uppercase hex characters from byte2hex.
     */
    @Action("digestStringWithHMACSha256")
    public void digestStringWithHMACSha256(JSONArray args, CallbackContext callbackContext) throws Exception {
        String secrect = args.getString(0);
        String content = args.getString(1);
        SecretKeySpec signingKey = new SecretKeySpec(secrect.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        String hex = byte2hex(mac.doFinal(content.getBytes()));
        success(callbackContext, hex);
    }

    @Action("getAppID")
    public void getAppID(JSONArray args, CallbackContext callbackContext) throws Exception {
        // The package name is the application id the app runs under.
        success(callbackContext, getContext().getPackageName());
    }


    /**
     * Maps argument 0 to a soft input mode: 1 gives ADJUST_RESIZE, 2 gives ADJUST_PAN, and any
     * other value leaves 0, the unspecified mode. The change is posted to the UI handler because
     * the activity's window is changed there. A missing argument only prints a stack trace.
     */
    @Action("setKeyboardModel")
    public void setKeyboard(final JSONArray args, CallbackContext callbackContext) throws JSONException {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    int model = 0;
                    if (args.getInt(0) == 1) {
                        model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                    } else if (args.getInt(0) == 2) {
                        model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                    }
                    cordova.getActivity().getWindow().setSoftInputMode(model);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Action
     * 获取目录下所有文件列表，不递归子目录
     */
    @Action("getFileList")
    public void getFileList(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Argument 0 is resolved through FileUtils.getAbsolutePath, and only the direct children
        // of the folder are listed, each as an object from fileFormaterForJson. listFiles returns
        // null on an I/O error; that case, like an empty folder, yields an empty array.
        String path = args.getString(0);
        if (TextUtils.isEmpty(path)) {
            error(callbackContext, "path is not null");
        } else {
            File file = new File(FileUtils.getAbsolutePath(path));
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    JSONArray result = new JSONArray();
                    if (files != null && files.length > 0) {
                        for (File subFile : files) {
                            result.put(fileFormaterForJson(subFile));
                        }
                    }
                    success(callbackContext, result);
                } else {
                    error(callbackContext, -1, "the path is file, not folder.");
                }
            } else {
                error(callbackContext, -1, "the path is not exist.");
            }
        }
    }


    /**
     * Action
     * 打开PDF文档
     */
    @Action("openPdf")
    public void openPdf(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The path is resolved before the existence check. A file URI is opened with the PDF MIME
        // type, and when no installed app accepts it, ActivityNotFoundException becomes error -1.
        String path = FileUtils.getAbsolutePath(args.getString(0));
        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
            error(callbackContext, -1, "文件不存在");
        } else {
            Uri uri = Uri.fromFile(new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                error(callbackContext, -1, "文件无法打开");
            }
        }
    }


    /**
     * Action
     * webview 截屏, android平台，默认ratio：80
     */
    @Action("screenshot")
    public void captureScreen(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the target path. Argument 1 is an optional object whose width, height and
        // ratio override the defaults, which are the web view's current size and 80. For example,
        // a 1080×1920 view with width 540 and height 960 is saved at half size. ratio is passed to
        // MBitmapUtils.bitmapSaveToFile as its third argument.
        String path = args.getString(0);
        JSONObject optionJson = args.optJSONObject(1);
        int width = webView.getView().getWidth();
        int height = webView.getView().getHeight();
        int ratio = 80;
        if (optionJson != null) {
            width = optionJson.optInt("width", width);
            height = optionJson.optInt("height", height);
            ratio = optionJson.optInt("ratio", ratio);
        }
        // FileUtils.legalPath gets the raw argument with true before anything is drawn, and an
        // illegal path ends in error -1.
        if (FileUtils.legalPath(path, true)) {
            // The bitmap is always the view's real size, because the view draws itself at that
            // size. The requested width and height apply only at the scaling step.
            Bitmap bitmap = Bitmap.createBitmap(webView.getView().getWidth(), webView.getView().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.getView().draw(canvas);
            // 按目标宽高缩放截屏图
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (bitmap != null) {
                try {
                    MBitmapUtils.bitmapSaveToFile(bitmap, FileUtils.getAbsolutePath(path), ratio);
                    // The scaled bitmap is recycled only after it has been written to the file.
                    MBitmapUtils.recycle(bitmap);
                    success(callbackContext, "截图成功");
                } catch (IOException e) {
                    Log.e(TAG, "captureScreen: ", e);
                    error(callbackContext, -1, "截图保存失败=" + e.getMessage());
                }
            } else {
                error(callbackContext, -1, "当前机型不支持截屏");
            }
        } else {
            error(callbackContext, -1, "path不合法");
        }
    }

    /**
     * Action
     * 字符串转图片到指定路径
     */
    @Action("imageWithBase64String")
    public void imageWithBase64String(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Argument 0 must be non-empty Base64. Argument 1 is resolved first and must then pass
        // checkPath, so content URIs are rejected.
        String base64 = args.getString(0);
        if (TextUtils.isEmpty(base64)) {
            error(callbackContext, -1, "base64不能为空");
            return;
        }
        String path = FileUtils.getAbsolutePath(args.getString(1));
        if (!checkPath(path)) {
            error(callbackContext, -1, "保存路径不合法");
        } else {
            try {
                // The target goes through FileUtils.mkdirFiles before the stream opens. Bad
                // Base64, folder errors and write errors all end in the same error -1 message, and
                // an existing file at the path is overwritten.
                FileUtils.mkdirFiles(path);
                byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
                FileOutputStream out = new FileOutputStream(path);
                out.write(buffer);
                out.close();
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, -1, "base64写入失败,请检查base64内容或path是否合法");
            }
        }
    }

    /**
     * Action
     * 图片转字符串base64
     */
    @Action("imageToBase64String")
    public void imageToBase64String(JSONArray args, CallbackContext callbackContext) throws Exception {
        String path = args.getString(0);
        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
            error(callbackContext, -1, "文件路径有误或文件不存在");
        } else {
            // decodeFile returns null for data it cannot decode as an image, and that case gets
            // its own error. The image is re-encoded as JPEG at quality 100, so the output is
            // always JPEG whatever the source format, and any transparency is lost. Base64.DEFAULT
            // also inserts line breaks into the string.
            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(path));
            if (bitmap == null) {
                error(callbackContext, -1, "文件不是可解码的图片");
                return;
            }
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
            byte[] bytes = bStream.toByteArray();
            String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
            MBitmapUtils.recycle(bitmap);
            success(callbackContext, base64String);
        }
    }

    /**
     * 获取手机存储(sd卡)，总空间和可用空间。返回json字符串。
     */
    @Action("getStorageSize")
    public void getStorageSize(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Only mounted external storage is measured; any other state gives error -1.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory(); // 取得 SDCard 文件路径
            StatFs sf = new StatFs(path.getPath());
            // The block counts are multiplied as long values, so large volumes do not overflow.
            // For example, 4096-byte blocks times 1,000,000 available blocks gives a freeSize of
            // 4,096,000,000 bytes, which is beyond the int range.
            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            long totalBlocks = sf.getBlockCount();
            /* 空闲的存储空间(字节) */
            long freeSize = freeBlocks * blockSize;
            /* 全部存储空间(字节) */
            long totalSize = totalBlocks * blockSize;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("totalSize", totalSize);
            jsonObject.put("freeSize", freeSize);
            success(callbackContext, jsonObject);
        } else {
            error(callbackContext, -1, "无sdcard");
        }
    }

    @Action("savePicToAlbum")
    public void savePicToAlbum(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            error(callbackContext, -1, "无存储权限");
            return;
        }
        final String url = FileUtils.getAbsolutePath(args.getString(0));
        if (TextUtils.isEmpty(url) || !(url.startsWith("file:///") || url.startsWith("/") || url.startsWith("http"))) {
            error(callbackContext, -1, "图片地址不合法");
            return;
        }
        File file = new File(getTempDirPath(), System.currentTimeMillis() + ".jpg");
        final String savaPath = file.getAbsolutePath();
        // Local sources are copied on the calling thread and answered at once. http sources are
        // downloaded on the Cordova thread pool, so the network request runs off the calling
        // thread, and the callback is answered from the pool thread.
        if (!url.startsWith("http")) {
            try {
                FileUtils.copyFile(url, savaPath);
                saveFileToSystemAblum(savaPath);
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, -1, "保存图片到系统相册失败" + e.getMessage());
            }
        } else {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response response = OkHttpUtil.get(url);
                        OkHttpUtil.handleDownloadFile(savaPath, response);
                        saveFileToSystemAblum(savaPath);
                        success(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, -1, "保存图片到系统相册失败" + e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Same flow as savePicToAlbum, but for local videos only: checkPath rejects URLs. The copy
     * gets a timestamped .mp4 name in the same folder and is then scanned, and a failure in either
     * the copy or the scan becomes error -1.
     */
    @Action("saveVideoToPhotosAlbum")
    public void saveVideoToPhotosAlbum(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            error(callbackContext, -1, "无存储权限");
            return;
        }
        String path = FileUtils.getAbsolutePath(args.getString(0));
        if (!checkPath(path)) {
            error(callbackContext, -1, "视频地址不合法");
            return;
        }
        File file = new File(getTempDirPath(), System.currentTimeMillis() + ".mp4");
        final String savaPath = file.getAbsolutePath();
        try {
            FileUtils.copyFile(path, savaPath);
            saveFileToSystemAblum(savaPath);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, -1, "保存视频到系统相册失败" + e.getMessage());
        }
    }

    /**
     * 退回到桌面
     */
    @Action("goHome")
    public void goHome(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Starting the home activity moves this app to the background without finishing it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        cordova.getActivity().startActivity(intent);
    }


    /**
     * Builds the path from the external storage root, a fixed folder, the package name and the
     * application label, then creates any missing levels with mkdirs. The mkdirs result is not
     * checked, so a failure to create the folder surfaces later, when the copy into it fails.
     */
    private String getTempDirPath() {
        ApplicationInfo applicationInfo = getContext().getApplicationInfo();
        String appName = (String) getContext().getPackageManager().getApplicationLabel(applicationInfo);
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String baseDirPath = sdcardPath + File.separator + "mysoft" + File.separator + getContext().getPackageName() + File.separator + appName;
        File baseDir = new File(baseDirPath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir.getAbsolutePath();
    }

    /**
     * A missing file makes the method throw a NullPointerException with a message, which the album
     * callers catch and report. Otherwise it broadcasts a scan request for the file URI so the
     * media scanner adds the file to the gallery.
     */
    private void saveFileToSystemAblum(String path) throws Exception {
        if (!FileUtils.isExistFile(path)) {
            throw new NullPointerException("保存源文件不存在");
        } else {
            cordova.getActivity().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }

    private boolean checkPath(String path) {
        return !TextUtils.isEmpty(path)
                && !"null".equalsIgnoreCase(path)
                && (path.startsWith("file:///") || path.startsWith("/"));
    }

    /**
     * length comes from FileUtils.getDirOrFileSize rather than File.length, so a folder gets
     * whatever size that helper computes for it. lastModified is in milliseconds since the epoch,
     * and 0 when unknown.
     */
    private JSONObject fileFormaterForJson(File file) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("path", file.getAbsolutePath());
        object.put("name", file.getName());
        object.put("isFile", file.isFile());
        object.put("isHidden", file.isHidden());
        object.put("isDirectory", file.isDirectory());
        object.put("lastModified", file.lastModified());
        object.put("length", FileUtils.getDirOrFileSize(file));
        return object;
    }


    @Action("isSupportedRealStep")
    public void supportedRealStep(JSONArray args, CallbackContext callbackContext) {
        // true only when the device has a step detector sensor. startRealStep does not check this
        // itself.
        Sensor step_sensor = ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        success(callbackContext, step_sensor != null);
    }

    @Action("startRealStep")
    public void startRealStep(JSONArray args, CallbackContext callbackContext) {
        // Argument 0 is optional, and a missing object becomes an empty one, so optString gives
        // both notification texts as empty strings. StepClient is a shared singleton: start it
        // here, read it with getRealStepCount and stop it with stopRealStep.
        JSONObject jsonObject = args.optJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        String notificationTitle = jsonObject.optString("notificationTitle");
        String notificationText = jsonObject.optString("notificationText");
        StepClient.getInstance().startStep(getContext(), notificationTitle, notificationText);
        success(callbackContext);
    }

    @Action("getRealStepCount")
    public void getRealStepCount(JSONArray args, CallbackContext callbackContext) {
        // Reads the count held by the shared StepClient. What it returns before startRealStep
        // depends on StepClient.
        int count = StepClient.getInstance().getStepCount();
        L.d(TAG, "getRealStepCount: " + count);
        success(callbackContext, count);
    }

    @Action("stopRealStep")
    public void stopRealStep(JSONArray args, CallbackContext callbackContext) {
        StepClient.getInstance().stopStep(getContext());
        success(callbackContext);
    }

    @Action("monitorScreenshot")
    public void monitorScreenshot(final JSONArray args, final CallbackContext callbackContext) {
        // Forwarded unchanged to the delegate built in initialize, which answers the callback
        // itself. A JSONException is only printed.
        if (utilsPlugin != null) {
            try {
                utilsPlugin.execute("monitorScreenshot", args, callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Action("removeMonitorScreenshot")
    public void removeMonitorScreenshot(JSONArray args, CallbackContext callbackContext) {
        // Counterpart of monitorScreenshot, forwarded the same way.
        if (utilsPlugin != null) {
            try {
                utilsPlugin.execute("removeMonitorScreenshot", args, callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Action("installApp")
    public void installApp(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The path is resolved on the calling thread, and the installer intent starts on the UI
        // thread with NEW_TASK. Success is reported as soon as the installer activity starts, not
        // when installation ends, and any exception becomes error -1.
        final String filePath = FileUtils.getAbsolutePath(args.getString(0));
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Exception e) {
                    L.e(TAG, "Exception", e);
                    error(callbackContext, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Action
     * 测试网络连通性(host,[count=4])，返回丢包率
     */
    @Action("startPing")
    public void startPing(final JSONArray args, final CallbackContext callbackContext) {
        // Runs on the thread pool because ping blocks for roughly one second per packet. Argument
        // 0 is a bare host name, with a default used when it is absent; values starting with http
        // or containing / or : are rejected before any command runs. Argument 1 is the packet
        // count, default 4.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String host = args.optString(0, "www.baidu.com");
                    if (TextUtils.isEmpty(host) || host.startsWith("http") || host.contains("/") || host.contains(":")) {
                        error(callbackContext, "ping失败,请检查主机地址");
                        return;
                    }
                    int num = args.optInt(1, 4);
                    // The output is read line by line, and each line is logged, until the summary
                    // line that contains "packet loss" appears.
                    Process p = Runtime.getRuntime().exec("ping -c " + num + " " + host);
                    BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String str = null;
                    while ((str = buf.readLine()) != null) {
                        L.d(TAG, str);
                        if (str.contains("packet loss")) {
                            // 从统计行中截取丢包率
                            int i = str.indexOf("received");
                            int j = str.indexOf("%");
                            // For the line "4 packets transmitted, 4 received, 0% packet loss", i
                            // points at "received". Adding 10 skips "received, ", and j + 1 keeps
                            // the percent sign, so the result is "0%".
                            success(callbackContext, str.substring(i + 10, j + 1));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error(callbackContext, -1, "ping 失败:" + e.getMessage());
                }
                // Reached when the output ends without a summary line, for example for an unknown
                // host.
                error(callbackContext, -1, "ping失败,请检查主机地址");
            }
        });
    }


    /**
     * Action
     * 清除webview缓存
     */
    @Action("clearWebViewCache")
    public void clearWebViewCache(JSONArray args, CallbackContext callbackContext) {
        // Clears both the web view's resource cache and its back history.
        try {
            webView.clearCache();
            webView.clearHistory();
        } catch (Exception e) {
            error(callbackContext, -1, "清除缓存失败:" + e.getMessage());
        }
        success(callbackContext);
    }


    /**
     * Action
     * 图片旋转(path,toPath,[angle=90])
     */
    @Action("roateImg")
    public void roateImg(JSONArray args, CallbackContext callbackContext) {
        // Argument 0 is the source, argument 1 the target and argument 2 the angle in degrees,
        // default 90. Both paths are resolved through FileUtils.getAbsolutePath.
        try {
            String sourcePath = FileUtils.getAbsolutePath(args.getString(0));
            if (FileUtils.isExistFile(sourcePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(args.optInt(2, 90));
                    // createBitmap applies the matrix with filtering, so a 90 or 270 degree turn
                    // swaps width and height. For example, 800×600 becomes 600×800.
                    Bitmap roateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The target goes through FileUtils.mkdirFiles, and the File it returns gives
                    // the save path; 85 is passed to bitmapSaveToFile. Both bitmaps are recycled
                    // only after the write.
                    MBitmapUtils.bitmapSaveToFile(roateBitmap, FileUtils.mkdirFiles(FileUtils.getAbsolutePath(args.getString(1))).getAbsolutePath(), 85);
                    MBitmapUtils.recycle(bitmap);
                    MBitmapUtils.recycle(roateBitmap);
                    success(callbackContext);
                }
            } else {
                error(callbackContext, getErrJson("旋转图片文件不存在"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("旋转操作失败:" + e.getMessage()));
        }
    }


    /**
     * Action
     * 去应用市场评分
     */
    @Action("appScore")
    public void appScore(JSONArray args, CallbackContext callbackContext) {
        try {
            // The market: scheme asks any installed app store to show the listing for this
            // package.
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            error(callbackContext, -1, "您的手机没有安装相关的应用市场");
        }
        success(callbackContext);
    }

    /**
     * Action
     * 检查权限
     *
     * @param args [1-摄像头 2-拨打电话 3-存储 4-定位 5-读取电话状态(imei) 6-读取用户联系人 8-GPS是否开启]
     */
    @Action("checkPermission")
    public void checkPermission(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the mapped codes set a permission. Code 7, any unlisted code, and code 8 when no
        // LocationManager exists all leave the permission empty and fall through to the error.
        // This action only checks and never requests.
        String permission = "";
        switch (args.getInt(0)) {
            case 1:
                permission = Manifest.permission.CAMERA;
                break;
            case 2:
                permission = Manifest.permission.CALL_PHONE;
                break;
            case 3:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 4:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 5:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case 6:
                permission = Manifest.permission.READ_CONTACTS;

                break;
            case 8:
                // Code 8 answers whether the GPS provider is enabled and returns at once, skipping
                // the permission check.
                LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    success(callbackContext, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    return;
                }
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(permission)) {
            error(callbackContext, getErrJson("请传入正确的检查权限项"));
        } else {
            success(callbackContext, cordova.hasPermission(permission));
        }
    }


    /**
     * 打开与此应用相关的系统设置界面
     */
    @Action("openPrefsSettings")
    public void openPrefsSettings(JSONArray args, CallbackContext callbackContext) {
        // API 9 and later open the app details page for this package. Older releases use the
        // explicit settings activity, with the package name as an extra. The two conditions
        // together cover every SDK level, and success follows the start.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        cordova.getActivity().startActivity(localIntent);
        success(callbackContext);
    }


    /**
     * 监听电池电量变化,每次变化都回调当前电量
     */
    @Action("getBatteryLevel")
    public void getBatteryLevel(JSONArray args, final CallbackContext callbackContext) {
        // Only one receiver is kept. An earlier one is unregistered first, so a new call moves the
        // updates to the new callback.
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if (batteryLevelRcvr != null) {
            cordova.getActivity().unregisterReceiver(batteryLevelRcvr);
        }
        batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int rawlevel = intent.getIntExtra("level", -1);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, rawlevel);
                // keepCallback lets the same JavaScript callback receive every later update
                // instead of only the first. ACTION_BATTERY_CHANGED is sticky, so registration
                // delivers the current value at once. level is the raw extra, -1 when absent, and
                // is not divided by the scale extra.
                pluginResult.setKeepCallback(true);
                callbackResult(callbackContext, pluginResult);
            }
        };
        cordova.getActivity().registerReceiver(batteryLevelRcvr, batteryLevelFilter);
    }

    /**
     * Unregisters the battery receiver before the base teardown so the activity does not keep a
     * registered receiver after destruction.
     */
    @Override
    public void onDestroy() {
        if (batteryLevelRcvr != null) {
            cordova.getActivity().unregisterReceiver(batteryLevelRcvr);
        }
        super.onDestroy();
    }

    /**
     * 发送本地通知
     */
    @Action("sendLocalNotification")
    public void sendLocalNotification(JSONArray args, CallbackContext callbackContext) {
        // Argument 0 must be an object with an int id, a title and a body. A missing key or a
        // failure while building becomes an error, and reusing an id replaces the notification
        // already shown under it.
        try {
            JSONObject jsonObject = args.getJSONObject(0);
            this.buildNotify(jsonObject.getInt("id"), jsonObject.getString("title"), jsonObject.getString("body"));
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, getErrJson(e.getMessage()));
        }
    }

    @Action("removeLocalNotification")
    public void removeLocalNotification(JSONArray args, CallbackContext callbackContext) {
        try {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // -1 cancels every notification of this app; any other number cancels only the
            // notification with that id.
            if (args.getInt(0) == -1) {
                nm.cancelAll();
            } else {
                nm.cancel(args.getInt(0));
            }
            success(callbackContext);
        } catch (JSONException e) {
            error(callbackContext, getErrJson(e.getMessage()));
        }
    }


    @Action("toast")
    public void toast(final JSONArray args, final CallbackContext callbackContext) {
        // Posted to the UI handler because a Toast must be created on a thread with a Looper, and
        // the callback is answered after show.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getContext(), args.getString(0), Toast.LENGTH_LONG).show();
                    success(callbackContext);
                } catch (JSONException e) {
                    error(callbackContext, getErrJson(e.getMessage()));
                }
            }
        });
    }

    /**
     * 跳转到对应的设置界面
     */
    @Action("openSinglePrefsSetting")
    public void openSinglePrefsSetting(JSONArray args, CallbackContext callbackContext) {
        // Argument 0 is used as the intent action string. For example,
        // "android.settings.WIFI_SETTINGS" opens the Wi-Fi page, and an action with no handler
        // ends in the error path.
        try {
            Intent intent = new Intent();
            intent.setAction(args.getString(0));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            error(callbackContext, getErrJson("跳转设置失败:" + e.getMessage()));
        }
        success(callbackContext);
    }


    @Action("isBluetoothEnable")
    public void isBluetoothEnable(JSONArray args, CallbackContext callbackContext) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 设备不支持蓝牙时没有默认适配器
        success(callbackContext, bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    private void buildNotify(int notifyId, String title, String content) throws PackageManager.NameNotFoundException {
        Context context = getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel. The channel id is TAG, and creating it
        // again with the same id updates it instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(TAG, "本地通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, TAG);
        // Looks up a drawable named icon first and falls back to a mipmap of the same name. The
        // same id serves as the small icon and is decoded for the large one.
        int icon = ResourceUtils.drawable("icon");
        if (icon == 0) {
            icon = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
        }
        mBuilder.setSmallIcon(icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        // Each id gets its own group, named after the id's decimal text.
        mBuilder.setGroup(notifyId + "");
        mBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE | Notification.DEFAULT_ALL);
        Intent clickIntent = new Intent("click.notify.action." + context.getPackageName());
        // The request code is the notification id, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one. A tap sends a broadcast whose action ends
        // with the package name, not an activity start. FLAG_IMMUTABLE is required for apps
        // targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        nm.notify(notifyId, mBuilder.build());
    }


    /**
     * 设置是否支持Cookie,key为true或false
     */
    @Action("setCookiesEnabled")
    public void setCookiesEnabled(JSONArray args, CallbackContext callbackContext) {
        if (webView != null) {
            // optBoolean yields false when argument 0 is missing. flush writes the cookie store to
            // persistent storage so the change survives a restart.
            webView.getCookieManager().setCookiesEnabled(args.optBoolean(0));
            webView.getCookieManager().flush();
            success(callbackContext);
        } else {
            error(callbackContext, "not initial");
        }
    }

    /**
     * 设置cookie
     */
    @Action("setCookie")
    public void setCookie(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (webView != null) {
            // Argument 0 is the URL and argument 1 the cookie string in Set-Cookie form, for
            // example "a=1; path=/". flush persists the change at once.
            webView.getCookieManager().setCookie(args.getString(0), args.getString(1));
            webView.getCookieManager().flush();
            success(callbackContext);
        } else {
            error(callbackContext, "not initial");
        }
    }

    /**
     * 获取cookie
     */
    @Action("getCookie")
    public void getCookie(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (webView != null) {
            // Returns all cookies for argument 0 as one "name=value; name2=value2" string, and an
            // empty result is reported as an error.
            String cookie = webView.getCookieManager().getCookie(args.getString(0));
            if (TextUtils.isEmpty(cookie)) {
                error(callbackContext, "cookie is null");
            } else {
                success(callbackContext, cookie);
            }
        } else {
            error(callbackContext, "not initial");
        }
    }

    /**
     * 清除所有cookie
     */
    @Action("clearCookies")
    public void clearCookies(JSONArray args, CallbackContext callbackContext) {
        if (webView != null) {
            // Removes every cookie of the web view's cookie store, then flushes so the removal is
            // persisted.
            webView.getCookieManager().clearCookies();
            webView.getCookieManager().flush();
            success(callbackContext);
        } else {
            error(callbackContext, "not initial");
        }
    }


    /**
     * 获取当前位置
     * 通过IP查询接口获取，返回对象
     */
    @Action("getLocation")
    public void getLocation(JSONArray args, final CallbackContext callbackContext) {
        // An IP-based lookup made as an asynchronous OkHttp request. Both callbacks run on an
        // OkHttp thread, and a successful body is parsed and returned as a JSON object.
        OkHttpUtil.getAsync("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(callbackContext, getErrJson(-1, "获取位置失败:" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String resutl = response.body().string();
                        JSONObject jsonObject = new JSONObject(resutl);
                        success(callbackContext, jsonObject);
                    }
                } catch (Exception e) {
                    error(callbackContext, getErrJson(-1, "获取位置失败:" + e.getMessage()));
                }
            }
        });
    }

    /**
     * 获取渠道
     */
    @Action("getChannel")
    public void getChannel(JSONArray args, CallbackContext callbackContext) {
        try {
            // PackerNg reads the channel name of this build, and an empty result is replaced by
            // fixed placeholder text instead of an error.
            String market = PackerNg.getMarket(getContext());
            if (TextUtils.isEmpty(market)) {
                market = "未配置渠道";
            }
            success(callbackContext, market);
        } catch (Exception e) {
            error(callbackContext, getErrJson("获取失败:" + e.getMessage()));
        }
    }


    /**
     * 获取设备信息
     */
    @Action("getDeviceInfo")
    public void getDeviceInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // sdcardInfo holds the total size at index 0 and the available size at index 1.
        // availableMemorySize is the availMem field of the memory info, in bytes.
        DeviceInfoUtils.DeviceInfo deviceInfo = new DeviceInfoUtils.DeviceInfo();
        long[] sdcardInfo = DeviceInfoUtils.getSDcardInfo();
        deviceInfo.memorySize = DeviceInfoUtils.getMemoryClass(getContext());
        deviceInfo.availableMemorySize = DeviceInfoUtils.getMemoryInfo(getContext()).availMem;
        deviceInfo.totalStorageSize = sdcardInfo[0];
        deviceInfo.availableStorageSize = sdcardInfo[1];
        // API 22 and later join Build.SUPPORTED_ABIS with commas. For example, arm64-v8a and
        // armeabi-v7a give "arm64-v8a,armeabi-v7a", after the trailing comma is removed. Older
        // releases join the two legacy ABI fields instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            StringBuilder builder = new StringBuilder();
            for (String abi : Build.SUPPORTED_ABIS) {
                builder.append(abi).append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            deviceInfo.cpuType = builder.toString();
        } else {
            deviceInfo.cpuType = Build.CPU_ABI + "," + Build.CPU_ABI2;
        }
        deviceInfo.isRoot = DeviceInfoUtils.isRoot();
        // The callback is answered before the log lines, which show the sizes in readable units.
        success(callbackContext, deviceInfo.toJson());
        L.i(TAG, "getDeviceInfo: deviceInfo=" + deviceInfo);
        L.i(TAG, "getDeviceInfo: deviceInfo=" + Formatter.formatFileSize(getContext(), deviceInfo.availableMemorySize));
        L.i(TAG, "getDeviceInfo: deviceInfo=" + Formatter.formatFileSize(getContext(), deviceInfo.availableStorageSize));
        L.i(TAG, "getDeviceInfo: deviceInfo=" + Formatter.formatFileSize(getContext(), deviceInfo.totalStorageSize));
    }

    /**
     * true only when every listed permission is already granted, so an empty list also gives true.
     * It never requests anything.
     */
    private boolean hasPermission(@NonNull String... permissions) {
        List<String> noPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!cordova.hasPermission(permission)) {
                noPermissions.add(permission);
            }
        }
        return noPermissions.isEmpty();
    }

    /**
     * Built in initialize. It requests permissions and dispatches their results to the four
     * listener methods below.
     */
    private AppPermission mAppPermission;

    /**
     * Results are first passed to the base class and then forwarded to AppPermission, which picks
     * granted, denied, rationale or cancel for the request code.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (mAppPermission != null) {
            mAppPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs after both call-log permissions are granted. It reads the arguments stored by
     * getCallLogInfo, copies the phone list into an array and uses a default limit of 5.
     */
    @Override
    public void granted(int requestCode) {
        switch (requestCode) {
            case READ_CALL_LOG:
                JSONArray array = args.optJSONArray(0);
                int limit = args.optInt(1, 5);
                String[] phones = new String[array.length()];
                for (int i = 0; i < phones.length; i++) {
                    phones[i] = array.optString(i);
                }
                Map<String, List<CallLogInfo>> info = CallLogReader.execute(cordova.getActivity(), phones, limit);
                // An empty map from CallLogReader is reported as error -1. Otherwise the map is
                // serialized with fastjson, parsed and printed again, so the callback receives
                // JSON text rather than an object.
                if (info.isEmpty()) {
                    error(callbackContext, -1, "无通话记录");
                } else {
                    com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(JSON.toJSONString(info));
                    success(callbackContext, json.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * rationale, denied and cancel all report -2 with the same message for the call-log code. -2
     * separates a refusal from the -1 errors, but JavaScript cannot tell the three cases apart.
     */
    @Override
    public void rationale(int requestCode, String[] permissions) {
        switch (requestCode) {
            case READ_CALL_LOG:
                error(callbackContext, -2, "用户拒绝读取通话记录或联系人");
                break;
            default:
                break;
        }
    }

    @Override
    public void denied(int requestCode, String[] permissions) {
        switch (requestCode) {
            case READ_CALL_LOG:
                error(callbackContext, -2, "用户拒绝读取通话记录或联系人");
                break;
            default:
                break;
        }
    }

    @Override
    public void cancel(int requestCode) {
        switch (requestCode) {
            case READ_CALL_LOG:
                error(callbackContext, -2, "用户拒绝读取通话记录或联系人");
                break;
            default:
                break;
        }
    }

    /**
     * Stores the arguments and the callback in fields, then requests READ_CALL_LOG and
     * READ_CONTACTS together under the call-log request code. The answer arrives later through
     * granted or one of the refusal callbacks.
     */
    @Action("getCallLogInfo")
    public void getCallLogInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.args = args;
        this.callbackContext = callbackContext;
        if (mAppPermission != null) {
            mAppPermission.requestPermission(READ_CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        }
    }
}
