/*
 * Receives the Weibo app's share response, reports it to the pending Cordova callback and
 * broadcasts a result code locally. onCreate hands its launching intent to the share API that
 * MSinaWeibo stores statically, and the SDK then calls onResponse. onResponse closes the activity,
 * maps the response code to a callback result and sends it in a local broadcast.
 */
package com.zalrevio.plugin.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.zalrevio.plugin.MWebview;

/**
 * 新浪微博分享返回
 */
public class WBShareActivity extends Activity implements IWeiboHandler.Response {

    private IWeiboShareAPI mWeiboShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on MSinaWeibo having been initialized in this process; before that, the static
        // field is null.
        mWeiboShareAPI = MSinaWeibo.mWeiboShareAPI;
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // finish only schedules closing, so the code below still runs.
        finish();

        // Broadcast codes are 0 for success, 999 for cancel, and -1 for failure or for any
        // unmatched or missing response.
        int code = -1;
        if (baseResp != null) {
            switch (baseResp.errCode) {
                case 0:
                    if (MSinaWeibo.isToast)
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    code = 0;
                    MSinaWeibo.mMSinaWeibo.success(MSinaWeibo.mCallbackContext);
                    break;
                case 1:
                    code = 999;
                    MSinaWeibo.mMSinaWeibo.error(MSinaWeibo.mCallbackContext, 999, "取消分享");
                    break;
                case 2:
                    code = -1;
                    MSinaWeibo.mMSinaWeibo.error(MSinaWeibo.mCallbackContext, "分享失败," + baseResp.errMsg);
                    break;
            }
        }  
        Intent intent = new Intent(MWebview.ACTION_WEIBO_SHARE_RESULT);
        intent.putExtra("code", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
