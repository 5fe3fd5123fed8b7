/*
 * Platform progress dialog preset to a horizontal bar and a processing message, and made
 * non-cancelable so the user cannot dismiss it.
 */
package com.prironor.photopicker.custom;

import android.content.Context;

/**
 * 视频处理进度对话框：横向进度条，不可取消
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMessage("处理中...");
        setCancelable(false);
    }
}
