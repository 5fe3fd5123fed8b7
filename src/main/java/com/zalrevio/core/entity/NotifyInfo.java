/*
 * Immutable title and body for a notification, each stored exactly as given, null included.
 */
package com.zalrevio.core.entity;

/**
 * 通知栏显示的标题和内容
 */
public class NotifyInfo {

    private final String title;
    private final String content;

    public NotifyInfo(String title, String content) {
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
