package com.zalrevio.core.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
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
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot write " + path);
            }
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
