// Stand-in for Weibo's login SDK (served by no registry): the token that an authorization returns.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String uid;
    private final String token;
    private final String phoneNum;
    /** When the token expires, in milliseconds since the epoch. */
    private final long expiresTime;

    private Oauth2AccessToken(String uid, String token, String phoneNum, long expiresTime) {
        this.uid = uid;
        this.token = token;
        this.phoneNum = phoneNum;
        this.expiresTime = expiresTime;
    }

    /** Reads uid, access_token, phone_num and expires_in (seconds from now) from the bundle. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        return new Oauth2AccessToken(values.getString("uid", ""), values.getString("access_token", ""),
                values.getString("phone_num", ""), System.currentTimeMillis() + expiresIn * 1000);
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }
}
