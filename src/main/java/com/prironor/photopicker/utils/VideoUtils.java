/*
 * Computes a scaled-down width, height and bitrate for a video from the metadata that
 * MediaMetadataRetriever reads.
 */
package com.prironor.photopicker.utils;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * 视频压缩参数
 */
public final class VideoUtils {

    private VideoUtils() {
    }

    /**
     * 按比例缩小视频：返回 {宽, 高, 码率}，宽高取偶数；读不到视频信息时抛出 IOException
     */
    public static int[] convertRatio(String path, float ratio) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A runtime failure from setDataSource, or a non-numeric value rejected by
        // Integer.parseInt, is rethrown as IOException; finally releases the retriever whether the
        // call returns or throws.
        try {
            retriever.setDataSource(path);
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int bitrate = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            return new int[]{even(width * ratio), even(height * ratio), (int) (bitrate * ratio)};
        } catch (RuntimeException e) {
            throw new IOException("cannot read video " + path, e);
        } finally {
            retriever.release();
        }
    }

    private static int parse(String value) throws IOException {
        if (value == null) {
            throw new IOException("no video metadata");
        }
        return Integer.parseInt(value);
    }

    /**
     * Rounds to the nearest even number, with 2 as the floor: 1920*0.5 stays 960, 721*0.5=360.5
     * gives round(180.25)*2=360, and 1*0.5 gives 0, raised to 2.
     */
    private static int even(float value) {
        return Math.max(2, Math.round(value / 2) * 2);
    }
}
