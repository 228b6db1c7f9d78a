/*
 * Starts a QQ login through the Tencent SDK and routes the result with a static caller code.
 * qqlogin_cli records the code, picks that screen's instance as the host activity and starts the
 * login with the shared listener. On completion the listener reads openid from the JSON response
 * and passes it to the matching screen's setQqid. mTencent must be set before qqlogin_cli runs.
 */
package com.otaliastudios.cameraview.demo.qqapi;

import android.app.Activity;
import android.util.Log;

import com.otaliastudios.cameraview.demo.PersonalActivity;
import com.otaliastudios.cameraview.demo.SplashActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ login. The screen that asked (1 SplashActivity, 2 PersonalActivity) gets the returned openid.
 */
public class QQlogin {
    public static Tencent mTencent;
    /**
     * Written by qqlogin_cli and read by the listener later. It stays 0 until the first call, and
     * with 0 a completion reaches neither screen.
     */
    private static int fromid = 0;

    public static IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                // A response without openid throws JSONException, which is only printed; no screen
                // gets a value.
                String openid = ((JSONObject) response).getString("openid");
                Log.e("---->", "QQ openid:" + openid);
                if (fromid == 1) {
                    SplashActivity.setQqid(openid);
                } else if (fromid == 2) {
                    PersonalActivity.setQqid(openid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            Log.e("---->", "QQ登录失败:" + e.errorMessage);
        }

        @Override
        public void onCancel() {
            Log.e("---->", "QQ登录取消");
        }
    };

    public static void qqlogin_cli(int from) {
        fromid = from;
        // Any code other than 1 uses PersonalActivity as the host, while the listener passes the
        // openid on only for 1 or 2.
        Activity activity = from == 1 ? SplashActivity.instance : PersonalActivity.instance;
        mTencent.login(activity, "all", listener);
    }
}
