/*
 * Stand-in for Tencent XG (TPNS) push SDK's message, which is not served: its title and content.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String title;
    private final String content;

    public XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
