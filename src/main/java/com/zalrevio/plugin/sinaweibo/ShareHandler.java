/*
 * Shares a web page to Weibo from an activity and reports the outcome as a local broadcast whose
 * action is this class's name. The constructor creates the share API with the weibo_app_key string
 * and registers it. shareWeb builds the message and sends it. Weibo's reply intent is passed to
 * doResultIntent, which hands it back to onResponse.
 */
package com.zalrevio.plugin.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zalrevio.core.utils.ResFinder;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 网页界面（WebActivity）的微博分享：结果以本地广播 "com.zalrevio.plugin.sinaweibo.ShareHandler" 带 code（0 成功，999 取消，-1 失败）通知
 */
@Keep
public class ShareHandler implements IWeiboHandler.Response {

    private Activity activity;
    private IWeiboShareAPI weiboShareAPI;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        this.weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, ResFinder.string(activity, "weibo_app_key"));
        this.weiboShareAPI.registerApp();
    }

    /**
     * Loads the thumbnail at 150 by 150 and blocks the calling thread until Glide finishes. Any
     * failure falls back to the app's "icon" mipmap.
     */
    private Bitmap thumbBitmap(String imagePath) {
        try {
            FutureTarget<Bitmap> futureTarget = Glide.with(activity)
                    .load(imagePath)
                    .asBitmap()
                    .into(150, 150);
            return futureTarget.get();
        } catch (Exception e) {
            return BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
    }

    /**
     * 分享网页，未能发出时即以失败通知
     */
    public boolean shareWeb(String title, String webpageUrl, String description, String thumbData) {
        WebpageObject mediaObject = new WebpageObject();
        // A new GUID and a timestamp transaction give each request its own identity.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = description;
        mediaObject.setThumbImage(thumbBitmap(thumbData));
        mediaObject.actionUrl = webpageUrl;
        // The title doubles as the default post text.
        mediaObject.defaultText = title;
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = mediaObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        boolean sent = weiboShareAPI.sendRequest(activity, request);
        // A request that could not be sent is reported as a failure at once.
        if (!sent) {
            sendResult(-1);
        }
        return sent;
    }

    /**
     * 微博返回的结果
     */
    public void doResultIntent(Intent data) {
        weiboShareAPI.handleWeiboResponse(data, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Maps Weibo's error code onto the shared codes: 0 stays 0, 1 is reported as cancel 999,
        // and anything else becomes -1.
        switch (baseResp.errCode) {
            case 0:
                sendResult(0);
                break;
            case 1:
                sendResult(999);
                break;
            default:
                sendResult(-1);
                break;
        }
    }

    private void sendResult(int code) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ShareHandler.class.getName()).putExtra("code", code));
    }
}
