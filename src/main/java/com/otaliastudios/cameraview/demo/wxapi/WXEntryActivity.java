/*
 * Receives WeChat SDK results through the intent it is started with. onCreate passes that intent
 * to the shared Constants.wx_api, which calls back onReq or onResp. A successful SendAuth
 * response's code goes to WeChat's access_token endpoint. The JSON reply's openid and unionid are
 * then handed to one of two screens, chosen by the status preference. Each path ends in finish, so
 * the screen only relays the result.
 */
package com.otaliastudios.cameraview.demo.wxapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.otaliastudios.cameraview.demo.PersonalActivity;
import com.otaliastudios.cameraview.demo.SplashActivity;
import com.otaliastudios.cameraview.demo.config.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * WeChat calls back here. A granted login's code is exchanged for the openid and unionid, which go
 * to the screen that asked: "login" in the "weixinlogin" preferences is SplashActivity, "person"
 * is PersonalActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    interface WeixinService {
        @GET("sns/oauth2/access_token")
        Call<ResponseBody> access_token(@Query("appid") String appid, @Query("secret") String secret,
                                        @Query("code") String code, @Query("grant_type") String grantType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constants.wx_api must be registered before WeChat opens this screen; it is null until
        // then.
        Constants.wx_api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a SendAuth response with ERR_OK goes on. Other response types, errors and cancels
        // close the screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getaccesstoken(((SendAuth.Resp) resp).code);
        } else {
            Log.e("---->", "微信登录取消:" + resp.errCode);
            finish();
        }
    }

    private void getaccesstoken(String code) {
        // This Retrofit has no converter factory, so the service can only return a raw
        // ResponseBody.
        WeixinService service = new Retrofit.Builder()
                .baseUrl("https://api.weixin.qq.com/")
                .build()
                .create(WeixinService.class);
        service.access_token("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code, "authorization_code")
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for a non-2xx reply, so such a reply closes the
                    // screen without a result.
                    if (response.body() == null) {
                        finish();
                        return;
                    }
                    // string() reads the whole body once. getString throws if openid or unionid is
                    // missing, e.g. in an error reply, and then no screen gets a value.
                    JSONObject object = new JSONObject(response.body().string());
                    String openid = object.getString("openid");
                    String unionid = object.getString("unionid");
                    SharedPreferences preferences = getSharedPreferences("weixinlogin", MODE_PRIVATE);
                    // Any status other than "person", including none, sends the ids to
                    // SplashActivity.
                    if ("person".equals(preferences.getString("status", null))) {
                        PersonalActivity.setOpenid(openid);
                        PersonalActivity.setUnionid(unionid);
                    } else {
                        SplashActivity.setOpenid(openid);
                        SplashActivity.setUnionid(unionid);
                    }
                } catch (IOException | JSONException e) {
                    Log.e("---->", "微信登录失败:" + e);
                }
                // Reached both after success and after a caught exception.
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("---->", "微信登录失败:" + t);
                finish();
            }
        });
    }
}
