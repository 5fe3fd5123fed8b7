/*
 * Returns the app's version name through SystemHelper, which gives an empty string when the
 * package lookup fails.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.utils.SystemHelper;

/**
 * 见 {@link SystemHelper}
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    public static String getAppVersion(Context context) {
        return SystemHelper.getVersionName(context);
    }
}
