/*
 * Detects screenshots by watching the internal and external MediaStore image tables and checking
 * the newest row on each change. start() records a start time, clears the shared list of reported
 * paths and registers one MediaObserver per table, each bound to the caller's callback. stop()
 * unregisters both observers and resets that state. A row counts as a screenshot when it has a
 * path, was taken after start and no more than 10 seconds ago, matches the real screen size in
 * either orientation, and has a keyword in its lowercased path. Each new path is then reported
 * once, after a background thread confirms that the file decodes at the row's size.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zalrevio.core.base.CallbackContextWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 监听截屏的对象
 */
public class ScreenshotMonitor {

    /**
     * 媒体库的投影行
     */
    private static final String[] MEDIA_PROJECTIONS = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
    };

    /**
     * 判定为截屏的关键字
     */
    private static final String[] KEYWORDS = new String[]{
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "截屏",
            "截图",
    };

    /**
     * 已经响应过的路径
     */
    private static final List<String> hasCallbackPaths = new ArrayList<>();

    /**
     * 获取到的真实屏幕的大小
     */
    private static final Point realScreenSize = new Point();

    /**
     * One observer per MediaStore volume; each is created on the first start and reused, rebound
     * and re-registered on later starts.
     */
    private MediaObserver internalObserver, externalObserver;
    /**
     * 限定判定为截屏的起始时间
     */
    private long startTime;

    private Context context;

    /**
     * The screen size is static, so only the first instance that gets a WindowManager measures it.
     */
    public ScreenshotMonitor(Context context) {
        this.context = context;
        initRealScreenSize();
    }

    private void initRealScreenSize() {
        // Already measured by an earlier instance; the shared Point is reused as is.
        if (realScreenSize.x > 0 && realScreenSize.y > 0) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        // getRealSize reports the full display, including system bars. Older releases try the
        // hidden getRawWidth/getRawHeight by reflection and fall back to getSize if that fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realScreenSize);
        } else {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realScreenSize.x = (Integer) mGetRawW.invoke(display);
                realScreenSize.y = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                display.getSize(realScreenSize);
            }
        }
        Timber.d("realScreenSize: %s", realScreenSize.toString());
    }

    public void start(CallbackContextWrapper cbc) {
        // The list is static, so this also clears paths reported by any other monitor instance,
        // and a path seen in an earlier session can be reported again.
        hasCallbackPaths.clear();
        startTime = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        if (internalObserver == null) {
            internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        } else {
            // Unregistering first keeps a restarted observer from being registered twice on the
            // same resolver.
            contentResolver.unregisterContentObserver(internalObserver);
        }
        internalObserver.bind(cbc);
        // With notifyForDescendants false, only notifications for this exact table URI reach the
        // observer.
        contentResolver.registerContentObserver(internalObserver.uri, false, internalObserver);
        if (externalObserver == null) {
            externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            contentResolver.unregisterContentObserver(externalObserver);
        }
        externalObserver.bind(cbc);
        contentResolver.registerContentObserver(externalObserver.uri, false, externalObserver);
    }

    public void stop() {
        if (internalObserver != null) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
        }
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
        }
        startTime = 0;
        hasCallbackPaths.clear();
    }

    /**
     * Queries its own table on every change and feeds the newest row through the screenshot
     * filter.
     */
    private class MediaObserver extends ContentObserver {
        private Uri uri;
        private CallbackContextWrapper cbc;

        MediaObserver(Uri uri) {
            // A main-looper Handler delivers onChange on the main thread. Both observers therefore
            // touch the shared path list from one thread, and the query also runs there.
            super(new Handler(Looper.getMainLooper()));
            this.uri = uri;
        }

        private void bind(CallbackContextWrapper cbc) {
            this.cbc = cbc;
        }

        @Override
        public void onChange(boolean selfChange) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                // Sorting by DATE_ADDED descending and reading only the first row means just the
                // newest image is judged per notification.
                cursor = contentResolver.query(
                        uri,
                        MEDIA_PROJECTIONS,
                        null,
                        null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc"
                );
                // A null or empty cursor ends the callback early; the finally block still closes
                // the cursor if there is one.
                if (cursor == null || !cursor.moveToFirst()) {
                    Timber.w("cursor is empty");
                    return;
                }
                int columnIndexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int columnIndexDateTaken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int columnIndexWidth = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                int columnIndexHeight = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
                String data = cursor.getString(columnIndexData);
                long dateTaken = cursor.getLong(columnIndexDateTaken);
                int width = cursor.getInt(columnIndexWidth);
                int height = cursor.getInt(columnIndexHeight);
                handleMediaRowData(data, dateTaken, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        private void handleMediaRowData(String data, long dateTaken, int width, int height) {
            if (checkScreenShot(data, dateTaken, width, height)) {
                Timber.d("ScreenShot: path = %s; size = %s * %s; date = %s", data, width, height, dateTaken);
                // checkCallback records the path before validation starts, so repeated
                // notifications for one file start only one check, and a file that fails
                // validation is not checked again.
                if (cbc != null && !checkCallback(data)) {
                    checkImageValid(data, width, height);
                }
            } else {
                //过滤掉
                Timber.w("Media content changed, but not screenshot: path = %s; size = %s * %s; date = %s", data, width, height, dateTaken);
            }
        }

        private void checkImageValid(String data, int width, int height) {
            CheckImageValid checkImageValid = new CheckImageValid(data, width, height);
            checkImageValid.start();
        }

        /**
         * Decodes the file off the main thread and retries until its decoded size equals the row's
         * width and height.
         */
        private class CheckImageValid extends Thread {

            private String data;
            private int width;
            private int height;

            /**
             * Number of retries already done; it is shared across the recursive run() calls of one
             * thread.
             */
            private int count = 0;

            CheckImageValid(String data, int width, int height) {
                this.data = data;
                this.width = width;
                this.height = height;
            }

            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(data);
                if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
                    cbc.success(data, true);
                } else {
                    // Trace: decodes happen at count 0 through 10, which makes 11 attempts with
                    // ten 500 ms sleeps, about 5 seconds, before the error callback fires.
                    if (count == 10) {
                        cbc.error("获取截图失败");
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        count++;
                        // Retries by recursion instead of a loop; the depth is bounded by the
                        // 10-retry limit.
                        run();
                    }
                }
            }
        }

        /**
         * Checks and records in one step: it returns true for a path already reported, and
         * otherwise adds the path and returns false.
         */
        private boolean checkCallback(String imagePath) {
            if (hasCallbackPaths.contains(imagePath)) {
                return true;
            } else {
                hasCallbackPaths.add(imagePath);
                return false;
            }
        }

        /**
         * 判断媒体行的信息是否满足截屏条件
         */
        private boolean checkScreenShot(String data, long dateTaken, int width, int height) {
            //横竖屏下宽高可能互换
            if (!TextUtils.isEmpty(data)
                    && dateTaken >= startTime
                    && System.currentTimeMillis() - dateTaken <= 1000 * 10
                    && (
                    width == realScreenSize.x && height == realScreenSize.y
                            || height == realScreenSize.x && width == realScreenSize.y)
            ) {
                // Example: with a real size of 1080x2340, a row of 2340x1080 taken 3000 ms ago
                // after start passes the size and time tests. Its path
                // ".../Screenshots/Screenshot_1.png" lowercases to contain "screenshot", so this
                // returns true.
                String lowerCase = data.toLowerCase();
                for (String keyWork : KEYWORDS) {
                    if (lowerCase.contains(keyWork)) {
                        return true;
                    }
                }
            }
            // This is reached for an empty path, a row taken outside the time window, a size
            // mismatch, or a path with no keyword.
            return false;
        }
    }
}
