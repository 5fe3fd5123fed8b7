/*
 * Bridges JavaScript calls to the WeChat open SDK for install checks, login, launching mini
 * programs, payment and sharing. initialize reads the app id, registers it with the SDK and
 * creates the share helper, so it must run before onExecute. Payment and sharing run as RxJava
 * chains on an IO thread, bound to the plugin lifecycle, and finish in PayObserver or
 * ShareObserver on the main thread; those observers show and hide a loading dialog. Login,
 * mini-program, payment and share outcomes from WeChat arrive later as WeixinEvent messages on
 * EventBus. onWeixinEvent then answers through the plugin's contextCallback field.
 */
package com.zalrevio.plugin;

import com.lzy.okgo.OkGo;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Response;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WeixinPlugin extends RxBaseCordovaPlugin {

    /**
     * Created in initialize from the resolved appId and shared by every action and by PayObserver.
     */
    private IWXAPI wxapi;
    private ShareHandler shareHandler;

    /**
     * Set once in initialize; PayObserver copies it into each payment request.
     */
    private String appId;

    /**
     * The "weixin_appid" string resource holds either a single id or four ids separated by ':';
     * for example "a:b:c:d" with BuildEnv.index() returning 2 gives "c". Any other number of parts
     * returns the whole raw string unchanged, and an index outside 0–3 in the four-part case
     * throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized String appId() {
        String rawId = ResFinder.string(MApplication.instance(), "weixin_appid");
        String[] splitId = rawId.split(":");
        if (splitId.length == 1) {
            rawId = splitId[0];
        } else if (splitId.length == 4) {
            int index = BuildEnv.index();
            rawId = splitId[index];
        }
        Timber.d("id:%s", rawId);
        return rawId;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        EventBus.getDefault().register(this);

        // Resolved before createWXAPI and registerApp, which both need it.
        appId = appId();

        wxapi = WXAPIFactory.createWXAPI(activity, appId);
        wxapi.registerApp(appId);

        shareHandler = new ShareHandler(activity);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private enum Action {
        isInstalled, login, launchMiniProgram, pay, payWithOrder,
        shareText, shareImage, shareWebPage, shareMusic, shareMiniProgram
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action valueAction;
        try {
            // An unknown or differently cased action name is logged and returns false.
            valueAction = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (valueAction) {
            case isInstalled: {
                // Reports 1 or 0, not a boolean.
                contextCallback.success(wxapi.isWXAppInstalled() ? 1 : 0);
            }
            break;
            // 微信授权登录
            case login: {
                JSONObject param = params.getJSONObject(0);
                SendAuth.Req req = new SendAuth.Req();
                // Both "scope" and "state" are required; getString throws JSONException if either
                // is missing, and the auth result arrives later as an AUTH event.
                req.scope = param.getString("scope");
                req.state = param.getString("state");
                wxapi.sendReq(req);
            }
            break;
            // 小程序
            case launchMiniProgram: {
                JSONObject param = params.getJSONObject(0);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = param.getString("userName"); // 填小程序原始id
                req.path = param.optString("path");         // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                // "path" defaults to "" and "miniProgramType" to 0 when they are absent.
                req.miniprogramType = param.optInt("miniProgramType", 0);// 默认0
                wxapi.sendReq(req);
            }
            break;
            // 向微信发送支付请求（params[1]数据携带业务系统需要的数据）
            case pay: {
                // params[0] is the payment API URL and params[1] the JSON body. The POST runs
                // synchronously on an IO thread, so it must not move to the main thread. The
                // parsed order then goes through the errcode check, is delivered on the main
                // thread and is dropped if the plugin's lifecycle ends first. Any exception thrown
                // in these steps reaches PayObserver.onError.
                Observable.just(params)
                        .map(new Function<JSONArray, JSONObject>() {
                            @Override
                            public JSONObject apply(@NonNull JSONArray params) throws Exception {
                                String apiUrl = params.getString(0);
                                JSONObject apiData = params.getJSONObject(1);
                                Response response = OkGo.<String>post(apiUrl)
                                        .upJson(apiData)
                                        .execute();

                                // A non-2xx status closes the response and fails the chain with a
                                // generic request-failed message; the body is never read.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new Exception("请求失败");
                                }

                                return new JSONObject(response.body().string());
                            }
                        })
                        .map(new Function<JSONObject, JSONObject>() {
                            @Override
                            public JSONObject apply(@NonNull JSONObject result) throws Exception {
                                // The order passes only when errcode is the string "0" and
                                // data.success is true, for example
                                // {"errcode":"0","errmsg":"","data":{"success":true,...}}. Any
                                // other result fails with errmsg as the message. A missing
                                // errcode, errmsg or (when errcode is "0") data key throws
                                // JSONException instead.
                                String errcode = result.getString("errcode");
                                String errmsg = result.getString("errmsg");
                                if ("0".equals(errcode)) {
                                    JSONObject data = result.getJSONObject("data");
                                    if (data.optBoolean("success")) {
                                        return data;
                                    }
                                }

                                throw new Exception(errmsg);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
            }
            break;
            case payWithOrder: {
                JSONObject param = params.getJSONObject(0);
                // params[0] already holds the signed order, so the network step is skipped; with
                // no subscribeOn the observer runs at once on the calling thread.
                Observable.just(param)
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
            }
            break;
            // 分享文字需要传入text字段，表示分享的文字内容
            case shareText: {
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull JSONArray params) throws Exception {
                                String text = params.getJSONObject(0).getString("text");
                                // A missing second argument reads as 0, so the share goes to a
                                // chat unless params[1] is exactly 1.
                                boolean isTimeline = params.optInt(1) == 1;
                                return shareHandler.shareText(isTimeline, text);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
            }
            break;
            // 分享图片需要传入url字段，表示分享图片的资源url地址
            case shareImage: {
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull JSONArray params) throws Exception {
                                String url = params.getJSONObject(0).getString("url");
                                boolean isTimeline = params.optInt(1) == 1;
                                return shareHandler.shareImage(isTimeline, url);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
            }
            break;
            // 分享链接需要传入webpageUrl、title、description和thumbData，webpageUrl标识链接地址
            // title标识链接的标题，description标识链接的详情，thumbData标识图标数据
            case shareWebPage: {
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull JSONArray params) throws Exception {
                                // Each of these keys is required; a missing one throws
                                // JSONException, which reaches ShareObserver.onError with that
                                // message.
                                JSONObject param = params.getJSONObject(0);
                                boolean isTimeline = params.optInt(1) == 1;
                                String title = param.getString("title");
                                String description = param.getString("description");
                                String thumbData = param.getString("thumbData");
                                String webpageUrl = param.getString("webpageUrl");
                                return shareHandler.shareWebPage(isTimeline,
                                        title, description, thumbData, webpageUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
            }
            break;
            // 分享音乐需要传入title、description、thumbData、musicUrl和musicDataUrl。title标识音乐的标题
            // description标识音乐的描述，thumbData标识音乐图标数据，musicUrl标识音乐地址
            // musicDataUrl标识音乐的流地址
            case shareMusic: {
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull JSONArray params) throws Exception {
                                JSONObject param = params.getJSONObject(0);
                                boolean isTimeline = params.optInt(1) == 1;
                                String title = param.getString("title");
                                String description = param.getString("description");
                                String thumbData = param.getString("thumbData");
                                String musicUrl = param.getString("musicUrl");
                                String musicDataUrl = param.getString("musicDataUrl");
                                return shareHandler.shareMusic(isTimeline, title, description,
                                        thumbData, musicUrl, musicDataUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
            }
            break;
            // 分享小程序需要传入title、description、thumbData、userName、webpageUrl、path和miniProgramType
            case shareMiniProgram: {
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull JSONArray params) throws Exception {
                                JSONObject param = params.getJSONObject(0);
                                String title = param.getString("title");
                                String description = param.getString("description");
                                String thumbData = param.getString("thumbData");
                                String userName = param.getString("userName");
                                String webpageUrl = param.getString("webpageUrl");
                                String path = param.getString("path");
                                // Unlike the other shares there is no chat/timeline argument, and
                                // "miniProgramType" defaults to 0.
                                int miniProgramType = param.optInt("miniProgramType");
                                return shareHandler.shareMiniProgram(title, description, thumbData,
                                        userName, webpageUrl, path, miniProgramType);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
            }
            break;
            default:
                break;
        }
        return true;
    }

    /**
     * Turns a validated order object into a PayReq and sends it to WeChat; the payment outcome
     * itself arrives later as a PAY event, not here. The loading dialog shown on subscribe is
     * hidden on both completion and error.
     */
    private class PayObserver implements Observer<JSONObject> {

        @Override
        public void onSubscribe(@NonNull Disposable d) {
            showLoadDialog();
        }

        @Override
        public void onNext(@NonNull JSONObject data) {
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = data.optString("mch_id");
            request.prepayId = data.optString("prepay_id");
            // Defaults to "Sign=WXPay" when the order omits packageValue; every other missing
            // field becomes "".
            request.packageValue = data.optString("packageValue", "Sign=WXPay");
            request.nonceStr = data.optString("nonce_str");
            request.timeStamp = data.optString("timestamp");
            request.sign = data.optString("app_sign");
            wxapi.sendReq(request);
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Network, HTTP status and errcode failures all report code -1 with the exception
            // message.
            contextCallback.error(-1, e.getMessage());
            hideLoadDialog();
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }
    }

    /**
     * Receives whether the share helper accepted the parameters. A true result reports nothing
     * here, because the final outcome arrives as a SHARE event. The dialog is hidden on completion
     * or error.
     */
    private class ShareObserver implements Observer<Boolean> {

        @Override
        public void onSubscribe(@NonNull Disposable d) {
            showLoadDialog();
        }

        @Override
        public void onNext(@NonNull Boolean ret) {
            // A false result reports a parameter error; the chain still completes, so onComplete
            // hides the dialog.
            if (!ret) {
                contextCallback.error("请检查参数");
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
            contextCallback.error(e.getMessage());
            hideLoadDialog();
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent event) {
        // Event types not listed here are ignored. The response object has to match the cast for
        // each case: a JSONObject for a successful AUTH, and a String for every other case that
        // reads it. A mismatch throws ClassCastException.
        switch (event.getType()) {
            case WeixinEvent.AUTH: {
                if (event.getCode() == WeixinEvent.OK) {
                    contextCallback.success((JSONObject) event.getResp());
                } else {
                    contextCallback.error(event.getCode(), (String) event.getResp());
                }
            }
            break;
            case WeixinEvent.MINI_PROGRAM: {
                contextCallback.success((String)event.getResp());
            }
            break;
            case WeixinEvent.PAY: {
                if (event.getCode() == WeixinEvent.OK) {
                    // A successful payment with no response body reports success with no value.
                    if (event.getResp() == null) {
                        contextCallback.success();
                    } else {
                        contextCallback.success((String) event.getResp());
                    }
                } else {
                    contextCallback.error(event.getCode(), (String) event.getResp());
                }
            }
            break;
            case WeixinEvent.SHARE: {
                if (event.getCode() == WeixinEvent.OK) {
                    contextCallback.success((String)event.getResp());
                } else {
                    contextCallback.error(event.getCode(), (String) event.getResp());
                }
            }
            break;
        }
    }
}
