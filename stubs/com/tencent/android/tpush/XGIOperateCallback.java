/*
 * Stand-in for Tencent XG (TPNS) push SDK's XGIOperateCallback, which is not served.
 * A push server commands other machines and is not rebuilt here: see XGPushManager.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
