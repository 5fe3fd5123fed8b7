/*
 * Carries the result of an auth, pay, share or mini-program call as an event on the default
 * EventBus. Subscribers read the type (AUTH, MINI_PROGRAM, PAY or SHARE), the result code (OK,
 * FAIL or CANCEL) and the raw response object.
 */
package com.zalrevio.plugin.weixin;

import org.greenrobot.eventbus.EventBus;

public class WeixinEvent {

    public static final int CANCEL = 999;

    public static final int FAIL = -1;

    public static final int OK = 0;

    public static final int AUTH = 1;

    public static final int MINI_PROGRAM = 2;

    public static final int PAY = 3;

    public static final int SHARE = 4;

    private int type;

    private int code;

    private Object resp;

    /**
     * Builds and posts the event synchronously through EventBus.getDefault(); the typed helpers
     * below only fix the type.
     */
    public static void post(int type, int code, Object resp) {
        WeixinEvent event = new WeixinEvent();
        event.setType(type);
        event.setCode(code);
        event.setResp(resp);
        EventBus.getDefault().post(event);
    }

    public static void postAuth(int code, Object resp) {
        post(WeixinEvent.AUTH, code, resp);
    }

    /**
     * Mini-program events always carry OK; any outcome detail must come from the response object.
     */
    public static void postMiniProgram(Object resp) {
        post(WeixinEvent.MINI_PROGRAM, OK, resp);
    }

    public static void postPay(int code, Object resp) {
        post(WeixinEvent.PAY, code, resp);
    }

    public static void postShare(int code, Object resp) {
        post(WeixinEvent.SHARE, code, resp);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResp() {
        return resp;
    }

    public void setResp(Object resp) {
        this.resp = resp;
    }
}
