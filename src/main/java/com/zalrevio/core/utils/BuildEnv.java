/*
 * Maps the build_env string resource to one of four environments, whose order matches the
 * positions in colon-separated per-environment settings.
 */
package com.zalrevio.core.utils;

import com.zalrevio.core.MApplication;

import java.util.Locale;

/**
 * 构建环境，顺序与多环境配置（如 bugly_appid 以':'分隔的四个值：remote:debug:beta:release）一致；
 * 由字符串资源 build_env 指定，默认 release
 */
public enum BuildEnv {
    REMOTE, DEBUG, BETA, RELEASE;

    public static BuildEnv current() {
        String env = ResFinder.string(MApplication.getApplication(), "build_env");
        try {
            // The value is trimmed and upper-cased, so " beta " gives BETA. A missing resource or
            // an unknown name falls back to RELEASE.
            return BuildEnv.valueOf(env.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return RELEASE;
        }
    }

    public static int index() {
        // The ordinal serves as the index: REMOTE 0, DEBUG 1, BETA 2, RELEASE 3.
        return current().ordinal();
    }
}
