/*
 * Wraps the Tencent QQ SDK for sharing to QQ friends and QQ Zone. initialize creates the Tencent
 * instance from the qq_appid string and stores this plugin in the static mqq so other code can
 * reach it. The static builders shape the Bundle that each share call expects. Every outcome
 * reported to the single listener becomes a local broadcast with a code, plus a toast when isToast
 * is set.
 */
package com.zalrevio.plugin.mqq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MWebview;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * 网页界面（WebviewActivity）的 QQ 分享：结果以广播 "webview.qq.share" 带 code（0 成功，999 取消，-1 失败）通知
 */
public class MQQ extends MCordovaPlugin {

    public static MQQ mqq;
    /**
     * Checked on each result. Because it is static, it applies to every instance.
     */
    public static boolean isToast = false;

    private Tencent tencent;

    private final IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            broadcast(0, "分享成功");
        }

        @Override
        public void onError(UiError error) {
            broadcast(-1, "分享失败," + error.errorMessage);
        }

        @Override
        public void onCancel() {
            broadcast(999, "取消分享");
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // mqq points at the most recently initialized instance.
        mqq = this;
        tencent = Tencent.createInstance(getContext().getString(ResourceUtils.string(getContext(), "qq_appid")), getContext());
    }

    /**
     * QQ 好友分享的参数：type 1 为图文
     */
    public static Bundle getQQFriendParams(int type, String url, String title, String description, String thumb) {
        Bundle params = new Bundle();
        params.putInt("req_type", type);
        params.putString("targetUrl", url);
        params.putString("title", title);
        params.putString("summary", description);
        // Friend shares take imageUrl as one string.
        params.putString("imageUrl", thumb);
        return params;
    }

    /**
     * QQ 空间分享的参数：type 0 为图文
     */
    public static Bundle getQQZoneParams(int type, String url, String title, String description, String thumb) {
        Bundle params = new Bundle();
        params.putInt("req_type", type);
        params.putString("targetUrl", url);
        params.putString("title", title);
        params.putString("summary", description);
        // Zone shares take imageUrl as a list, so the single thumbnail is wrapped in a one-element
        // list.
        ArrayList<String> images = new ArrayList<>();
        images.add(thumb);
        params.putStringArrayList("imageUrl", images);
        return params;
    }

    public void shareToQQ(Activity activity, Bundle params) {
        // tencent is only set in initialize, so the share calls need initialize to have run first.
        tencent.shareToQQ(activity, params, qqShareListener);
    }

    public void shareToZone(Activity activity, Bundle params) {
        tencent.shareToQzone(activity, params, qqShareListener);
    }

    /**
     * Exposes the listener so results passed in from outside still end up in broadcast.
     */
    public IUiListener getQqShareListener() {
        return qqShareListener;
    }

    /**
     * The toast, when enabled, shows the readable message; the broadcast carries only the code.
     */
    private void broadcast(int code, String message) {
        if (isToast) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MWebview.ACTION_QQ_SHARE_RESULT).putExtra("code", code));
    }
}
