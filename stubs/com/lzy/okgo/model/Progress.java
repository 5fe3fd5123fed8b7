/*
 * Stand-in for OkGo's Progress (com.lzy.okgo), which is not served: bytes done and in all (-1 when unknown).
 */
package com.lzy.okgo.model;

public class Progress {

    public long currentSize;
    public long totalSize;

    public Progress copy() {
        Progress progress = new Progress();
        progress.currentSize = currentSize;
        progress.totalSize = totalSize;
        return progress;
    }
}
