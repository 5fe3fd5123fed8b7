/*
 * Deprecated wrapper: getMarket forwards to com.zalrevio.library_packer_ng.PackerNg.getChannel and
 * returns its channel value unchanged.
 */
package com.zalrevio.core.utils;

import android.content.Context;

/**
 * @deprecated 使用 com.zalrevio.library_packer_ng.PackerNg
 */
@Deprecated
public final class PackerNg {

    private static final String TAG = PackerNg.class.getSimpleName();
    private static final String EMPTY_STRING = "";
    private static String sCachedMarket;

    /**
     * 获取渠道
     */
    @Deprecated
    public static String getMarket(Context context) {
        return com.zalrevio.library_packer_ng.PackerNg.getChannel(context);
    }

}
