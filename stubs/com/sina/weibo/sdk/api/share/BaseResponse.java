/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api.share), which is not served. Sign-in and share services are not rebuilt:
 * it answers as a device without the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

/** A share's answer: errCode 0 done, 1 cancelled, 2 failed. */
public class BaseResponse {

    public int errCode;
    public String errMsg;
}
