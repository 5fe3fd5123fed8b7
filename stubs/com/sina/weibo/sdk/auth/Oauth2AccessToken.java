/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.auth), which is not served. Sign-in and share services are not rebuilt:
 * it answers as a device without the Weibo app.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/** An OAuth2 token as the sign-in answers it: uid, access_token, expires_in (seconds), refresh_token, phone_num. */
public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private String phoneNum = "";
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.uid = values.getString("uid", "");
        token.token = values.getString("access_token", "");
        token.refreshToken = values.getString("refresh_token", "");
        token.phoneNum = values.getString("phone_num", "");
        String expiresIn = values.getString("expires_in", "0");
        token.expiresTime = System.currentTimeMillis() + Long.parseLong(TextUtils.isEmpty(expiresIn) ? "0" : expiresIn) * 1000;
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token);
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
