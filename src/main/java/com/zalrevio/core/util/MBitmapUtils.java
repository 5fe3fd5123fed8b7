/*
 * Static helpers that write a bitmap as JPEG, decode an image file at a reduced power-of-two
 * sample size, rotate a bitmap with a matrix, copy a content-resolver stream to a file, and
 * recycle a bitmap. Both decodeFile overloads share one two-pass decode: the first pass reads only
 * the size, and the second decodes the pixels with the chosen sample.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具
 */
public final class MBitmapUtils {

    private MBitmapUtils() {
    }

    /**
     * 以 JPEG 保存到文件
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // compress returns false when encoding fails, and that becomes an IOException so a
            // failed write is not reported as success. For JPEG, quality is passed straight to the
            // encoder on its 0-100 scale.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot write " + path);
            }
        }
    }

    /**
     * 按目标宽高缩小采样解码图片，解码失败时返回 null
     */
    public static Bitmap decodeFile(String path, int width, int height) {
        return decodeFile(path, width, height, false);
    }

    /**
     * 按目标宽高缩小采样解码图片，mutable 为 true 时得到可修改的图片；解码失败时返回 null
     */
    public static Bitmap decodeFile(String path, int width, int height, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample doubles while halving again still keeps both sides at or above the target.
        // For example, a 4000x3000 image with a 1000x750 target gives 2, then 4 (1000x750), and
        // stops before 8. A target width or height of zero or less keeps the sample at 1.
        while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The second pass decodes with the chosen sample and returns null if decoding fails.
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 顺时针旋转图片，角度为 0 时原样返回
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Positive degrees turn the image clockwise, and the output size follows the turn: 90
        // degrees swaps width and height. Passing true filters the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 把 content:// 或 file:// 地址的内容保存到文件
     */
    public static void uriSaveToFile(Context context, Uri uri, String path) throws IOException {
        FileUtils.mkdirFiles(path);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
            // openInputStream can return null, which is reported as an IOException. By this point
            // the output file has already been opened.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice is harmless.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
