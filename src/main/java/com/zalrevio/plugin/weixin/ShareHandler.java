/*
 * Wraps the Weixin open SDK to share text, images, web pages, music and mini programs. Each share
 * method builds an SDK media object, wraps it in a WXMediaMessage and hands it to shareToWeixin.
 * That method fills a SendMessageToWX request with a random transaction id and the chat or
 * timeline scene, and sends it only if checkArgs accepts it. Images and thumbnails go through
 * bitmap2Bytes, which loads them with Glide and re-encodes them as JPEG under a size budget. The
 * IWXAPI is created once per handler from the plugin's app id.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * 分享相关的封装类
 */
@Keep
public class ShareHandler {

    private Activity activity;
    private IWXAPI wxapi;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        this.wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * Blocks the caller until Glide delivers the bitmap at the requested size. Any load failure
     * substitutes the app's "icon" mipmap.
     */
    private byte[] bitmap2Bytes(String imagePath, int expectWidth, int expectHeight, long expectKB) {
        Bitmap src;
        try {
            FutureTarget<Bitmap> futureTarget = Glide.with(activity)
                    .load(imagePath)
                    .asBitmap()
                    .into(expectWidth, expectHeight);
            src = futureTarget.get();
        } catch (Exception e) {
            src = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Trace for expectKB 32, a 32768-byte limit: if the encodes at quality 100 and 95 are
        // 32768 bytes or more and the one at 90 is smaller, the 90 encode is returned. The
        // do-while guarantees at least one encode, and reset() discards each oversized attempt.
        do {
            baos.reset();
            src.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 5;
        } while (baos.size() >= 1024 * expectKB);
        return baos.toByteArray();
    }

    public boolean shareToWeixin(boolean timeLine, WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A fresh UUID makes each request's transaction value unique.
        req.transaction = UUID.randomUUID().toString();
        req.message = message;
        req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // When checkArgs rejects the request nothing is sent and false is returned; true only
        // means sendReq was called, since its own result is ignored.
        if (req.checkArgs()) {
            wxapi.sendReq(req);
            return true;
        } else {
            return false;
        }
    }

    public boolean shareText(boolean timeLine, String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        // The text doubles as the message description.
        msg.description = text;
        return shareToWeixin(timeLine, msg);
    }

    public boolean shareImage(boolean timeLine, String url) {
        WXImageObject imgObj = new WXImageObject();
        // Full images are fit to 540x960 and kept under 512 KB. Web and music thumbnails use
        // 150x150 under 32 KB, and mini-program thumbnails 150x150 under 128 KB.
        imgObj.imageData = bitmap2Bytes(url, 540, 960, 512);
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        return shareToWeixin(timeLine, msg);
    }

    public boolean shareWebPage(boolean timeLine, String title, String description, String thumb, String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = bitmap2Bytes(thumb, 150, 150, 32);
        return shareToWeixin(timeLine, msg);
    }

    public boolean shareMusic(boolean timeLine, String title, String description, String thumb, String url, String data) {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = url;
        music.musicDataUrl = data;
        WXMediaMessage msg = new WXMediaMessage(music);
        msg.title = title;
        msg.description = description;
        msg.thumbData = bitmap2Bytes(thumb, 150, 150, 32);
        return shareToWeixin(timeLine, msg);
    }

    public boolean shareMiniProgram(String title, String description, String thumb, String originId, String url, String path, int miniProgramVersion) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        //低版本微信不支持小程序，请选择降级方案，分享链接(webpageUrl)
        miniProgramObj.userName = originId;
        miniProgramObj.path = path;
        miniProgramObj.webpageUrl = url;
        miniProgramObj.miniprogramType = miniProgramVersion;// 正式版:0，测试版:1，体验版:2
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = description;
        msg.thumbData = bitmap2Bytes(thumb, 150, 150, 128);
        return shareToWeixin(false, msg); // 小程序只支持发送给会话
    }
}
