/*
 * Per-activity QQ sharing helper. The constructor makes a Tencent instance from the qq_appid
 * string. The bundle methods build friend or Zone parameters through MQQ, and both share calls
 * report to one listener. Results that come back through the activity's onActivityResult reach
 * that listener through onActivityResultData.
 */
package com.zalrevio.plugin.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.mqq.MQQ;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 网页界面（WebActivity）的 QQ 分享：结果以本地广播 "com.zalrevio.plugin.qq.ShareHandler" 带 code（0 成功，999 取消，-1 失败）通知
 */
@Keep
public class ShareHandler {

    private Activity activity;
    private Tencent tencent;

    private final IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            sendResult(0);
        }

        @Override
        public void onError(UiError error) {
            sendResult(-1);
        }

        @Override
        public void onCancel() {
            sendResult(999);
        }
    };

    public ShareHandler(Activity activity) {
        this.activity = activity;
        // The SDK gets the application context, while the activity itself is kept for share calls
        // and broadcasts.
        this.tencent = Tencent.createInstance(ResFinder.string(activity, "qq_appid"), activity.getApplicationContext());
    }

    private void sendResult(int code) {
        // The action is this class's full name, which is what receivers filter on.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ShareHandler.class.getName()).putExtra("code", code));
    }

    /**
     * QQ 好友图文分享的参数，缩略图为图片地址
     */
    public Bundle qqWebBundle(String title, String webpageUrl, String description, String thumbData) {
        // Uses type 1 and a single image string; the thumbnail argument is passed through as the
        // image URL.
        return MQQ.getQQFriendParams(1, webpageUrl, title, description, thumbData);
    }

    /**
     * QQ 空间图文分享的参数
     */
    public Bundle qZoneWebBundle(String title, String webpageUrl, String description, String thumbData) {
        // Uses type 0, and MQQ wraps the thumbnail in a list.
        return MQQ.getQQZoneParams(0, webpageUrl, title, description, thumbData);
    }

    public void shareToQQ(Bundle params) {
        tencent.shareToQQ(activity, params, shareListener);
    }

    public void shareToQZone(Bundle params) {
        tencent.shareToQzone(activity, params, shareListener);
    }

    /**
     * QQ 界面返回的结果交给分享的监听
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }
}
