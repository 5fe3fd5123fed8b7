/*
 * Shows an indeterminate progress dialog that the user cannot cancel.
 */
package com.zalrevio.core.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示一个不可取消的进度对话框
 */
public final class MProgressDialog {

    private MProgressDialog() {
    }

    public static ProgressDialog show(Context context, String title, String message) {
        // Callers must dismiss the returned dialog themselves, because the final false blocks
        // cancelling.
        return ProgressDialog.show(context, title, message, true, false);
    }
}
