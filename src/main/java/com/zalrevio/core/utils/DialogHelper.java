/*
 * Builds a dialog that cannot be cancelled, whose only content is a ProgressBar on a transparent
 * window background, so just the spinner shows over the activity. The dialog is returned unshown.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * 加载中对话框
     */
    public static Dialog generateLoadDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        // getWindow can be null, so the background is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
