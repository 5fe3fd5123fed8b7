/*
 * Runs a Cordova runtime-permission request for a plugin and sorts the outcome into four optional
 * callbacks set through Builder. requestPermission asks only for permissions not yet held, and
 * calls onGranted at once if none are missing. The plugin must pass the system result into
 * onRequestPermissionsResult. That method reports cancel on an empty result, granted when all are
 * granted, rationale when any refused permission may still be asked for, and denied otherwise. The
 * requestCode passes through unchanged, so one instance can serve several requests.
 */
package com.zalrevio.core.utils.permission;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * 插件的权限申请：全部已授权回调granted，否则经Cordova申请，结果分为granted、rationale、denied、cancel
 */
public class AppPermission {

    /**
     * The plugin is required, because both request and result handling read plugin.cordova.
     */
    private CordovaPlugin plugin;
    private PermissionWatcher.OnGranted onGranted;
    private PermissionWatcher.OnRationale onRationale;
    private PermissionWatcher.OnDenied onDenied;
    private PermissionWatcher.OnCancel onCancel;

    private AppPermission(Builder builder) {
        plugin = builder.plugin;
        onGranted = builder.onGranted;
        onRationale = builder.onRationale;
        onDenied = builder.onDenied;
        onCancel = builder.onCancel;
    }

    public void requestPermission(int requestCode, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            // When everything is already held, no system dialog appears and onGranted runs
            // synchronously. Any callback left unset is skipped.
            if (onGranted != null) {
                onGranted.granted(requestCode);
            }
        } else {
            // Only missing permissions are requested, so the result arrays cover just that subset.
            // For example, asking for camera and storage while camera is held requests storage
            // alone.
            plugin.cordova.requestPermissions(plugin, requestCode, denied.toArray(new String[0]));
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled.
        if (grantResults == null || grantResults.length == 0) {
            if (onCancel != null) {
                onCancel.cancel(requestCode);
            }
            return;
        }
        List<String> denied = new ArrayList<>();
        boolean rationale = false;
        // grantResults and permissions are read by the same index, so they must have the same
        // length.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // rationale becomes true if any refused permission can still be asked for. It
                // stays false for permissions the user has blocked from further prompts.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(plugin.cordova.getActivity(), permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            if (onGranted != null) {
                onGranted.granted(requestCode);
            }
        } else if (rationale) {
            if (onRationale != null) {
                onRationale.rationale(requestCode, denied.toArray(new String[0]));
            }
        } else if (onDenied != null) {
            onDenied.denied(requestCode, denied.toArray(new String[0]));
        }
    }

    /**
     * Collects the plugin and callbacks. build copies them, so changing the Builder afterwards
     * does not affect a built instance.
     */
    public static class Builder {
        private CordovaPlugin plugin;
        private PermissionWatcher.OnGranted onGranted;
        private PermissionWatcher.OnRationale onRationale;
        private PermissionWatcher.OnDenied onDenied;
        private PermissionWatcher.OnCancel onCancel;

        public Builder setCordovaPlugin(CordovaPlugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder setOnGranted(PermissionWatcher.OnGranted onGranted) {
            this.onGranted = onGranted;
            return this;
        }

        public Builder setOnRationale(PermissionWatcher.OnRationale onRationale) {
            this.onRationale = onRationale;
            return this;
        }

        public Builder setOnDenied(PermissionWatcher.OnDenied onDenied) {
            this.onDenied = onDenied;
            return this;
        }

        public Builder setOnCancel(PermissionWatcher.OnCancel onCancel) {
            this.onCancel = onCancel;
            return this;
        }

        public AppPermission build() {
            return new AppPermission(this);
        }
    }
}
