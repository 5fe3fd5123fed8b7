/*
 * Mutable pair holding the share-type constant a share was made for and the result code reported
 * for it.
 */
package com.zalrevio.library_webview.bean;

public class ShareResult {
    private static final int SUCCESS = 0;
    private static final int FAIL = -1;
    private static final int CANCEL = 999;

    private int shareType;
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
