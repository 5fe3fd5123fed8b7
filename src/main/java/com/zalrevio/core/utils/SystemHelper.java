package com.zalrevio.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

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
        if (TextUtils.isEmpty(versionCode)) {
            return false;
        }
        try {
            return Integer.parseInt(versionCode.trim()) > PrefsHelper.getPrefs(AppPrefs.class).getGuideValue();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
