/*
 * Receives WeChat SDK callbacks and turns login, mini-program and share responses into WeixinEvent
 * posts. Share results also go out as a local broadcast. Each incoming intent, whether from
 * onCreate or onNewIntent, goes through handle, which lets the SDK dispatch it to onReq or onResp
 * and then finishes, so the activity shows nothing. code and message translate the SDK error
 * fields for every response kind.
 */
package com.zalrevio.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信的回调界面：登录、小程序、分享的结果转为 WeixinEvent；分享结果另以广播通知网页界面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in line with the intent being handled when the activity is
        // reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // A new API object is made for each intent, using the app id from WeixinPlugin. finish
        // follows, so the activity closes once the intent has been handed over.
        WXAPIFactory.createWXAPI(this, WeixinPlugin.appId(), false).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        int code = code(resp);
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Only a successful login carries the code, state, lang and country fields. Any
                // other outcome posts the message text instead.
                if (code == WeixinEvent.OK) {
                    SendAuth.Resp auth = (SendAuth.Resp) resp;
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", auth.code);
                        result.put("state", auth.state);
                        result.put("lang", auth.lang);
                        result.put("country", auth.country);
                    } catch (JSONException e) {
                        // put only throws for a null key or a non-finite number, and these string
                        // keys and values cannot give either, so the exception is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                    WeixinEvent.postAuth(code, result);
                } else {
                    WeixinEvent.postAuth(code, message(resp));
                }
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                // The mini-program reply posts its extMsg whatever its error code.
                WeixinEvent.postMiniProgram(((WXLaunchMiniProgram.Resp) resp).extMsg);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                WeixinEvent.postShare(code, message(resp));
                // Share results go out both as an event and as a local broadcast carrying the same
                // mapped code.
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("com.zalrevio.plugin.weixin.ShareHandler").putExtra("code", code));
                break;
            default:
                break;
        }
    }

    /**
     * 微信的错误码转为 WeixinEvent 的：成功 0，取消 999，其他为 -1
     */
    static int code(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            return WeixinEvent.OK;
        }
        return resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? WeixinEvent.CANCEL : WeixinEvent.FAIL;
    }

    /**
     * Turns the error into text. Success and cancel get fixed words; otherwise the SDK's errStr is
     * used when present.
     */
    static String message(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            return "成功";
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return "用户取消";
        }
        // A failure with no errStr falls back to the number: errCode -5 with a null errStr gives
        // "失败,错误码:-5".
        return resp.errStr == null ? "失败,错误码:" + resp.errCode : resp.errStr;
    }
}
