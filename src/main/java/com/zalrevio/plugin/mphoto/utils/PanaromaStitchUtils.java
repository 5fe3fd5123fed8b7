/*
 * Collects rotated camera frames as numbered JPEGs in the app's external cache and stitches them
 * into one panorama through a native library loaded when the class initialises. init must run
 * first: it sets the cache folder and the temp output ss.jpg and starts one HandlerThread.
 * saveBitmap, stitchingInBackground, saveFinalPicture and delCache all post to that thread, so
 * they run one at a time in call order, and the frame list and counter are touched only there.
 * Results reach the registered callback on that worker thread: 100 on success, -1 on failure, or
 * the native stitcher's own non-zero code.
 */
package com.zalrevio.plugin.mphoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 全景拼接工具类
 */
public class PanaromaStitchUtils {
    static {
        System.loadLibrary("mysoft-opencv-stitch");
    }

    private static final String TAG = "PanaromaStitchUtils";
    private HandlerThread mThread;

    private File externalCacheDir;
    private Handler mHandler;
    /**
     * Absolute paths of saved frames in save order; this is the native stitch input, and only
     * delCache empties it.
     */
    private ArrayList<String> bitmaps = new ArrayList<>();
    /**
     * Incremented before use, so the first frame is s1.jpg; delCache resets it to 0, so names are
     * reused in the next session.
     */
    private int count = 0;
    /**
     * volatile so a callback set from another thread is seen by the worker thread that notifies
     * it.
     */
    private volatile OnPanaromaCallback mCallback;
    private File mFinalTempFile;

    public void init(Context context) {
        externalCacheDir = context.getExternalCacheDir();
        if (!externalCacheDir.exists()) externalCacheDir.mkdirs();
        mFinalTempFile = new File(externalCacheDir, "ss.jpg");

        mThread = new HandlerThread("PanoromaStitchThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    private void reset() {
        count = 0;
        bitmaps.clear();
    }

    /**
     * On API 18 and later quitSafely still runs messages already due, so a delCache posted just
     * before this completes. Afterwards mHandler is null, and the posting methods must not be
     * called until init runs again.
     */
    public void destroy() {
        if (mThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mThread.quitSafely();
            } else {
                mThread.quit();
            }
            mThread = null;
            mHandler = null;
        }
    }

    private String generateFileName() {
        count++;
        return "s" + count + ".jpg";
    }

    /**
     * The number and path are taken on the worker thread. A failed write has already used its
     * number, so numbering can skip, and its path is never added to the list.
     */
    public void saveBitmap(final YuvImage yuvImage, final int width, final int height) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                File file = new File(externalCacheDir, generateFileName());
                String path = file.getAbsolutePath();
                try {
                    Bitmap bitmap = MPhotoUtils.getBitmapFromPreview(0, 0, width, height, yuvImage);
                    Matrix m = new Matrix();
                    m.postRotate(90);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            m, true);

                    MPhotoUtils.bitmapSaveToFile(rotated, path, 100);

                    bitmaps.add(path);
                    MBitmapUtils.recycle(bitmap);
                    MBitmapUtils.recycle(rotated);
                    L.i(TAG, "saveBitmap: called cost time=" + (System.currentTimeMillis() - start) + "ms");
                } catch (IOException e) {
                    L.e(TAG, "IOException", e);
                }
            }
        });

    }

    /**
     * Copies the stitch output ss.jpg to finalPath, so it needs a successful stitch queued before
     * it on the same thread.
     */
    public void saveFinalPicture(final String finalPath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    FileUtils.copyFile(mFinalTempFile.getAbsolutePath(), finalPath);
                    notifyPanaromaResult(100);
                    L.i(TAG, "saveFinalPicture: complete=" + (System.currentTimeMillis() - start) + "ms");
                } catch (IOException e) {
                    L.e(TAG, "saveFinalPicture: ", e);
                    notifyPanaromaResult(-1);
                }
            }
        });

    }

    public void stitchingInBackground(final String finalPath) {
        // The timestamp is taken on the caller's thread, so the logged cost includes any queue
        // wait before the stitch starts.
        final long start = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = stitching(mFinalTempFile.getAbsolutePath());
                L.i(TAG, "stitching result: " + result + " cost time=" + (System.currentTimeMillis() - start) + "ms");
                // Non-zero results skip cropping and go straight to the callback, for example -1
                // when no frames were saved.
                if (result == 0) {
                    // 裁剪相应的像素
                    Bitmap bitmap = BitmapFactory.decodeFile(mFinalTempFile.getAbsolutePath());
                    // Trims 50 px from each side and 100 px from top and bottom: a 3000x1000
                    // stitch becomes 2900x800 starting at (50, 100).
                    Bitmap cropped = Bitmap.createBitmap(bitmap, 50, 100, bitmap.getWidth() - 100, bitmap.getHeight() - 200);
                    try {
                        MPhotoUtils.bitmapSaveToFile(cropped, finalPath, 100);
                    } catch (IOException e) {
                        L.e(TAG, "", e);
                        notifyPanaromaResult(-1);
                        return;
                    }
                    notifyPanaromaResult(100);
                } else {
                    notifyPanaromaResult(result);
                }
            }
        });
    }

    /**
     * @param dst 拼接结果的文件绝对路径
     * @return 0为正常，-1为没有可拼接的图像
     */
    private int stitching(String dst) {
        // An empty list returns -1 without calling native code; otherwise the destination folder
        // is created and the paths are passed in save order.
        if (bitmaps.isEmpty()) {
            return -1;
        }
        File file = new File(dst);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        String[] paths = bitmaps.toArray(new String[bitmaps.size()]);
        int result = panaromaStitch(paths, dst);

        return result;
    }

    /**
     * Deletes every saved frame and the stitch output, then clears the list and the counter; it
     * runs after any save or stitch queued before it.
     */
    public void delCache() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deleteTempFile();
                reset();
            }
        });
    }

    private void deleteTempFile() {
        for (String path : bitmaps) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        if (mFinalTempFile != null && mFinalTempFile.exists()) {
            mFinalTempFile.delete();
        }
    }

    private int stitchTwo(String dst0, String dst1, String stitched) {
        String[] paths = new String[]{dst0, dst1};
        return panaromaStitch(paths, stitched);
    }

    /**
     * 拼接全景
     *
     * @param src     拼接的全部图像的路径
     * @param dstFile 拼接好的图像的路径
     * @return 0为正常
     */
    private native int panaromaStitch(String[] src, String dstFile);

    public interface OnPanaromaCallback {
        void onResult(int code);
    }

    public void registerPanaromaCallback(OnPanaromaCallback callback) {
        this.mCallback = callback;
    }

    // 有风险，此处传进来的对象和注册的对象不一定是同一个
    public void unregisterPanaromaCallback(OnPanaromaCallback callback) {
        this.mCallback = null;
    }

    private void notifyPanaromaResult(int code) {
        if (mCallback != null) {
            mCallback.onResult(code);
        }
    }
}
