/*
 * Shows a full-screen splash that either moves on to PermissionActivity after two seconds or
 * reveals a panel of login buttons (phone, QQ, WeChat, Weibo). The static field fromid picks the
 * mode: 1 means the screen was opened only to log in, so the timer is skipped and closing simply
 * finishes. Third-party ids are kept in static fields, which other classes can fill through the
 * public static setters, and onResume checks them. Once an id is present, updateuser posts it with
 * the stored user id as JSON through Retrofit. On success it saves the returned profile in the
 * "userinfo" preferences and leaves the screen three seconds later.
 */
package com.otaliastudios.cameraview.demo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.otaliastudios.cameraview.demo.bean.LoginRequestBean;
import com.otaliastudios.cameraview.demo.config.Constants;
import com.otaliastudios.cameraview.demo.qqapi.QQlogin;
import com.otaliastudios.cameraview.demo.utils.CustomAgreementDialog;
import com.otaliastudios.cameraview.demo.utils.GetApi;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Splash activity with a 2 seconds delay.
 *
 * Offers the login options (phone, QQ, WeChat, Weibo) and otherwise
 * moves on to {@link PermissionActivity}.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SplashActivity extends AppCompatActivity implements View.OnClickListener,OptionView.Callback{
    /**
     * Pending WeChat ids. onResume treats an empty string as "nothing to send" and resets both to
     * empty after starting an upload.
     */
    private static String unionid="";
    private static String openid="";
    /**
     * Pending QQ id, filled through setQqid. onResume uploads it as login type 2 and then resets
     * it to empty.
     */
    private static String qqid="";
    /**
     * Weibo uid, set in AuthListener.onComplete just before updateuser(3) reads it.
     */
    private static String Weiboid="";
    /**
     * Mode switch: 1 shows the login panel at once and makes loginclose finish without opening
     * PermissionActivity. It is reset to 0 by loginclose, by the back key and by a successful
     * login.
     */
    private static int fromid=0;
    /**
     * Set only by initPermission, which runs only on API 23 and above, so on older devices this
     * stays false.
     */
    private boolean ifpermission=false;

    /**
     * Set to the latest created instance in onCreate. The delayed success step in updateuser
     * finishes it along with this activity.
     */
    public static SplashActivity instance=null;
    public static void setfromid(int fromid)
    {
        SplashActivity.fromid=fromid;
    };
    public static void setOpenid(String str)
    {
        openid=str;

    }
    public static void setUnionid(String str)
    {
        unionid=str;
    }
    public static void setQqid(String str)
    {
        qqid=str;

    }
    private CustomAgreementDialog mDialog;
    /**
     * Assigned only in normal splash mode, so both stay null when fromid is 1; onKeyDown relies on
     * that null check.
     */
    private Runnable runnable;
    private Handler handler;
    private final int mRequestCode = 100;
    /**
     * Permissions checked one by one in initPermission.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };

    /**
     * Holds the permissions from the last check that were not granted; it is cleared before each
     * check.
     */
    List<String> mPermissionList = new ArrayList<>();


    private AuthInfo mAuthInfo;
    /** 主要是用于微博认证、授权等 */
    private SsoHandler mSsoHandler;
    /** 微博授权得到的 Token */
    private Oauth2AccessToken mAccessToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
       // Close and "unlogin" both end up in loginclose; the other four start the matching login
       // flow.
       findViewById(R.id.login_close).setOnClickListener(this);
       findViewById(R.id.unlogin).setOnClickListener(this);
       findViewById(R.id.phonelogin).setOnClickListener(this);
       findViewById(R.id.qqlogin).setOnClickListener(this);
       findViewById(R.id.wechatlogin).setOnClickListener(this);
       findViewById(R.id.weibologin).setOnClickListener(this);
       if(fromid==1)
       {
           // Login-only mode: hide the splash bottom, show the login panel and hide the skip
           // button, since there is nothing to skip to.
           findViewById(R.id.bottom_content).setVisibility(View.GONE);
           findViewById(R.id.loginway).setVisibility(View.VISIBLE);
           findViewById(R.id.unlogin).setVisibility(View.GONE);
       }
       else
       {
           handler=new Handler();
           // The runnable is kept in a field so that a back press within the 2000 ms can cancel it
           // before it opens PermissionActivity.
           handler.postDelayed(runnable=new Runnable() {
               @Override
               public void run() {
                   SharedPreferences mSharedPreferences =getSharedPreferences("userinfo", MODE_PRIVATE);
                   String id=mSharedPreferences.getString("id", null);
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                       initPermission();
                   }
                   // The single & still gives a plain boolean AND here. The login panel appears
                   // only when no user id is stored and not every permission is granted. For
                   // example, with no stored id but all four permissions granted, the else branch
                   // opens PermissionActivity.
                   if(id==null&!ifpermission)
                       {dialog("wen","sss");

                       findViewById(R.id.bottom_content).setVisibility(View.GONE);
                       findViewById(R.id.loginway).setVisibility(View.VISIBLE);

                   }
                   else
                   {
                       Intent permission = new Intent(SplashActivity.this, PermissionActivity.class);
                       startActivity(permission);
                       finish();
                   }
               }
           }, 2000);
       }
         // 将该app注册到微信
        Constants.wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // The Tencent instance is kept in a static field on QQlogin, which qqlogin_cli and the QQ
        // listener then use.
        QQlogin.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        //分别是应用的appkey、应用的回调页(默认:https://api.weibo.com/oauth2/default.html，最好不要修改)、所需权限
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write," +
                        "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
                        "follow_app_official_microblog," + "invitation_write");
        // weibologin_cli and onActivityResult both depend on this handler existing, so it must be
        // created before any button click.
        mSsoHandler = new SsoHandler(this, mAuthInfo);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs one second after every resume. This gives a login flow that has just returned time
        // to fill the static ids. Clearing them right after updateuser is fine because updateuser
        // copies them into the request bean before it returns. The clearing stops a later resume
        // from sending them again.
        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {
                if(openid!="")
                {
                    onloadlottieani();
                    updateuser(1);
                    openid="";
                    unionid="";
                }
                if(qqid!="")
                {
                    onloadlottieani();
                    updateuser(2);
                    qqid="";
                }
            }

        }, 1000);//1秒后执行Runnable中的run方法
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_close:
                loginclose();
                break;
            case R.id.phonelogin:
                phonelogincli(v);
                break;
            case R.id.qqlogin:
                qqlogin_cli();
                break;
            case R.id.wechatlogin:
                wechatlogin_cli();
                break;
            case R.id.weibologin:
                weibologin_cli();
                break;
            case R.id.unlogin:
                loginclose();
                break;
            default:
                break;
        }
    }

    /**
     * In login-only mode LoginActivity is told where it came from. In both cases this screen stays
     * open underneath.
     */
    private void phonelogincli(View v)
    { Log.e("---->","----------->点击手机icon");
        if(fromid==1)
        {
            LoginActivity.setlogin_fromid(1);
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        }
        else
        {startActivity(new Intent(SplashActivity.this, LoginActivity.class));}
    }
    /**
     * In login-only mode it just closes and resets fromid. Otherwise it continues to
     * PermissionActivity as the splash timer would.
     */
    private void loginclose()
    {
        if(fromid==1)
        {
            fromid=0;
            finish();
        }
        else
        { Intent update = new Intent(SplashActivity.this, PermissionActivity.class);
            startActivity(update);
            finish();}
    }
    private void wechatlogin_cli()
    {
        Log.e("----","ssssss");


            // commit writes synchronously, so "status" is stored as "login" before the
            // authorization request leaves the app.
            SharedPreferences mSharedPreferences = this.getSharedPreferences(
                    "weixinlogin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("status", "login");

            editor.commit();
            // 将该app注册到微信
            Constants.wx_api.registerApp("YOUR_WECHAT_APP_ID");

            // 发送授权登录请求
            final SendAuth.Req req = new SendAuth.Req();
            // Nothing in this method reads the reply; the upload happens in onResume once openid
            // has been set through setOpenid.
            req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
            req.state = "none";
            Constants.wx_api.sendReq(req);




    }

private void qqlogin_cli()
{QQlogin.qqlogin_cli(1);}

    /**
     * Every result goes to the Tencent SDK with the shared QQ listener, and then to the Weibo SSO
     * handler. handleResultData is also called for the one request/result code pair checked here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, QQlogin.listener);
        Log.e("--------->","------------------>"+"requestCode" + requestCode);
        // QQ登陆
        if (requestCode == 10100 && resultCode == 11101) {
            Tencent.handleResultData(data, QQlogin.listener);}
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResults
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void weibologin_cli()
    {
        mSsoHandler.authorize(new AuthListener());
    }
    /**
     * Weibo authorization callback. Only a session-valid token leads to an upload; cancel and
     * errors are just logged.
     */
    public class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);

            String phoneNum =  mAccessToken.getPhoneNum();
            // With a valid session the uid becomes Weiboid, the loading animation is shown and
            // login type 3 is uploaded.
            if (mAccessToken.isSessionValid()) {
                Log.e("-------------->", "uid:" +mAccessToken.getUid());
                Weiboid=mAccessToken.getUid();

                onloadlottieani();
                updateuser(3);

            } else {
                Log.e("-------------->", "未拿到微博uid:" );
            }
        }

        @Override
        public void onCancel() {
            Log.e("-------------->", "onCancel:" );
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.e("-------------->", "WeiboException:" +e);

        }
    }

    @Override
    public <T> boolean onValueChanged(Option<T> view, T value, String name) {

        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back resets the mode and removes the pending splash runnable, so that a finished
        // activity does not later start PermissionActivity. The event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fromid=0;

            // handler only exists when the splash delay was scheduled
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }
    /**
     * Example: if only CAMERA is denied, the list ends with one entry and ifpermission becomes
     * false. It becomes true only when the list is empty.
     */
    private void initPermission() {

        mPermissionList.clear();//清空没有通过的权限

        int permissionsLength = permissions.length;
        //逐个判断你要的权限是否已经通过
        for (int i = 0; i < permissionsLength; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);//添加还未授予的权限
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过
            ifpermission=false;
        } else {
            ifpermission=true;
            //说明权限都已经通过
        }

    }
    /**
     * Shows the loading animation while a login upload is running; cancillottieani hides it again
     * on each response path that ends in a result.
     */
    private void onloadlottieani()
    {

        findViewById(R.id.s_animation_view).setVisibility(View.VISIBLE);
    }
    private void cancillottieani()
    {

        findViewById(R.id.s_animation_view).setVisibility(View.GONE);
    }
    /**
     * ban chooses which id goes into the request: 1 sends WeChat unionid and openid, 2 sends the
     * QQ id and 3 sends the Weibo uid. Any other value sends only the stored user id, which is
     * null when none is saved. A new Retrofit service is built on every call.
     */
    private void updateuser(final int ban) {
        SharedPreferences mSharedPreferences =getSharedPreferences("userinfo", MODE_PRIVATE);
        GetApi.BlogService service = new Retrofit.Builder()
                .baseUrl("https://api.splashdemo.example/")
                .build()
                .create(GetApi.BlogService.class);
        LoginRequestBean mLoginRequestBean=new LoginRequestBean();
        String id=mSharedPreferences.getString("id", null);
        Log.e("------>","----------userid:"+ id);
        Log.e("------>","----------unionid:"+ unionid);
        Log.e("------>","----------openid:"+ openid);
        mLoginRequestBean.setId(id);
        if(ban==1)
        {mLoginRequestBean.setUnionid(unionid);
            mLoginRequestBean.setOpenid(openid);}
        else if(ban==2)
        {mLoginRequestBean.setQQid(qqid);
        }
        else if(ban==3){mLoginRequestBean.setWeiboid(Weiboid);}
        final Gson mGson = new Gson();
        // Gson leaves out null fields by default, so an id that was never saved does not appear in
        // the JSON.
        String params=mGson.toJson(mLoginRequestBean);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
        Call<ResponseBody> call =service.upuser(requestBody);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // An empty body counts as a failed login: hide the animation and show the
                    // error dialog.
                    if(response.body()==null){
                        cancillottieani();
                        dialog("温馨提示","登录失败");
                        return;
                    };
                    String body = response.body().string();
                    if(body==null){
                        return;
                    };
                    JSONObject object = new JSONObject(body);
                    int status = (int) object.get("status");
                    Log.e("----", "----------------"+object);
                    // Only status 0 is treated as success; any other value shows the failure
                    // dialog.
                    if (status==0)
                    {
                        // The user info is parsed from its string form. JSON nulls are stored as
                        // null preferences rather than the text "null". String.valueOf turns a
                        // numeric id into text so it can be read back with getString.
                        JSONObject userinfoobject = new JSONObject(object.get("userinfo").toString());
                        SharedPreferences.Editor mSharedPreferencesEditor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                        mSharedPreferencesEditor.putString("id", String.valueOf(userinfoobject.get("id")));
                        mSharedPreferencesEditor.putString("name", userinfoobject.isNull("name") ? null : userinfoobject.getString("name"));
                        mSharedPreferencesEditor.putString("nickName", userinfoobject.isNull("nickName") ? null : userinfoobject.getString("nickName"));
                        mSharedPreferencesEditor.putString("unionid", userinfoobject.isNull("unionid") ? null : userinfoobject.getString("unionid"));
                        mSharedPreferencesEditor.putString("phone", userinfoobject.isNull("phone") ? null : userinfoobject.getString("phone"));
                        mSharedPreferencesEditor.putString("mail", userinfoobject.isNull("mail") ? null : userinfoobject.getString("mail"));
                        mSharedPreferencesEditor.putString("openid", userinfoobject.isNull("openid") ? null : userinfoobject.getString("openid"));
                        mSharedPreferencesEditor.putString("QQid", userinfoobject.isNull("QQid") ? null : userinfoobject.getString("QQid"));
                        mSharedPreferencesEditor.putString("Weiboid", userinfoobject.isNull("Weiboid") ? null : userinfoobject.getString("Weiboid"));
                        // A status of "1" together with the stored id marks the user as logged in.
                        // The onCreate check reads that id on the next launch.
                        mSharedPreferencesEditor.putString("status", "1");
                        mSharedPreferencesEditor.commit();
                        // The animation stays up for three seconds before leaving. In login-only
                        // mode both this activity and instance are finished; in normal mode
                        // PermissionActivity is opened after finishing them.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {


                                        cancillottieani();
                                        if(fromid==1)
                                        {{
                                            setfromid(0);
                                            fromid=0;
                                            finish();
                                            instance.finish();
                                        }
                                        }
                                        else
                                        {       finish();
                                            instance.finish();
                                            Intent permission = new Intent(SplashActivity.this, PermissionActivity.class);
                                            startActivity(permission);
                                        }
                            }

                        }, 3000);//3秒后执行 收起

                    }
                    else
                    {
                        cancillottieani();
                        dialog("温馨提示","登录失败");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancillottieani();
                    dialog("温馨提示","登录失败");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure logs the request as JSON and reports the login as failed.
                Log.e("----错误原因","---->"+mGson.toJson(call.request()));
                cancillottieani();
                dialog("温馨提示","登录失败");

            }
        });
    }
    /**
     * A one-button dialog that back and outside touches cannot close; only its button dismisses
     * it. mDialog is replaced on every call, and the button closes whichever dialog was created
     * last.
     */
    private void dialog(String title,String str)
    {
        mDialog=new CustomAgreementDialog(this,title,str
                ,"我知道了", new View.OnClickListener(){

            @Override
            public void onClick(View v){

                mDialog.dismiss();
            }
        });
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

}
