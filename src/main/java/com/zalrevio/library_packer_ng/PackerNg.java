package com.zalrevio.library_packer_ng;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zalrevio.library_packer_ng.common.PackerCommon;

import java.io.File;
import java.io.IOException;

/**
 * PackerNg 工具类
 * </p>
 * 该类为获取Channel对外暴露的API</p>
 *
 * 关于原理请查看：{@link com.zalrevio.library_packer_ng.common.PackerCommon}
 *
 * @see com.zalrevio.library_packer_ng.common.PackerCommon
 */
public final class PackerNg {
    private static final String EMPTY_STRING = "";

    /**
     * 从文件中读取Channel信息
     * <p>
     *     根据渠道包文件读取Channel信息。如果失败返回空字符串
     * </p>
     * @param apkFile 渠道包文件
     * @return channel
     */
    public static String getChannel(File apkFile) {
        // Any exception from reading leaves the empty string, so callers cannot tell a failure
        // from an empty channel.
        String channel = EMPTY_STRING;
        try {
            channel = PackerCommon.readChannel(apkFile);
        } catch (Exception ignored) {
        }
        return channel;
    }

    /**
     * 获取当前内容包对应的渠道号,不会抛出IO异常
     *
     * @param ctx 应用的上下文，尽量使用 {@link android.app.Application} Context
     *
     * @return 返回渠道号, 失败时返回空字符串
     */
    public static String getChannel(Context ctx) {
        // Catches every Exception, not only IOException, and returns the empty string instead.
        String channel = EMPTY_STRING;
        try {
            channel = getChannelOrThrow(ctx);
        } catch (Exception ignored) {
        }
        return channel;
    }


    /**
     * 获取当前内容包对应的渠道号
     *
     * @param ctx 应用的上下文，尽量使用 {@link android.app.Application} Context
     *
     * @return 返回渠道号
     */
    public static synchronized String getChannelOrThrow(final Context ctx) throws IOException {
        ApplicationInfo info = ctx.getApplicationInfo();
        return PackerCommon.readChannel(new File(info.sourceDir));
    }

}
