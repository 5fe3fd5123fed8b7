/*
 * Registers the device with XG push when the application is created; a success is only logged with
 * its token, while a failure is logged and also posted as an ERROR NotifyEvent.
 */
package com.zalrevio.plugin.xinge;

import android.app.Application;
import android.content.Context;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.entity.NotifyEvent;

import timber.log.Timber;

/**
 * 信鸽推送注册
 */
public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void onCreate(Application app) {
        XGPushManager.registerPush(app, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Timber.d("信鸽注册成功，token：%s", data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Timber.e("信鸽注册失败：%d, %s", errCode, msg);
                // Only the SDK's message reaches NotifyEvent listeners; the error code is only
                // logged.
                NotifyEvent.post(NotifyEvent.Type.ERROR, msg);
            }
        });
    }
}
