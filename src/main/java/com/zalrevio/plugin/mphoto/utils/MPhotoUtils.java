/*
 * Static, stateless image and video helpers: turning a camera YUV frame into a Bitmap, reading a
 * local video's duration and first frame, writing JPEGs with a size-based second pass, and
 * decoding an image file with a power-of-two sample size chosen from how far it exceeds 1024
 * pixels.
 */
package com.zalrevio.plugin.mphoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MPhotoUtils {
    private static final String TAG = "MPhotoUtils";

    public static Bitmap getBitmapFromPreview(int x, int y, int width, int height, YuvImage yuvImage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Rect takes left, top, right, bottom, so width and height act as the right and bottom
        // edges of the region compressed at quality 100.
        yuvImage.compressToJpeg(new Rect(x, y, width, height), 100, baos);
        Bitmap bitmap = BitmapFactory
                .decodeByteArray(baos.toByteArray(), 0, baos.size());
        return bitmap;
    }

    public static VideoSourceBean extractSourceLocal(String localPath, String previewPath) throws IOException {
        long start = System.currentTimeMillis();
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(localPath);
        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        L.i(TAG, "extractSource: duration=" + duration);

        // The time is in microseconds, so this asks for a frame at the very start; a null frame or
        // an empty previewPath leaves the bean's path null.
        Bitmap bitmap = media.getFrameAtTime(1);
        media.release();
        if (bitmap == null || TextUtils.isEmpty(previewPath)) {
            previewPath = null;
        } else {
            // Creates the parent folders and the file as needed and then overwrites it; the bean
            // still receives the caller's previewPath, not absPath.
            String absPath = FileUtils.getAbsolutePath(previewPath);
            File file = new File(absPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        }
        L.i(TAG, "extractSource, bitmap= " + (bitmap == null ? null : bitmap.getByteCount()));

        L.d(TAG, "extractSource() used time=" + (System.currentTimeMillis() - start) + "ms");
        return new VideoSourceBean(previewPath, duration);
    }

    /**
     * Always writes at quality 100 first and rewrites with quality only when that file exceeds 512
     * KiB: a 600 KiB result is re-encoded and a 300 KiB one is kept. Errors are printed and
     * rethrown.
     */
    public static void bitmapSaveToFile(Bitmap btp, String fileName, int quality) throws IOException {
        try {
            File file = new File(fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                btp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            if (file.length() > 1024f * 512) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    btp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static class VideoSourceBean {
        public final String path;
        public final String duration;

        public VideoSourceBean(String previewPath, String duration) {
            this.path = previewPath;
            this.duration = duration;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            // org.json's put removes the key for a null value, so a video without a preview yields
            // only duration.
            jsonObject.put("duration", duration);
            jsonObject.put("previewPath", path);
            return jsonObject;
        }
    }

    // 向上取整到2的幂
    public static int inSampleSize(int rawSampleSize){
        // The loop gives the highest power of two not above the input, then doubles once unless it
        // matched: 5 gives 4 then 8, 4 stays 4, 1 stays 1.
        int ans = 1;
        for(int raw=rawSampleSize;raw>1;raw=raw>>1){
            ans = ans<<1;
        }
        if(ans != rawSampleSize){
            ans = ans<<1;
        }
        return ans;
    }

    public static Bitmap decode(String path) {
        // The first pass fills outWidth and outHeight without allocating pixels. For 4000x3000 the
        // width ratio rounds to 4 and the height's 2.93 rounds to 3, which is raised to 4, so the
        // bitmap decodes at 1000x750. A 1500-pixel side rounds to 1 and stays full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.inMutable = true;
        BitmapFactory.decodeFile(path,options);
        int maxScaleSize = 1024;
        if(options.outWidth>maxScaleSize){
            options.inSampleSize = inSampleSize(Math.round(1.0F*options.outWidth/maxScaleSize));
        }
        if(options.outHeight>maxScaleSize){
            options.inSampleSize = Math.max(options.inSampleSize,inSampleSize(Math.round(1.0F*options.outHeight/maxScaleSize)));
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path,options);
        return bitmap;
    }
}
