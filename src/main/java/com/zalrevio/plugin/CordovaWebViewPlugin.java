/*
 * Cordova plugin that opens and closes a CordovaWebActivity page and reports close events to
 * JavaScript. show parses its option object off the main thread into a WebConfig, then starts the
 * activity. hide works only inside that activity: it posts a WebCloseEvent on EventBus and
 * finishes the activity. Registration with EventBus happens in initialize and is undone in
 * onDestroy. The event's parameters go to the callback stored by the latest subscribeCallback
 * action.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.library_cordova_webview.bean.WebCloseEvent;
import com.zalrevio.library_cordova_webview.bean.WebConfig;
import com.zalrevio.plugin.cordova_webview.CordovaResParser;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CordovaWebView容器插件
 */
public class CordovaWebViewPlugin extends RxBaseCordovaPlugin {

    /**
     * Callback from the latest subscribeCallback call; a later call replaces it, and while it is
     * null close events are dropped.
     */
    private CallbackContextWrapper subscribeCallback;

    private enum Action {
        show,
        hide,
        subscribeCallback
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action action;
        try {
            // Action names must match the enum constants exactly, case included; any other name
            // prints the stack trace and returns false.
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (action) {
            case show:
                String url = params.optString(0);
                if (TextUtils.isEmpty(url)) {
                    contextCallback.error("url不能为空");
                } else {
                    // The second argument is optional; a missing or non-object value becomes an
                    // empty JSONObject, so the parser always gets an object.
                    JSONObject option = params.optJSONObject(1);
                    if (null == option) {
                        option = new JSONObject();
                    }
                    // Parsing runs on the IO scheduler and results are handled on the main thread,
                    // where the dialog and activity start take place; bindToLifecycle ties the
                    // subscription to the plugin's lifecycle.
                    CordovaResParser.executeOld(activity, option)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(this.<WebConfig>bindToLifecycle())
                            .subscribe(new Observer<WebConfig>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    // The loading dialog opened here is closed by onError or
                                    // onComplete, whichever ends the stream.
                                    showLoadDialog();
                                }

                                @Override
                                public void onNext(WebConfig webConfig) {
                                    CordovaWebActivity.start(activity, url, webConfig);
                                    contextCallback.success();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    contextCallback.error(e.getMessage());
                                    hideLoadDialog();
                                }

                                @Override
                                public void onComplete() {
                                    hideLoadDialog();
                                }
                            });
                }
                break;
            case hide:
                // The event is posted and success sent before finish() tears down the activity.
                if (activity instanceof CordovaWebActivity) {
                    WebCloseEvent.post(params);
                    contextCallback.success();
                    activity.finish();
                } else {
                    contextCallback.error("not support");
                }
                break;
            case subscribeCallback:
                // No result is sent here; the callback is kept for onWebCloseEvent to answer
                // later.
                subscribeCallback = contextCallback;
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread; a null params value is sent as an empty JSONArray.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebCloseEvent(WebCloseEvent webCloseEvent) {
        if (null != subscribeCallback) {
            subscribeCallback.success(null == webCloseEvent.getParams() ? new JSONArray() : (JSONArray) webCloseEvent.getParams());
        }
    }

}
