/*
 * Exercises the MUtils plugin through AppHost under Robolectric, grouping actions by area and
 * reading results from the list the host returns for each call. The helpers require a single
 * result, pull errMsg out of error objects, and take the last Intent the host recorded as started.
 * This is how system screens are checked without opening them. Two nested query-only content
 * providers supply call log rows and media store rows, and are registered only by the tests that
 * need them. Static fields and JVM system properties touched by a test are reset or cleared so
 * they don't reach later tests.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Base64;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MUtilsTest {

    private static final String OK = "\"OK\"";

    private AppHost host;
    private DaemonActivity daemon;
    private File files;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        // the splash screen's timers do not come due: it stays under the screens under test, whatever the machine's speed
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        daemon = host.start();
        files = daemon.getFilesDir();
    }

    @After
    public void tearDown() {
        host.close();
        // The scheduler hook is reset after the host closes so the frozen computation scheduler
        // does not carry into the next test.
        RxJavaPlugins.reset();
    }

    private List<PluginResult> call(String action, Object... args) {
        return host.call("MUtils", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    /**
     * The action name is the assertion message, so a failure names the call that did not answer
     * exactly once.
     */
    private String message(String action, Object... args) {
        List<PluginResult> results = call(action, args);
        assertEquals(action, 1, results.size());
        return results.get(0).getMessage();
    }

    private static String errMsg(String message) throws Exception {
        return new JSONObject(message).getString("errMsg");
    }

    private String path(String name) {
        return new File(files, name).getPath();
    }

    private Intent lastStarted() {
        // The host's record of started activities is read from its end. If nothing was started
        // yet, get throws an index error.
        return host.started().get(host.started().size() - 1);
    }

    private void grant(String... permissions) {
        // Permissions are granted on the application's shadow. checkPermission and savePicToAlbum
        // below change their answers once a grant is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private String png(String name, int width, int height) throws Exception {
        // The bitmap is saved as PNG under the files directory, and its absolute path is returned
        // so tests can pass it and later compare decoded sizes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path(name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path(name);
    }

    @Test
    public void clipboardAndToast() {
        assertEquals(OK, message("saveTextToClipboard", "copied"));
        ClipboardManager clipboard = (ClipboardManager) daemon.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(OK, message("toast", "hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cryptoRoundTrips() throws Exception {
        Files.write(new File(files, "plain.txt").toPath(), "secret text".getBytes(StandardCharsets.UTF_8));
        assertEquals(OK, message("encryptFile", path("plain.txt"), path("enc.bin")));
        // The bytes are read as ISO-8859-1 so each byte maps to one char, and the plaintext word
        // would be found if it had been written unencrypted.
        assertFalse(new String(Files.readAllBytes(new File(files, "enc.bin").toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
        // Decryption gets relative paths while encryption got absolute ones, so both forms resolve
        // to the same files.
        assertEquals(OK, message("decryptFile", "enc.bin", "dec.txt"));
        assertEquals("secret text", new String(Files.readAllBytes(new File(files, "dec.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("文件不存在", errMsg(message("encryptFile", path("none"), path("x"))));
        assertEquals("文件解密后路径不能为空", errMsg(message("decryptFile", path("enc.bin"), "")));

        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key goes in as PEM with a header, a footer and line-wrapped Base64. The
        // private key goes in below as bare unwrapped Base64 of its PKCS#8 encoding, so the plugin
        // accepts both forms.
        String publicPem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----";
        // Wrapping the quoted message in brackets lets JSONArray unquote it, giving the raw
        // ciphertext string to pass back.
        String encrypted = new JSONArray("[" + message("encryptStringWithRSA", publicPem, "hello rsa") + "]").getString(0);
        String privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        assertEquals("\"hello rsa\"", message("decryptStringWithRSA", privateKey, encrypted));

        // HMAC-SHA256("key", "The quick brown fox jumps over the lazy dog")
        assertEquals("\"F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8\"",
                message("digestStringWithHMACSha256", "key", "The quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void filesAndImages() throws Exception {
        String image = png("img.png", 4, 2);
        // The listing of the files directory only needs to contain img.png among its names.
        JSONArray list = new JSONArray(message("getFileList", files.getPath()));
        assertTrue(list.toString().contains("\"name\":\"img.png\""));
        assertEquals("the path is not exist.", errMsg(message("getFileList", path("none"))));

        String base64 = new JSONArray("[" + message("imageToBase64String", image) + "]").getString(0);
        assertEquals(OK, message("imageWithBase64String", base64, path("copy/img.jpg")));
        assertTrue(new File(files, "copy/img.jpg").length() > 0);
        // The same image read by absolute path and by relative path gives identical Base64, so
        // relative paths resolve against the files directory.
        assertEquals(message("imageToBase64String", path("copy/img.jpg")), message("imageToBase64String", "copy/img.jpg"));
        assertEquals("保存路径不合法", errMsg(message("imageWithBase64String", base64, "")));

        // The 4 by 2 image comes back 2 wide, so roateImg turns it by a quarter turn. The
        // direction is not checked.
        assertEquals(OK, message("roateImg", image, path("rotated/img.jpg")));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path("rotated/img.jpg"), options);
        assertEquals(2, options.outWidth);
        assertEquals("旋转图片文件不存在", errMsg(message("roateImg", path("none.png"), path("x.jpg"))));

        // screenshot takes a target path and a size object and answers with a plain string, not
        // OK. It creates the directory shot for the file.
        assertEquals("\"截图成功\"", message("screenshot", path("shot/s.jpg"), new JSONObject().put("width", 10).put("height", 20)));
        assertTrue(new File(files, "shot/s.jpg").length() > 0);

        // Without the storage permission savePicToAlbum refuses. Once the permission is granted,
        // the same PNG is accepted both as a picture and by saveVideoToPhotosAlbum.
        assertEquals("无存储权限", errMsg(message("savePicToAlbum", image)));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(OK, message("savePicToAlbum", image));
        assertEquals(OK, message("saveVideoToPhotosAlbum", image));
        assertEquals("视频地址不合法", errMsg(message("saveVideoToPhotosAlbum", "")));

        JSONObject storage = new JSONObject(message("getStorageSize"));
        assertTrue(storage.getLong("totalSize") >= storage.getLong("freeSize"));
        assertEquals("文件不存在", errMsg(message("openPdf", path("none.pdf"))));
        // installApp's result is not read. Only the started Intent's MIME type is checked, and no
        // app.apk file was written.
        call("installApp", path("app.apk"));
        assertEquals("application/vnd.android.package-archive", lastStarted().getType());
    }

    @Test
    public void localNotificationsAndTheirTap() throws Exception {
        NotificationManager manager = (NotificationManager) daemon.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(OK, message("sendLocalNotification", new JSONObject().put("id", 7).put("title", "T").put("body", "B")));
        // The id in the options becomes the posted notification's id, and the shadow manager
        // counts the active ones.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(7, shadowOf(manager).getActiveNotifications()[0].getId());
        host.tapNotification();
        // Tapping the notification starts DaemonActivity again, and removing it by the same id
        // leaves none active.
        assertEquals(DaemonActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals(OK, message("removeLocalNotification", 7));
        assertEquals(0, shadowOf(manager).size());
        // Options without an id fail with org.json's own exception text as errMsg.
        assertEquals("No value for id", errMsg(message("sendLocalNotification", new JSONObject())));
    }

    @Test
    public void cookies() {
        assertEquals(OK, message("setCookiesEnabled", true));
        assertEquals(OK, message("setCookie", "https://example.com", "a=1"));
        assertEquals("\"a=1\"", message("getCookie", "https://example.com"));
        assertEquals(OK, message("clearCookies"));
        // Once cookies are cleared, getCookie answers with a fixed plain string rather than an
        // empty value.
        assertEquals("\"cookie is null\"", message("getCookie", "https://example.com"));
    }

    @Test
    public void stepsRunTheStepServiceFromStartToStop() {
        // Robolectric offers no step counter, yet startRealStep still succeeds. It posts one
        // notification, and the count reads 0.
        assertEquals("false", message("isSupportedRealStep"));
        assertEquals(OK, message("startRealStep", new JSONObject()));
        NotificationManager manager = (NotificationManager) daemon.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("0", message("getRealStepCount"));
        assertEquals(OK, message("stopRealStep"));
    }

    /** The system's call log, with one number's calls. */
    public static class CallLogProvider extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // selection args[0] carries the number asked for, and only 10086 gets rows. Values are
            // positional, so each row must match the projection's column count.
            if ("10086".equals(args[0])) {
                cursor.addRow(new Object[]{"10086", "Operator", 1, 2000L, 30L});
                cursor.addRow(new Object[]{"10086", "Operator", 2, 1000L, 10L});
            }
            return cursor;
        }
    }

    @Test
    public void callLogAfterThePermissions() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // The call waits on a permission prompt, so its results are read only after
        // answerPermissions. Of the two rows for 10086 only the one dated 2000 is returned, and
        // 10010, which has no rows, is left out of the object.
        List<PluginResult> results = call("getCallLogInfo", new JSONArray().put("10086").put("10010"), 1);
        host.answerPermissions(true);
        // The message is a quoted string holding JSON, so it is unquoted through a JSONArray
        // before it is parsed.
        JSONObject info = new JSONObject(new JSONArray("[" + results.get(0).getMessage() + "]").getString(0));
        JSONArray calls = info.getJSONArray("10086");
        assertEquals(1, calls.length());
        assertEquals(2000L, calls.getJSONObject(0).getLong("date"));
        assertFalse(info.has("10010"));

        // With the permission already granted, the second call answers without a prompt, and
        // finding no rows at all is an error.
        results = call("getCallLogInfo", new JSONArray().put("10010"), 1);
        assertEquals("无通话记录", errMsg(results.get(0).getMessage()));
    }

    @Test
    public void callLogRefused() throws Exception {
        List<PluginResult> results = call("getCallLogInfo", new JSONArray().put("10086"), 1);
        host.answerPermissions(false);
        assertEquals("用户拒绝读取通话记录或联系人", errMsg(results.get(0).getMessage()));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals("\"1.0.0\"", message("getAppVersion"));
        assertEquals("\"com.zalrevio.app\"", message("getAppID"));
        assertEquals("\"未配置渠道\"", message("getChannel"));
        JSONObject screen = new JSONObject(message("getDeviceScreenResolution"));
        assertTrue(screen.getInt("width") > 0 && screen.getInt("height") > 0);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        // Memory figures come from the shadowed ActivityManager, so availableMemorySize equals the
        // 1000 set here.
        shadowOf((ActivityManager) daemon.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject device = new JSONObject(message("getDeviceInfo"));
        assertEquals(1000, device.getLong("availableMemorySize"));
        assertEquals("false", message("isBluetoothEnable"));

        // getBatteryLevel keeps its callback open and answers each battery broadcast. host.step
        // lets the receiver run before the list is read.
        List<PluginResult> battery = call("getBatteryLevel");
        daemon.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        host.step();
        assertEquals("42", battery.get(battery.size() - 1).getMessage());
        assertTrue(battery.get(battery.size() - 1).getKeepCallback());

        // a second listener takes over; the page closing ends it
        int heard = battery.size();
        List<PluginResult> second = call("getBatteryLevel");
        daemon.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
        host.step();
        // After the level-50 broadcast the first list did not grow, so registering the second
        // listener stopped the first.
        assertEquals(heard, battery.size());
        assertEquals("50", second.get(second.size() - 1).getMessage());
        host.close();
        // After the host closes, a broadcast sent through the application no longer reaches the
        // listener, so the second list still ends in 50.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", second.get(second.size() - 1).getMessage());
    }

    @Test
    public void checkPermission() throws Exception {
        // Item 1 follows the camera permission, false before the grant and true after. Item 7 is
        // outside the accepted items.
        assertEquals("false", message("checkPermission", 1));
        grant(Manifest.permission.CAMERA);
        assertEquals("true", message("checkPermission", 1));
        assertEquals("请传入正确的检查权限项", errMsg(message("checkPermission", 7)));
    }

    @Test
    public void systemScreensAndTheWebView() throws Exception {
        call("openUrlInBrowser", "https://example.com/");
        assertEquals(Uri.parse("https://example.com/"), lastStarted().getData());
        call("goHome");
        assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(OK, message("appScore"));
        assertEquals("market", lastStarted().getData().getScheme());
        assertEquals(OK, message("openPrefsSettings"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastStarted().getAction());
        assertEquals(OK, message("openSinglePrefsSetting", "android.settings.WIFI_SETTINGS"));
        assertEquals("android.settings.WIFI_SETTINGS", lastStarted().getAction());

        assertEquals(OK, message("clearWebViewCache"));
        // Item 1 sets the activity window to adjust-resize, read straight from its layout
        // attributes.
        call("setKeyboardModel", 1);
        assertEquals(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                daemon.getWindow().getAttributes().softInputMode);
        assertEquals(OK, message("removeMonitorScreenshot"));
        // The ping answers later, so it is awaited. Here it is the failure string.
        assertEquals("\"ping失败,请检查主机地址\"", awaitOne(call("startPing", "http://example.com")));
    }

    /**
     * Polls up to ten seconds, 20 ms at a time through the host, then returns the first message.
     * If nothing came, get(0) throws.
     */
    private String awaitOne(List<PluginResult> results) {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        return results.get(0).getMessage();
    }

    /** The media store as Android 11 and later answer it: a LIMIT in the sort order is refused. */
    public static class ScreenshotProvider extends QueryOnlyProvider {
        /**
         * The test sets these static fields before registering the provider, and query reads them
         * to build its row.
         */
        static String shot;
        static int width;
        static int height;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any sort order containing a limit is refused, so the plugin must find the newest row
            // without one.
            if (sortOrder.toLowerCase(java.util.Locale.ROOT).contains("limit")) {
                throw new IllegalArgumentException("Invalid token limit");
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // The single row gives, positionally, the shot's path, the current time, and the width
            // and height set by the test.
            cursor.addRow(new Object[]{shot, System.currentTimeMillis(), width, height});
            return cursor;
        }
    }

    @Test
    public void monitorScreenshotAnswersEachNewScreenshot() throws Exception {
        Point screen = new Point();
        // The image is made exactly the display's real size, and the provider reports that same
        // size.
        daemon.getWindowManager().getDefaultDisplay().getRealSize(screen);
        ScreenshotProvider.width = screen.x;
        ScreenshotProvider.height = screen.y;
        ScreenshotProvider.shot = png("Screenshot_1.png", screen.x, screen.y);
        Robolectric.setupContentProvider(ScreenshotProvider.class, "media");
        List<PluginResult> shots = call("monitorScreenshot");
        // Notifying the external images URI is what makes the plugin query the provider and answer
        // with the shot's path.
        daemon.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals(JSONObject.quote(ScreenshotProvider.shot), awaitOne(shots));
        assertTrue(shots.get(0).getKeepCallback());
        assertEquals(OK, message("removeMonitorScreenshot"));
    }

    @Test
    public void getLocationAnswersTheLookupServersObjectOrItsError() throws Exception {
        // With no proxy set the lookup fails, and the error text starts with a fixed prefix.
        assertTrue(errMsg(awaitOne(call("getLocation"))).startsWith("获取位置失败:"));

        // the lookup server reached through a local proxy, as the start's JVM is pointed at the stand-in
        MockWebServer proxy = new MockWebServer();
        proxy.enqueue(new MockResponse().setBody("{\"ret\":1,\"ip\":\"127.0.0.1\"}"));
        proxy.start();
        // The JVM proxy properties route the plugin's plain-HTTP request to the local server,
        // which answers with the queued body. The recorded request line then shows the absolute
        // URL sent through the proxy.
        System.setProperty("http.proxyHost", proxy.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        try {
            assertEquals("{\"ret\":1,\"ip\":\"127.0.0.1\"}", awaitOne(call("getLocation")));
            assertEquals("GET http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json HTTP/1.1", proxy.takeRequest().getRequestLine());
        } finally {
            // The properties are cleared in finally so later requests never go to a stopped proxy,
            // even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.shutdown();
        }
    }
}
