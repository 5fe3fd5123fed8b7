/*
 * Cordova plugin that opens URLs in a separate web-view activity and reports that activity's later
 * events back to the JavaScript caller. onExecute validates the JSON argument, then starts
 * WebviewActivity or WebviewAnimActivity with the whole object serialized under the "param" extra.
 * Results that arrive later, such as close, refresh, share outcomes and payment links, come in as
 * local broadcasts. The inner receiver catches them; initialize registers it and onDestroy
 * unregisters it. The receiver maps each broadcast action to one of the numeric result codes
 * defined here.
 */
package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.plugin.webview.WebviewActivity;
import com.zalrevio.plugin.webview.WebviewAnimActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWebview extends MResultCordovaPlugin {
    private static final String TAG = "MWebView";
    private MyReceiver mMyReceiver;

    private static final String ACTION_OPEN = "open";
    private static final String ACTION_OPENANIM = "openWithAnimation";
    private static final String ACTION_GETALIPAYORDERSTRING = "getAliPayOrderString";

    public static final String ACTION_CLOSE = "webview.close";
    public static final String ACTION_REFRESH = "webview.refresh";

    public static final String ACTION_WEIXIN_SHARE_RESULT = "webview.weixin.share";   //微信分享监听
    public static final String ACTION_WEIBO_SHARE_RESULT = "webview.weibo.share";   //微博分享监听
    public static final String ACTION_QQ_SHARE_RESULT = "webview.qq.share";   //QQ分享监听

    public static final String ACTION_GET_ALIPAY_SUCCESS = "webview.get.alipay.success";    //成功获取支付链接
    public static final String ACTION_GET_ALIPAY_FAIL = "webview.get.alipay.fail";  //失败获取支付链接

    /**
     * Static handle to the most recently initialized instance, assigned in initialize.
     */
    public static MWebview mMWebview;
    private static final int OPEN_CODE = 1;
    private static final int CLOSE_CODE = 2;
    private static final int REFRESH_CODE = 3;
    private static final int SHARE_CODE = 4;   //分享

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mMWebview = this;
        mMyReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        intentFilter.addAction(ACTION_REFRESH);
        intentFilter.addAction(ACTION_WEIXIN_SHARE_RESULT);
        intentFilter.addAction(ACTION_WEIBO_SHARE_RESULT);
        intentFilter.addAction(ACTION_QQ_SHARE_RESULT);
        intentFilter.addAction(ACTION_GET_ALIPAY_SUCCESS);
        intentFilter.addAction(ACTION_GET_ALIPAY_FAIL);
        // Registration is on the app-local broadcast bus, so only broadcasts sent through
        // LocalBroadcastManager in this process reach MyReceiver. onDestroy must undo this
        // registration.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMyReceiver, intentFilter);
    }

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        if (ACTION_OPEN.equals(action)) {
            JSONObject jsonObject = args.getJSONObject(0);
            String url = jsonObject.getString("url");
            JSONObject shareJson = jsonObject.optJSONObject("share");
            //如果有分享信息，则要验证 webpageUrl是否合法
            if (shareJson != null) {
                String webpageUrl = shareJson.optString("webpageUrl");

                // && binds tighter than ||, so this fails when url does not start with "http", or
                // when webpageUrl is non-empty and does not start with "http". An empty webpageUrl
                // passes. An empty url fails, because "".startsWith("http") is false.
                if (!url.startsWith("http") || !TextUtils.isEmpty(webpageUrl) && !webpageUrl.startsWith("http")) {
                    error(getCallbackContext(), "网页或分享链接地址不合法");
                    return true;
                }

                // getString throws JSONException when the share object has no title key, while an
                // empty title is reported through error.
                if (TextUtils.isEmpty(shareJson.getString("title"))) {
                    error(getCallbackContext(), "分享标题不能为空");
                    return true;
                }

            } else {
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    error(getCallbackContext(), "打开网页地址不合法");
                    return true;
                }
            }
            Intent intent = new Intent(cordova.getActivity(), WebviewActivity.class);
            // The activity receives the whole argument object as a JSON string, including any
            // share block.
            intent.putExtra("param", jsonObject.toString());
            cordova.getActivity().startActivity(intent);
            callback(OPEN_CODE, getCallbackContext(), true);
            return true;
        } else if (ACTION_OPENANIM.equals(action)) {
            JSONObject jsonObject = args.getJSONObject(0);
            String url = jsonObject.getString("url");
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                error(getCallbackContext(), "打开网页地址不合法");
                return true;
            }
            Intent intent = new Intent(cordova.getActivity(), WebviewAnimActivity.class);
            intent.putExtra("param", jsonObject.toString());
            cordova.getActivity().startActivity(intent);
            callback(OPEN_CODE, getCallbackContext(), true);
            return true;
        } else if (ACTION_GETALIPAYORDERSTRING.equals(action)) {
            //判断url地址是否合法
            JSONObject jsonObject = args.getJSONObject(0);
            // The flag is added before the object is serialized, so WebviewActivity can tell this
            // payment request apart from a plain open.
            jsonObject.put("isPayZhifubao", true);  //自己加个参数用于区别是否支付宝
            String url = jsonObject.getString("url");
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                error(getCallbackContext(), "url地址不合法");
                return true;
            }

            //将url、封装到新的intent中
            Intent intent = new Intent(this.cordova.getActivity(), WebviewActivity.class);
            intent.putExtra("param", jsonObject.toString());
            this.cordova.getActivity().startActivity(intent);
            // No callback is sent here. The outcome arrives later as ACTION_GET_ALIPAY_SUCCESS or
            // ACTION_GET_ALIPAY_FAIL and is answered in MyReceiver.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in initialize so it no longer fires once the plugin is
        // destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMyReceiver);
        super.onDestroy();
    }

    /**
     * Turns the broadcasts registered in initialize into callback results. Actions outside that
     * filter are never delivered to it.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MWebview.ACTION_CLOSE)) {
                callback(CLOSE_CODE, getCallbackContext(), false);
            } else if (intent.getAction().equals(MWebview.ACTION_REFRESH)) {
                callback(REFRESH_CODE, getCallbackContext(), true);
            } else if (intent.getAction().equals(MWebview.ACTION_WEIXIN_SHARE_RESULT) || intent.getAction().equals(MWebview.ACTION_WEIBO_SHARE_RESULT) || intent.getAction().equals(MWebview.ACTION_QQ_SHARE_RESULT)) {
                // A share broadcast without a code extra yields -1.
                int code = intent.getIntExtra("code", -1);
                callback(SHARE_CODE, getCallbackContext(), true, buildShareResult(code));
            } else if (intent.getAction().equals(MWebview.ACTION_GET_ALIPAY_SUCCESS)) {
                //获取成功，返回支付链接
                String payUrl = intent.getStringExtra("payUrl");
                success(payUrl);
            } else if (intent.getAction().equals(MWebview.ACTION_GET_ALIPAY_FAIL)) {
                error(-1, "获取失败,请检查网络或是否是有效的url支付");
            }
        }

        /**
         * Pairs the share code with the share type read from the static
         * WebviewActivity.mShareType. On JSONException the stack trace is printed and the object
         * built so far is returned.
         */
        private JSONObject buildShareResult(int code) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("shareType", WebviewActivity.mShareType);
                jsonObject.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
