/*
 * Shows the signed-in user's profile from the "userinfo" preferences and lets the user link a
 * WeChat, QQ or Weibo account through three switches. A switch click starts that platform's
 * authorization. WeChat and QQ ids arrive through the public static setters and are picked up by
 * onResume one second after the screen resumes; Weibo's uid arrives through AuthListener.
 * updateuser posts the linked id with the stored user id to the server and, on success, rewrites
 * the stored profile, which getbindstatus then turns into switch states. The three boolean flags
 * stop a second authorization from starting while one is pending.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.otaliastudios.cameraview.demo.bean.LoginRequestBean;
import com.otaliastudios.cameraview.demo.config.Constants;
import com.otaliastudios.cameraview.demo.qqapi.QQlogin;
import com.otaliastudios.cameraview.demo.utils.CustomDialog;
import com.otaliastudios.cameraview.demo.utils.GetApi;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PersonalActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance never clears a newer one.
     */
    public static PersonalActivity instance;
    /**
     * Set by getuserinfo: true when a non-empty phone number is stored, false otherwise.
     */
    private boolean ifhasphone=false;
    private Switch weixin_check;
    private Switch qq_check;
    private Switch weibo_check;
    /**
     * Mirror the three switches. Each is set to true as soon as an authorization starts, so a
     * second click shows the notice dialog instead of starting another request. getbindstatus
     * resets them from the stored ids, and a "taken" reply from the server sets the matching flag
     * back to false.
     */
    private boolean ifweixin_check=false;
    private boolean ifqq_check=false;
    private boolean ifweibo_check=false;
    /**
     * These are static so the setters can fill them without a reference to the activity. onResume
     * reads openid, unionid and qqid and empties them after use. Weiboid is written by
     * AuthListener and has no setter.
     */
    private static String openid="";
    private static String unionid="";
    private static String qqid="";
    private static String Weiboid="";
    public static void setOpenid(String openid) {
        PersonalActivity.openid = openid;
    }
    public static void setUnionid(String unionid) {
        PersonalActivity.unionid = unionid;
    }
    public static void setQqid(String qqid) {
        PersonalActivity.qqid = qqid;
    }
    /**
     * Holds the most recently opened notice dialog, so its button can dismiss it.
     */
    private CustomDialog mDialog;
    // 认证信息
    private AuthInfo mAuthInfo;
    /**
     * Stays null until the first Weibo click; onActivityResult only forwards results to it once it
     * exists.
     */
    private SsoHandler mSsoHandler;
    private Oauth2AccessToken mAccessToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance =this;
        setContentView(R.layout.activity_personal);
        findViewById(R.id.personal_back).setOnClickListener(this);
        findViewById(R.id.personal_outlogin).setOnClickListener(this);
        findViewById(R.id.tonickname).setOnClickListener(this);
        findViewById(R.id.tophone).setOnClickListener(this);
        findViewById(R.id.weixin_check).setOnClickListener(this);
        findViewById(R.id.qq_check).setOnClickListener(this);
        findViewById(R.id.weibo_check).setOnClickListener(this);
        weixin_check = findViewById(R.id.weixin_check);
        qq_check = findViewById(R.id.qq_check);
        weibo_check = findViewById(R.id.weibo_check);
        // getbindstatus calls setChecked on the Switch fields, so it must run after they are
        // assigned above.
        getuserinfo();
        getbindstatus();
        //QQ
        QQlogin.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Re-reading the preferences here means a nickname committed by PersonalNicknameActivity
        // shows as soon as the user comes back to this screen.
        getuserinfo();
        getbindstatus();
        // After a one-second delay on the main thread, each pending id is bound. For WeChat, the
        // overlay is shown and updateuser(1) runs, then openid and unionid are emptied so the next
        // resume does not bind again. updateuser copies the ids into its request object before
        // returning, so clearing them right afterwards does not change what is sent. QQ follows
        // the same steps with type 2 and qqid.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.e("---->","------openid"+openid);
                Log.e("---->","------qqid"+openid);
                if(openid!=""){
                    onloadlottieani();
                    updateuser(1);
                    openid="";
                    unionid="";
                }
                if(qqid!=""){
                    onloadlottieani();
                    updateuser(2);
                    qqid="";
                }
            }
        }, 1000);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.personal_back:
                close(v);
                break;
            case R.id.tonickname:
                tonickname();
                break;
            case R.id.tophone:
                tophone();
                break;
            case R.id.personal_outlogin:
                outlogin();
                break;
            case R.id.weixin_check:
                weixin_check_cli();
                break;
            case R.id.qq_check:
                qq_check_cli();
                break;
            case R.id.weibo_check:
                weibo_check_cli();
                break;


        }
    }
    //关闭
    private void close(View view){
        finish();

    }
    //退出登录
    private void outlogin(){
        // Clears the whole "userinfo" file, including the user id and the third-party ids that
        // updateuser and getbindstatus read.
        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
        // commit writes synchronously, so the cleared file is on disk before the activity
        // finishes.
        editor.clear();
        editor.commit();
        finish();

    }
    //修改昵称
    private void tonickname(){
        startActivity(new Intent(this, PersonalNicknameActivity.class));

    }
    //获取用户信息
    private void getuserinfo(){
        // The value stored under "name" is the one shown in the personal_id view.
        SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
        String id=settings.getString("name",null);
        String nickname=settings.getString("nickName",null);
        String phone=settings.getString("phone",null);
        TextView idview= findViewById(R.id.personal_id);
        TextView nicknameview= findViewById(R.id.personal_nickname);
        TextView phoneview= findViewById(R.id.person_phonenum);
        idview.setText(id);
        nicknameview.setText(nickname);
        ImageView imagetip= findViewById(R.id.person_tip);
        // A null or empty stored phone shows the red bind prompt and the tip icon and sets
        // ifhasphone to false. Any other value is shown in grey with the tip hidden.
        if(phone!="" && phone!=null && !phone.equals("")){
            phoneview.setText(phone);

            phoneview.setTextColor(Color.parseColor("#B4B4B4"));
            imagetip.setVisibility(View.GONE);
            ifhasphone=true;
        }else{
            phoneview.setText("绑定手机号");
            phoneview.setTextColor(Color.parseColor("#FC4444"));
            imagetip.setVisibility(View.VISIBLE);
            ifhasphone=false;
        }
    }
    //绑定手机号
    private void tophone(){
        startActivity(new Intent(this, PersonalPhoneActivity.class));
    }
    //获取绑定情况
    private void getbindstatus() {
        // Each switch is checked only when its id key holds a non-empty string: "unionid" for
        // WeChat, "Weiboid" for Weibo and "QQid" for QQ. Failure paths call this to roll back a
        // switch the user toggled but that never got bound.
        SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
        String id_weixin=settings.getString("unionid",null);
        String id_weibo=settings.getString("Weiboid",null);
        String id_qq=settings.getString("QQid",null);
        if(id_weixin!="" && id_weixin!=null && !id_weixin.equals("")){
            weixin_check.setChecked(true);
            ifweixin_check=true;

        }else{
            ifweixin_check=false;
            weixin_check.setChecked(false);
        }
        if(id_weibo!="" && id_weibo!=null && !id_weibo.equals("")){
            weibo_check.setChecked(true);
            ifweibo_check=true;
        }else{
            weibo_check.setChecked(false);
            ifweibo_check=false;
        }
        if(id_qq!="" && id_qq!=null && !id_qq.equals("")){
            qq_check.setChecked(true);
            ifqq_check=true;
        }else{
            qq_check.setChecked(false);
            ifqq_check=false;
        }
    }
    //微信
    private void weixin_check_cli(){
        if(!ifweixin_check){
            // Writes status "person" into the "weixinlogin" preferences just before the WeChat
            // auth request is sent.
            SharedPreferences.Editor editor_weixin = getSharedPreferences("weixinlogin", MODE_PRIVATE).edit();
            editor_weixin.putString("status","person");
            editor_weixin.commit();
            // The flag is raised before the request is sent. If the user backs out, it stays true
            // until getbindstatus runs again in onResume.
            ifweixin_check=true;
            Constants.wx_api.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
            req.state = "none";
            Constants.wx_api.sendReq(req);
        }else{
            dialog("温馨提示","暂不支持解绑，请联系客服");
            // A Switch has already toggled itself by the time onClick runs, so it is forced back
            // on here. The same applies in the QQ and Weibo handlers.
            weixin_check.setChecked(true);
        }

    }
    //QQ登录
    private void qq_check_cli(){
        if(!ifqq_check){
            ifqq_check=true;
            // QQ results come back through onActivityResult, which passes them to
            // QQlogin.listener.
            QQlogin.qqlogin_cli(2);


        }else{
            dialog("温馨提示","暂不支持解绑，请联系客服");
            qq_check.setChecked(true);
        }
    }
    //微博登录
    private void weibo_check_cli(){
        Log.e("---------->","点击微博"+ifweibo_check);
        if(!ifweibo_check){
            ifweibo_check=true;

            // The key, redirect URL and scope list are sent with the Weibo authorization request.
            // mSsoHandler is kept in a field so onActivityResult can pass it the SSO result.
            mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            mSsoHandler = new SsoHandler(this, mAuthInfo);
            mSsoHandler.authorize(new AuthListener());

        }else{
            dialog("温馨提示","暂不支持解绑，请联系客服");
            weibo_check.setChecked(true);
        }
    }
    //微博登录返回操作
    public class AuthListener implements  WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            mAccessToken.getPhoneNum();
            if (mAccessToken.isSessionValid()) {
                Log.e("-------------->","uid:"+mAccessToken.getUid());
                // The uid is kept in the static Weiboid, which updateuser(3) reads when it builds
                // the request.
                Weiboid=mAccessToken.getUid();
                onloadlottieani();
                updateuser(3);
            } else {
                Log.e("-------------->","未拿到微博uid:");
            }
        }
        @Override
        public void onCancel() {
            Log.e("-------------->", "onCancel:");
        }
        @Override
        public void onWeiboException(WeiboException e) {
            Log.e("-------------->", "WeiboException:" + e);

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the Tencent SDK first. When requestCode is 10100 and
        // resultCode is 11101, the data is also passed to Tencent.handleResultData.
        super.onActivityResult(requestCode, resultCode, data);

        //QQ
        Tencent.onActivityResultData(requestCode, resultCode, data, QQlogin.listener);
        Log.e("--------->","------------------>requestCode"+requestCode);
        if (requestCode == 10100) {
            if (resultCode == 11101) {
                Tencent.handleResultData(data, QQlogin.listener);
            }
        }
        //微博
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    //绑定第三方账号
    private void updateuser(int type){
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://m.app.example/").build();
        GetApi.BlogService service = retrofit.create(GetApi.BlogService.class);
        SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
        String userid=settings.getString("id", null);
        LoginRequestBean user = new LoginRequestBean();
        Log.e("------>","----------userid:"+userid);
        Log.e("------>","----------unionid:"+unionid);
        Log.e("------>","----------openid:"+openid);
        user.setId(userid);
        if(type==1){
            user.setUnionid(unionid);
            user.setOpenid(openid);
        }else if(type==2){
            user.setQQid(qqid);
        }else if(type==3){
            user.setWeiboid(Weiboid);
        }

        Gson gson = new Gson();
        String jsonString = gson.toJson(user);
        // 创建 RequestBody，用于封装构建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        Call<ResponseBody> call = service.upuser(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                    // Retrofit gives a null body for unsuccessful HTTP responses. In that case the
                    // overlay is hidden, the switches are restored from the stored ids and a
                    // failure notice is shown.
                    if(response.body() ==null){
                        cancillottieani();
                        getbindstatus();
                        dialog("温馨提示","绑定失败");
                        return;
                    }
                    String data= response.body().string();
                    if(data==null){
                        return;
                    }
                    JSONObject jsonObject =new JSONObject(data);
                    int status=(int)jsonObject.get("status");
                    Log.e("----","----------------"+jsonObject);
                    // On success the server's userinfo replaces every stored profile key and marks
                    // status "1". getbindstatus later derives the switch states from these same
                    // keys.
                    if(status==0){
                        //绑定成功
                        JSONObject userinfo = new JSONObject(jsonObject.get("userinfo").toString());
                        // id is read as a plain Object and stored through String.valueOf, so both
                        // numeric and string ids are saved as text; for example, 42 is stored as
                        // "42".
                        Object id=userinfo.get("id");
                        // isNull is true both for a missing key and for JSON null. Such values are
                        // stored as null instead of getString's text "null", which keeps
                        // getbindstatus treating them as unbound.
                        String name=userinfo.isNull("name") ? null : userinfo.getString("name");
                        String nickName=userinfo.isNull("nickName") ? null : userinfo.getString("nickName");
                        // These locals shadow the static unionid and openid, so the static fields
                        // are not changed here.
                        String unionid=userinfo.isNull("unionid") ? null : userinfo.getString("unionid");
                        String openid=userinfo.isNull("openid") ? null : userinfo.getString("openid");
                        String phone=userinfo.isNull("phone") ? null : userinfo.getString("phone");
                        String mail=userinfo.isNull("mail") ? null : userinfo.getString("mail");
                        String qqid1=userinfo.isNull("QQid") ? null : userinfo.getString("QQid");
                        String weiboidid=userinfo.isNull("Weiboid") ? null : userinfo.getString("Weiboid");
                        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                        editor.putString("id",String.valueOf(id));
                        editor.putString("name",name);
                        editor.putString("nickName",nickName);
                        editor.putString("unionid",unionid);
                        editor.putString("openid",openid);
                        editor.putString("phone",phone);
                        editor.putString("mail",mail);
                        editor.putString("QQid",qqid1);
                        editor.putString("Weiboid",weiboidid);
                        editor.putString("status","1");
                        editor.commit();
                        // The overlay stays up for another three seconds before it is hidden and
                        // the switch for type is checked.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                cancillottieani();
                                if(type==1){
                                    weixin_check.setChecked(true);
                                    ifweixin_check=true;
                                }else if(type==2){
                                    qq_check.setChecked(true);
                                    ifqq_check=true;
                                }else if(type==3){
                                    weibo_check.setChecked(true);
                                    ifweibo_check=true;
                                }
                            }
                        }, 3000);
                    }else if(status==1){
                        //该账号已被占用
                        Log.e("---->","QQ被占用");
                        cancillottieani();
                        dialog("温馨提示","该QQ已被使用");
                        //取消选中
                        if(type==1){
                            weixin_check.setChecked(false);
                            ifweixin_check=false;
                        }else if(type==2){
                            qq_check.setChecked(false);
                            ifqq_check=false;
                        }else if(type==3){
                            weibo_check.setChecked(false);
                            ifweibo_check=false;
                        }
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    cancillottieani();
                    getbindstatus();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network-level failure takes the same rollback path as a null body.
                Log.e("----错误原因", "---->" + gson.toJson(call.request()));
                cancillottieani();
                getbindstatus();
                dialog("温馨提示","绑定失败");

            }
        });
    }
    /**
     * Shows a modal notice with a single confirm button; it cannot be closed by touching outside
     * it.
     */
    private void dialog(String title,String desc){
        mDialog=new CustomDialog(this, title, desc,"我知道了",new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }
    /**
     * Shows the p_animation_view loading view while a bind is in progress; cancillottieani hides
     * it again.
     */
    private void onloadlottieani(){
        FrameLayout p_animation_view = findViewById(R.id.p_animation_view);
        p_animation_view.setVisibility(View.VISIBLE);

    }
    private void cancillottieani(){
        FrameLayout p_animation_view = findViewById(R.id.p_animation_view);
        p_animation_view.setVisibility(View.GONE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, and the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
