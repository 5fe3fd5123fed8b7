/*
 * Writes one JPEG to a file as a Runnable, from either an Image taken from an ImageReader or an
 * already prepared byte array.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageSaver implements Runnable {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ImageSaver(Image image, File file) {
        mImage = image;
        mFile = file;
    }

    private byte[] mImageData;

    public ImageSaver(byte[] imgData, File file) {
        mImageData = imgData;
        mFile = file;
    }

    /**
     * The JPEG image
     */
    private Image mImage;

    /**
     * The file we save the image into.
     */
    private final File mFile;

    @Override
    public void run() {
        // When built from an Image, the bytes are copied out here, on the thread that runs the
        // saver.
        if (mImageData == null) {
            getBytesFromImage();
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(mFile);
            output.write(mImageData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the Image in finally returns it to its ImageReader even when the write
            // fails.
            closeImage();
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void closeImage() {
        if (mImage != null) {
            mImage.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getBytesFromImage() {
        // Only the first plane is read, since a JPEG Image carries all its compressed data in one
        // plane; remaining() sizes the copy from the buffer's position.
        ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
        mImageData = new byte[buffer.remaining()];
        buffer.get(mImageData);
    }
}
