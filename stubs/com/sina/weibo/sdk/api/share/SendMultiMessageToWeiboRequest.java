/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api.share), which is not served. Sign-in and share services are not rebuilt:
 * it answers as a device without the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

    public String transaction;
    public WeiboMultiMessage multiMessage;
}
