/*
 * Shares web pages to WeChat for the web page screen and reports each outcome as a local broadcast
 * with a code. initialize creates the WeChat API, stores this instance in the static mWeixin and
 * registers for EventBus events; onDestroy unregisters. Share results arrive later as WeixinEvent
 * posts, and only the SHARE type is forwarded.
 */
package com.zalrevio.plugin.mweixin;

import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.plugin.MWebview;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页界面（WebviewActivity）的微信分享：结果以广播 "webview.weixin.share" 带 code 通知
 */
public class MWeixin extends MCordovaPlugin {

    public static MWeixin mWeixin;
    public static boolean isToast = false;

    private IWXAPI wxapi;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mWeixin = this;
        wxapi = WXAPIFactory.createWXAPI(getContext(), WeixinPlugin.appId());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public boolean isInstalled() {
        return wxapi.isWXAppInstalled();
    }

    /**
     * 分享网页：[{title, description, webpageUrl, thumbData}, 0 好友 | 1 朋友圈]
     */
    public void shareWeb(JSONArray args) throws JSONException {
        JSONObject param = args.getJSONObject(0);
        // An index 1 value of 1 selects the timeline. Missing fields become empty strings through
        // optString.
        boolean sent = new ShareHandler(cordova.getActivity()).shareWebPage(args.optInt(1) == 1, param.optString("title"),
                param.optString("description"), param.optString("thumbData"), param.optString("webpageUrl"));
        // A request that could not be sent is reported as a failure right away.
        if (!sent) {
            broadcast(WeixinEvent.FAIL);
        }
    }

    /**
     * Runs on the main thread. Events of any other type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent event) {
        if (event.getType() == WeixinEvent.SHARE) {
            broadcast(event.getCode());
        }
    }

    private void broadcast(final int code) {
        // The toast and broadcast are posted to the UI thread so callers on any thread can report.
        // The toast shows success only for WeixinEvent.OK.
        cordova.getActivity().runOnUiThread(() -> {
            if (isToast) {
                Toast.makeText(getContext(), code == WeixinEvent.OK ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MWebview.ACTION_WEIXIN_SHARE_RESULT).putExtra("code", code));
        });
    }
}
