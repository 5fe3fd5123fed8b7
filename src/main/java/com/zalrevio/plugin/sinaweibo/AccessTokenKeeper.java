/*
 * Saves a Weibo OAuth token's fields to private shared preferences and rebuilds a token from them,
 * turning the stored absolute expiry into seconds left.
 */
package com.zalrevio.plugin.sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 在偏好设置中保存新浪微博的授权 token
 */
public final class AccessTokenKeeper {

    private static final String PREFS = "com_weibo_sdk_android";

    private AccessTokenKeeper() {
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // apply writes to disk in the background, but a read right afterwards still sees the new
        // values in memory.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .putString("phone_num", token.getPhoneNum())
                .putLong("expires_time", token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Bundle values = new Bundle();
        values.putString("uid", prefs.getString("uid", ""));
        values.putString("access_token", prefs.getString("access_token", ""));
        values.putString("refresh_token", prefs.getString("refresh_token", ""));
        values.putString("phone_num", prefs.getString("phone_num", ""));
        long expiresTime = prefs.getLong("expires_time", 0);
        // expires_time is treated as epoch milliseconds. An expiry ten minutes ahead gives "600",
        // and a past or never-saved time gives "0".
        values.putString("expires_in", String.valueOf(Math.max(0, (expiresTime - System.currentTimeMillis()) / 1000)));
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
