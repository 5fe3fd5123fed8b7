/*
 * Pay-result entry point that forwards pay responses to WeixinEvent and attaches a message only
 * when the code is not OK.
 */
package com.zalrevio.app.wxapi;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zalrevio.plugin.weixin.WeixinEvent;

/**
 * 微信支付的回调界面：支付结果转为 WeixinEvent
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are dropped, because the parent's onResp is never called.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int code = code(resp);
            WeixinEvent.postPay(code, code == WeixinEvent.OK ? null : message(resp));
        }
    }
}
