/*
 * Stand-in for VideoProcessor's VideoProgressListener (com.hw.videoprocessor), which is not served.
 */
package com.hw.videoprocessor.util;

public interface VideoProgressListener {

    void onProgress(float progress);
}
