/*
 * Exposes web-page actions to the JavaScript side: opening a configured web page, reporting a
 * not-supported error for the animated variant, and opening a payment page from a URL. Each
 * request is checked and launched in onExecute, and the outcomes come back later as WebEvent
 * messages on EventBus. onWebEvent turns those messages into callback results or runs a JavaScript
 * function in the Cordova web view. Share results reach onReceive through a
 * ShareBroadcastReceiver. That receiver is created on the first share event, reused after that,
 * and unregistered in onDestroy.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.library_webview.bean.ShareResult;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.receiver.ShareBroadcastReceiver;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class WebViewPlugin extends BaseCordovaPlugin implements ShareBroadcastReceiver.OnReceiveCallback {
    /**
     * Stays null until the first SHARE event that carries a share type; onDestroy unregisters it
     * only if it was created.
     */
    private ShareBroadcastReceiver shareReceiver;
    private enum Action {
        open,
        openWithAnimation,
        getAliPayOrderString
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration is needed for onWebEvent to receive anything; onDestroy unregisters before
        // super.onDestroy so no event reaches a destroyed plugin.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (null != shareReceiver) {
            // Without this, the lazily created receiver would stay registered after the plugin is
            // gone.
            shareReceiver.unregisterReceiver();
        }
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContextWrapper contextCallback) throws JSONException {
        Action valueAction;
        try {
            // Matching is exact and case-sensitive, so "Open" or an unknown name returns false
            // here instead of throwing.
            valueAction = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (valueAction) {
            case open: {
                // args[0] must be a JSON object; if it is missing or not an object, getJSONObject
                // throws a JSONException out of onExecute.
                WebConfig config = GsonInit.fromJson(args.getJSONObject(0).toString(), WebConfig.class);
                String vaild = config.vaild();
                // vaild() returns an error message, and an empty or null result means the config
                // passed; nothing is reported here on success, because OPEN and CLOSE arrive later
                // through onWebEvent.
                if (TextUtils.isEmpty(vaild)) {
                    WebActivity.start(activity, config);
                } else {
                    contextCallback.error(vaild);
                }
            }break;
            case openWithAnimation: {
                // Always fails on this platform, whatever arguments are given.
                contextCallback.error("Android端暂不支持");
            }break;
            case getAliPayOrderString: {
                String url = args.getJSONObject(0).getString("url");
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    contextCallback.error("url地址不合法");
                } else {
                    ALiPayActivity.start(activity, url);
                }
            }break;
            default:
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent event) {
        // Runs on the main thread and reports through the plugin's contextCallback field, not the
        // parameter passed to onExecute, so results go to whatever callback that field holds when
        // the event arrives.
        switch (event.code) {
            case WebEvent.OPEN:
                contextCallback.success(true, WebEvent.OPEN);
                break;
            case WebEvent.CLOSE:
                contextCallback.success(true, WebEvent.CLOSE);
                break;
            case WebEvent.REFRESH:
                contextCallback.success(true, WebEvent.REFRESH);
                break;
            case WebEvent.SHARE:
                if (event.args != null
                        && event.args.length > 0
                        && event.args[0] != null) {
                    // A SHARE event with no arguments or a null first argument does nothing.
                    if (shareReceiver == null) {
                        shareReceiver = new ShareBroadcastReceiver(activity, this);
                    }
                    // args[0] must be an Integer; any other type throws ClassCastException.
                    shareReceiver.setShareType((Integer) event.args[0]);
                }
                break;
            case WebEvent.ALIPAY:
                if (event.args == null
                        || event.args.length == 0
                        || event.args[0] == null) {
                    contextCallback.error(-1,"获取失败,请检查网络或是否是有效的url支付");
                } else {
                    contextCallback.success(event.args[0].toString());
                }
                break;
                // 调用页面中的JS方法，可带一个字符串参数
            case WebEvent.CALL: {
                if (event.args == null
                        || event.args.length != 2
                        || event.args[0] == null) {
                    return;
                }
                Object method = event.args[0];
                Object argument = event.args[1];
                if (argument == null) {
                    // With no argument, method "reload" becomes "javascript:reload()".
                    webView.loadUrlIntoView(
                            String.format(Locale.getDefault(),
                                    "javascript:%s()",
                                    method.toString()), false);
                } else {
                    // The backslash replace has to run before the quote replace, or the backslash
                    // added in front of each quote would be doubled again; "it's" becomes "it\'s",
                    // so the value stays inside the single-quoted string literal.
                    webView.loadUrlIntoView(
                            String.format(Locale.getDefault(),
                                    "javascript:%s('%s')",
                                    method.toString(),
                                    argument.toString().replace("\\", "\\\\").replace("'", "\\'")), false);
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(ShareResult shareResult) {
        // Share results use code 4 and carry the ShareResult serialized to JSON.
        contextCallback.success(true, 4, GsonInit.toJson(shareResult));
    }
}
