/*
 * Static shortcuts that each compare BuildEnv.current() with one constant, so a value other than
 * RELEASE, REMOTE or BETA makes all three return false.
 */
package com.zalrevio.core;

import com.zalrevio.core.utils.BuildEnv;

/**
 * 构建环境，见 {@link BuildEnv}
 */
public final class MBuildConfig {

    private MBuildConfig() {
    }

    public static boolean isRelease() {
        return BuildEnv.current() == BuildEnv.RELEASE;
    }

    public static boolean isRemote() {
        return BuildEnv.current() == BuildEnv.REMOTE;
    }

    public static boolean isBeta() {
        return BuildEnv.current() == BuildEnv.BETA;
    }
}
