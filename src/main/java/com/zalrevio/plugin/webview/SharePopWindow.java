/*
 * Popup that wraps a given view at full width and content height, is focusable, and uses an
 * animation style and a transparent background.
 */
package com.zalrevio.plugin.webview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zalrevio.core.util.ResourceUtils;

public class SharePopWindow extends PopupWindow {


    public SharePopWindow(Activity context,  View contentView ) {
        super(context);

        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(ResourceUtils.style("wb_share_animation"));

        setOutsideTouchable(false);

        // Zero alpha, so only the content view's own drawing is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);

        setBackgroundDrawable(dw);

    }

}
