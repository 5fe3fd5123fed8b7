/*
 * Wraps an action code and arguments in an event and posts it on the default EventBus.
 */
package com.zalrevio.library_webview.bean;

import org.greenrobot.eventbus.EventBus;

public class WebEvent {

    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int REFRESH = 3;
    public static final int SHARE = 4;
    public static final int ALIPAY = 5;
    public static final int CALL = 6;

    public int code;
    public Object[] args;

    /**
     * Passes a one-element array holding null, so subscribers see args.length 1, not an empty
     * array.
     */
    public static void post(int code){
        post(code,new Object[]{null});
    }

    public static void post(int code, Object...args){
        WebEvent webEvent = new WebEvent();
        webEvent.code = code;
        webEvent.args = args;
        EventBus.getDefault().post(webEvent);
    }
}
