/*
 * Returns the clockwise rotation an image needs, read from its EXIF orientation tag through
 * AndroidX ExifInterface, and treats unreadable files as needing none.
 */
package com.zalrevio.core.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * 读取照片的 EXIF 方向
 */
public final class ExifHelper {

    private ExifHelper() {
    }

    /**
     * 照片需要顺时针旋转的角度（0、90、180、270），读不到时为 0
     */
    public static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
