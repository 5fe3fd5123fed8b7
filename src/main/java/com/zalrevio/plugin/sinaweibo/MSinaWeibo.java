/*
 * Bridges Cordova calls to the Sina Weibo SDK for login, logout, an installed-app check and
 * sharing of text, images or web pages. onExecute records the action and callback in shared
 * fields, then runs share, login and logout work on the Cordova thread pool. Each share builds a
 * WeiboMultiMessage, and shareWeibo hands it to the SDK on the UI thread along with any stored
 * access token. Results arrive later: login results through AuthListener, and share results
 * through WBShareActivity, which reads the static instance, callback and share API set here. Every
 * action relies on objects created in initialize.
 */
package com.zalrevio.plugin.sinaweibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.zalrevio.core.util.ResourceUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博分享
 */

public class MSinaWeibo extends MCordovaPlugin {
    private static final String TAG = "MSinaWeibo";
    /**
     * Static so that WBShareActivity, which the SDK starts separately, can report share results
     * through this instance.
     */
    public static MSinaWeibo mMSinaWeibo;
    /**
     * Holds only the latest call's callback, so a newer call replaces it before an earlier
     * asynchronous result arrives, and that result then goes to the newer caller.
     */
    public static CallbackContext mCallbackContext;

    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_SHARETEXT = "shareText";
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String ACTION_ISINSTALLED = "isInstalled";
    /**
     * The stored access token is appended directly to this query.
     */
    private static final String LOGOUT_URL = "https://api.weibo.com/oauth2/revokeoauth2?access_token=";
    /**
     * The last action passed to onExecute; AuthListener checks it so that only a login call
     * receives the token payload.
     */
    private String mAction = "";

    /**
     * Static because WBShareActivity reads it to decode the SDK's response intent.
     */
    public static IWeiboShareAPI mWeiboShareAPI;

    /**
     * Edge length in pixels of the square web-page thumbnail that getBitmap makes.
     */
    private static final int THUMB_SIZE = 150;
    private static final int LIMIT_SIZE = 32;

    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    private AuthListener mAuthListener;
    /**
     * Read by WBShareActivity to decide whether to show a success toast; onExecute resets it to
     * false on every call.
     */
    public static boolean isToast = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        L.d(TAG, "新浪微博平台初始化");
        mMSinaWeibo = this;

        Activity activity = cordova.getActivity();
        // The key and redirect URL are looked up by resource name, so the app must define
        // weibo_app_key and weibo_redirect_url as strings.
        final String APP_KEY = activity.getResources().getString(ResourceUtils.string(activity, "weibo_app_key"));
        final String REDIRECT_URL = activity.getResources().getString(ResourceUtils.string(activity, "weibo_redirect_url"));

        LogUtil.enableLog();
        mAuthInfo = new AuthInfo(getContext(), APP_KEY, REDIRECT_URL, "");
        mSsoHandler = new SsoHandler(cordova.getActivity(), mAuthInfo);
        mAuthListener = new AuthListener();
        // The share API is created and registered once here; every share and the installed check
        // reuse it.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext(), APP_KEY);
        mWeiboShareAPI.registerApp();
    }

    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean isSuccess = true;
        // These fields are shared with AuthListener and WBShareActivity, which answer
        // asynchronously using whatever values the latest call left.
        mCallbackContext = callbackContext;
        isToast = false;
        mAction = action;
        // Routes activity results back to this plugin's onActivityResult, which passes them on to
        // the SsoHandler.
        cordova.setActivityResultCallback(this);

        // Answers with 1 or 0 rather than a boolean.
        if (action.equals(ACTION_ISINSTALLED)) {
            if (isInstalled()) {
                success(callbackContext, 1);
            } else {
                success(callbackContext, 0);
            }
        } else if (action.equals(ACTION_SHARETEXT)) {
            // The dialog is dismissed from the worker thread once the request has been built and
            // posted, not when the share completes.
            final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareText(args);
                    } catch (Exception e) {
                        // Failures go to this call's own callback; success is reported later from
                        // WBShareActivity.
                        error(callbackContext, "分享文本失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_SHAREIMAGE)) {
            final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareImg(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享图片失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_SHAREWEBPAGE)) {
            final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareWeb(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享网页失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_LOGIN)) {
            final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // authorize only starts the flow; the outcome arrives through onActivityResult
                    // and AuthListener.
                    login();
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_LOGOUT)) {
            // There is no progress dialog here; loginOut makes a blocking HTTP request off the UI
            // thread.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        loginOut();
                    } catch (Exception e) {
                        error(callbackContext, "授权注销失败" + e.getMessage());
                    }
                }
            });
        } else {
            // Unknown actions return false and send nothing on the callback.
            isSuccess = false;
        }
        return isSuccess;
    }

    private void login() {
        mSsoHandler.authorize(mAuthListener);
    }

    private void loginOut() throws Exception {
        // Revocation goes to the remote endpoint, and the stored token is replaced only when the
        // endpoint reports success.
        Oauth2AccessToken readAccessToken = AccessTokenKeeper.readAccessToken(cordova.getActivity());
        if (readAccessToken != null) {
            String access_token = readAccessToken.getToken();
            if (!TextUtils.isEmpty(access_token)) {
                Response response = OkHttpUtil.get(LOGOUT_URL + access_token);
                if (response.isSuccessful()) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    L.d(TAG, "授权注销" + jsonObject.toString());
                    // The response must carry a result field equal to the string true; anything
                    // else, including a missing field, is reported as failure.
                    if (jsonObject.optString("result").equals("true")) {
                        // Writing a fresh empty token replaces the saved session.
                        AccessTokenKeeper.writeAccessToken(cordova.getActivity(), new Oauth2AccessToken());
                        success(mCallbackContext);
                    } else {
                        error(mCallbackContext, "授权注销失败");
                    }
                } else {
                    error(mCallbackContext, "授权注销失败");
                }
            } else {
                // An empty stored token counts as already logged out.
                success(mCallbackContext);
            }
        }
    }

    public void shareText(JSONArray args) throws Exception {
        // A missing first argument gives null here, which makes the next call throw, and the
        // caller then reports the failure.
        JSONObject jsonObject = args.optJSONObject(0);
        // getString throws if text is absent, so the empty check only catches an empty string.
        String text = jsonObject.getString("text");
        if (TextUtils.isEmpty(text)) {
            throw new InvalidParameterException("文本不能为空");
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = jsonObject.getString("text");
        weiboMessage.textObject = textObject;
        shareWeibo(weiboMessage);
    }

    public void shareImg(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        // getString throws if url is absent, so the check below only catches an empty string.
        String url = jsonObject.getString("url");
        if (TextUtils.isEmpty(url)) {
            throw new InvalidParameterException("图片地址不能为空");
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        // Passing false keeps the image at its original size.
        Bitmap oriBitmap = getBitmap(url, false);
        if (oriBitmap == null) {
            // A null bitmap means the source could not be decoded.
            throw new InvalidParameterException("图片不能为空");
        }
        imageObject.setImageObject(oriBitmap);
        weiboMessage.mediaObject = imageObject;

        TextObject textObject = new TextObject();
        // Image shares always carry this fixed caption alongside the picture.
        textObject.text = "分享图片";
        weiboMessage.textObject = textObject;

        shareWeibo(weiboMessage);
    }

    /**
     * 分享网页
     */
    public void shareWeb(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        String webpageUrl = jsonObject.getString("webpageUrl");
        String title = jsonObject.getString("title");
        // Both fields are required; description and thumbData are optional.
        if (TextUtils.isEmpty(webpageUrl) || TextUtils.isEmpty(title)) {
            throw new InvalidParameterException("网页链接地址不合法或分享标题不能为空");
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        WebpageObject mediaObject = new WebpageObject();
        // Each web-page object gets a fresh GUID as its identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = jsonObject.optString("description");
        // Without thumbData, a default remote logo is used as the thumbnail.
        String thumbData = jsonObject.optString("thumbData");
        if (TextUtils.isEmpty(thumbData)) {
            thumbData = "http://img.t.sinajs.cn/t5/style/images/staticlogo/logoContrast_pic.png?version=103a5be424027fb1";
        }
        /* 设置网页对象的缩略图 */
        Bitmap oriBitmap = getBitmap(thumbData, true);
        // A thumbnail that decodes to null is left out instead of failing the share, but network
        // errors while fetching it still propagate.
        if (oriBitmap != null) {
            mediaObject.setThumbImage(oriBitmap);
        }
        mediaObject.actionUrl = webpageUrl;
        mediaObject.defaultText = "Webpage 默认文案";
        weiboMessage.mediaObject = mediaObject;

        shareWeibo(weiboMessage);
    }

    private void shareWeibo(WeiboMultiMessage weiboMessage) {
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        final Oauth2AccessToken readAccessToken = AccessTokenKeeper.readAccessToken(cordova.getActivity());
        String tempToken = "";
        if (readAccessToken != null) {
            tempToken = readAccessToken.getToken();
        }
        // Copied into a final local so that the UI-thread Runnable can capture it; when no token
        // is stored, it is an empty string.
        final String token = tempToken;

        // sendRequest runs on the UI thread while the worker thread returns first, so the outcome
        // arrives later in WBShareActivity or AuthListener.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWeiboShareAPI.sendRequest(cordova.getActivity(), request, mAuthInfo, token, mAuthListener);
            }
        });
    }

    /**
     * @param thumb 为 true 时缩成 THUMB_SIZE 的缩略图（网页分享），否则保持原图（图片分享）
     */
    private Bitmap getBitmap(String url, boolean thumb) throws Exception {
        Bitmap bmp;
        // http and https sources are streamed from the network; anything else is treated as a
        // local path resolved by FileUtils.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URL iconUrl = new URL(url);
            try (InputStream in = iconUrl.openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            }
        } else {
            bmp = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(url));
        }

        if (bmp != null && thumb) {
            // Scales to a 150 by 150 square whatever the aspect ratio, so a 300 by 150 image is
            // squashed horizontally.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // createScaledBitmap can return the same object when no scaling is needed, and
            // recycling it then would destroy the bitmap being returned.
            if (thumbBmp != bmp) {
                MBitmapUtils.recycle(bmp);
            }
            return thumbBmp;
        }

        return bmp;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The handler exists only after initialize has run.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private boolean isInstalled() {
        return mWeiboShareAPI.isWeiboAppInstalled();
    }

    /**
     * Maps the token fields to the JSON returned to the login caller; expires_in carries the value
     * of getExpiresTime.
     */
    private JSONObject buildLoginResult(Oauth2AccessToken oauth2AccessToken) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", oauth2AccessToken.getUid());
        jsonObject.put("access_token", oauth2AccessToken.getToken());
        jsonObject.put("expires_in", oauth2AccessToken.getExpiresTime());
        jsonObject.put("refresh_token", oauth2AccessToken.getRefreshToken());
        jsonObject.put("phone_num", oauth2AccessToken.getPhoneNum());

        return jsonObject;
    }

    /**
     * Receives outcomes of both SSO login and share requests, since shareWeibo passes it to the
     * SDK as well.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // The token is saved on any valid authorization, but only a login action sends it
            // back; during a share nothing is sent from here.
            if (mAccessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(cordova.getActivity(), mAccessToken);
                try {
                    if (ACTION_LOGIN.equals(mAction)) {
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, buildLoginResult(mAccessToken));
                        // Keeping the callback lets it receive further results after this one.
                        pr.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pr);
                    }
                } catch (JSONException e) {
                    error(mCallbackContext, "授权结果解析错误");
                }
            } else {
                // An invalid session reports the code value from the bundle, or an empty string
                // when it is absent.
                String code = values.getString("code", "");
                error(mCallbackContext, "授权失败,错误码:" + code);
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            error(mCallbackContext, "授权异常,请检查包名或签名是否正确" + e.getMessage());
        }

        @Override
        public void onCancel() {
            L.d(TAG, "授权取消");
            // Cancellation uses code 999, the same code WBShareActivity uses for a cancelled
            // share.
            error(mCallbackContext, 999, "取消授权");
        }
    }
}
