/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api), which is not served. Sign-in and share services are not rebuilt:
 * it answers as a device without the Weibo app.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
