/*
 * Reads the app version name, decides whether the guide screen should show, and opens a vendor
 * auto-start settings screen, falling back to the app details page. canLaunchGuide links the
 * guide_version_code string resource to the guide value stored in AppPrefs.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

public final class SystemHelper {

    private SystemHelper() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 配置的引导页版本(guide_version_code)大于已保存的版本时展示引导页
     */
    public static boolean canLaunchGuide(Context context) {
        String versionCode = ResFinder.string(context, "guide_version_code");
        // With no guide version configured, no guide is shown.
        if (TextUtils.isEmpty(versionCode)) {
            return false;
        }
        try {
            // For example, a resource of "3" with a saved value of 2 shows the guide, and once 3
            // is saved it no longer does. Text that is not an integer also returns false.
            return Integer.parseInt(versionCode.trim()) > PrefsHelper.getPrefs(AppPrefs.class).getGuideValue();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 打开本机的自启动管理界面，没有时打开应用详情设置
     */
    public static void jumpStartInterface(Activity activity) {
        // Lower-casing with a fixed locale keeps the vendor checks case-insensitive whatever the
        // device language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        Intent intent = new Intent();
        if (manufacturer.contains("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (manufacturer.contains("huawei")) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else if (manufacturer.contains("meizu")) {
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity"));
        }
        // Falls back to the app's details settings when no vendor matched or the vendor screen is
        // not installed, so startActivity has a target.
        if (intent.getComponent() == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
