/*
 * Holder for four callback interfaces covering a permission request's outcomes: granted, rationale
 * before asking again, denied and cancelled; each receives the request code, and rationale and
 * denied also receive the permissions involved.
 */
package com.zalrevio.core.utils.permission;

public class PermissionWatcher {

    /**
     * 权限被允许时
     */
    public interface OnGranted {
        void granted(int requestCode);
    }

    /**
     * 第一次被拒绝，再次申请时
     */
    public interface OnRationale {
        void rationale(int requestCode, String[] permissions);
    }

    /**
     * 权限被拒绝时
     */
    public interface OnDenied {
        void denied(int requestCode, String[] permissions);
    }

    /**
     * 权限申请被取消
     */
    public interface OnCancel {
        void cancel(int requestCode);
    }

}
