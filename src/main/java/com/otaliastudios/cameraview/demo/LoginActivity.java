/*
 * Runs a two-step SMS login inside one activity. Step one is the phone-number panel (logincontent)
 * and step two is the code panel (checkcode). Text watchers keep phonenum and phonecode current
 * and set the ifnext and iflogin flags, which decide whether the next and login buttons act.
 * getphonecode and checkphonecode post JSON through Retrofit. On success, aftersendcode swaps
 * panels and starts a 60-step countdown driven by MyHandler messages, and checkphonecode stores
 * the returned user fields in the "userinfo" SharedPreferences. The static login_fromid, set from
 * outside through setlogin_fromid, decides whether a successful login just closes or also opens
 * PermissionActivity.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.otaliastudios.cameraview.demo.bean.LoginRequestBean;
import com.otaliastudios.cameraview.demo.utils.CustomDialog;
import com.otaliastudios.cameraview.demo.utils.FormatUtil;
import com.otaliastudios.cameraview.demo.utils.GetApi;
import com.otaliastudios.cameraview.demo.utils.PopupKeyboardUtil;
import com.otaliastudios.cameraview.demo.utils.SoftKeyBoardListener;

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

public class LoginActivity extends Activity implements View.OnClickListener {
    LinearLayout tologin;

    LinearLayout next;

    LinearLayout checkcode;

    LinearLayout login_body;
    LinearLayout logincontent;

    TextView tologin_text;
    TextView next_text;
    TextView countdown_val;
    Button countdown_but;

    PopupKeyboardUtil smallKeyboardUtil;
    private CustomDialog mDialog;
    EditText edittext;
    EditText codeloginval;

    private static int login_fromid=0;//1 返回首页 0为启动页  退出逻辑不相同

    /**
     * True only while the phone field holds text that FormatUtil.isMobileNO accepts; nextway does
     * nothing while it is false.
     */
    boolean ifnext=false;
    /**
     * True only while the code field passes FormatUtil.checkcode; tologin_cli sends nothing unless
     * it is set.
     */
    boolean iflogin=false;
    boolean ifback=false;//记录是否点击返回上个页面

    String phonenum="";//记录手机号码
    String phonecode="";//验证码

    //倒计时
    private static final int START_COUNTING = 0x01;//倒计时标记
    /**
     * Starting value of the countdown; the handler shows it and every value down to 0, so 61 ticks
     * spaced one second apart.
     */
    private static final int COUNT_NUMBER=60;
    /**
     * Created during field initialisation, so it is bound to the thread constructing the activity;
     * it carries both the countdown messages and the delayed keyboard runnable.
     */
    private MyHandler mHandler=new MyHandler();

    /**
     * Static, so the value survives across instances; close and a successful login reset it to 0.
     */
    public static void setlogin_fromid(int id){
        login_fromid=id;
    }

    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case START_COUNTING:
                    // Each START_COUNTING message carries the remaining seconds as a boxed Integer
                    // in obj.
                    int count=(int)msg.obj;
                    countdown_val.setText(count+" s");
                    // Reschedules itself with count-1 after 1000 ms. For example 60 shows "60 s"
                    // and queues 59, and so on. When 0 is shown, the chain stops and the resend
                    // button replaces the counter text.
                    if(count>0){
                        Message mess=mHandler.obtainMessage();//获得一个手柄
                        mess.what=START_COUNTING;
                        mess.obj=count-1;
                        mHandler.sendMessageDelayed(mess,1000);
                    }else{
                        countdown_val.setVisibility(View.GONE);
                        countdown_but.setVisibility(View.VISIBLE);
                        //发送验证码按钮重新启用
                    }
                    break;
            }
        }
    }

    //文本输入监听
    public class MyEditTextChangeListener implements TextWatcher {
        private String TAG = this.getClass().getName();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i("MyEditTextChange", "beforeTextChanged---" + s.toString());

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i("MyEditTextChange", "onTextChanged---" + s.toString());
            phonenum=s.toString();
            ifback=false;//号码改了要重新获取验证码
           // Any edit clears ifback, even one that ends with the same number, so the next tap on
           // next requests a fresh code instead of reusing the previous one.
           if(FormatUtil.isMobileNO(s.toString())){
                next.setBackgroundResource(R.drawable.dialog_backd_on);
                next_text.setTextColor(Color.parseColor("#1A1A1A"));
                ifnext=true;
            }else{
               next.setBackgroundResource(R.drawable.dialog_backd);
               next_text.setTextColor(Color.parseColor("#717171"));
               ifnext=false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Same pattern as the phone watcher, applied to the code field: it keeps phonecode current and
     * enables the login button only while FormatUtil.checkcode accepts the text.
     */
    public class MyEditTextChangeListenerB implements TextWatcher {
        private String TAG = this.getClass().getName();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i("MyEditTextChange", "beforeTextChanged---" + s.toString());

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i("MyEditTextChange", "onTextChanged---" + s.toString());
            phonecode=s.toString();
            if(FormatUtil.checkcode(s.toString())){
                tologin.setBackgroundResource(R.drawable.dialog_backd_on);
                tologin_text.setTextColor(Color.parseColor("#1A1A1A"));
                iflogin=true;
            }else{
                tologin.setBackgroundResource(R.drawable.dialog_backd);
                tologin_text.setTextColor(Color.parseColor("#717171"));
                iflogin=false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Stretches the window to the full display size in pixels before any views are looked up.
        Display m = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.height = m.getHeight();
        p.width = m.getWidth();
        getWindow().setAttributes(p);


        // All six buttons share this activity as listener; onClick dispatches on the view id.
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.close_b).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.countdown_but).setOnClickListener(this);
        findViewById(R.id.tologin).setOnClickListener(this);

        edittext=findViewById(R.id.phoneloginval);
        edittext.setOnClickListener(this);
        // The phone field also gets a popup keyboard from PopupKeyboardUtil, opened by
        // showkeyboard when the field is tapped.
        smallKeyboardUtil=new PopupKeyboardUtil(edittext);
        codeloginval=findViewById(R.id.codeloginval);
        logincontent=findViewById(R.id.logincontent);
        checkcode=findViewById(R.id.checkcode);
        next=findViewById(R.id.next);
        next_text=findViewById(R.id.next_text);
        login_body=findViewById(R.id.login_body);
        tologin=findViewById(R.id.tologin);
        tologin_text=findViewById(R.id.tologin_text);
        countdown_val=findViewById(R.id.countdown_val);
        countdown_but=findViewById(R.id.countdown_but);

        //获取焦点&&弹出键盘
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.requestFocus();
        // Posted through mHandler rather than run at once, so removeCallbacksAndMessages in
        // onDestroy also cancels it if the activity closes within the 500 ms.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edittext, 0);
            }

        }, 500);

        //键盘监听
        SoftKeyBoardListener.setListener(LoginActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // A bottom margin equal to the reported keyboard height lifts login_body above the
                // keyboard; keyBoardHide sets it back to zero.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) login_body.getLayoutParams();
                layoutParams.setMargins(0,0,0,height);
                login_body.setLayoutParams(layoutParams);
            }

            @Override
            public void keyBoardHide(int height) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) login_body.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                login_body.setLayoutParams(layoutParams);
            }
        });

        // The watchers are attached last, after every view they touch (next, next_text, tologin,
        // tologin_text) has been looked up.
        edittext.addTextChangedListener(new MyEditTextChangeListener());
        codeloginval.addTextChangedListener(new MyEditTextChangeListenerB());
    }

    @Override
    public void onClick(View view) {
        // close and close_b both go to close. Tapping the phone field also opens the popup
        // keyboard in addition to normal focus handling.
        switch (view.getId()) {
            case R.id.close:
                close(view);
                break;
            case R.id.close_b:
                close(view);
                break;
            case R.id.next:
                nextway(view);
                break;
            case R.id.phoneloginval:
                showkeyboard();
                break;
            case R.id.back:
                returnback(view);
                break;
            case R.id.countdown_but:
                countdown_but_cli(view);
                break;
            case R.id.tologin:
                tologin_cli(view);
                break;
        }
    }

    /**
     * Resets login_fromid so a later login that nobody configured takes the default path.
     */
    private void close(View v) {
        login_fromid=0;
        finish();
    }

    /**
     * Applies a fixed 650-pixel bottom margin to logincontent before showing the popup keyboard;
     * nothing in this class removes that margin again.
     */
    private void showkeyboard(){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logincontent.getLayoutParams();
        layoutParams.setMargins(0,0,0,650);
        logincontent.setLayoutParams(layoutParams);
        smallKeyboardUtil.showSoftKeyboard();
    }

    /**
     * Three outcomes. A valid number not yet sent requests a code with status 1. A valid number
     * reached through returnback, unchanged since, just slides back to the code panel without a
     * new request. An invalid number does nothing.
     */
    private void nextway(View v){
        if(ifnext&&(!ifback)){
            //请求下一步 获取验证码&显示 需要返回的参数status 1 添加下一步  2 自己点重新获取
            Log.e("------->","----->"+"ceshi");
            getphonecode(phonenum,1);
        }else if(ifnext&&ifback){
            //并未重新请求验证码

            //显示动画
            checkcode.setVisibility(View.VISIBLE);
            logincontent.setVisibility(View.GONE);
            checkcode.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.right_to_center));
            logincontent.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.center_to_left));

            codeloginval.setFocusable(true);
            codeloginval.setFocusableInTouchMode(true);
            codeloginval.requestFocus();

            ((TextView)findViewById(R.id.codetitle)).setText("已发送验证码至 "+phonenum);
            //判断按钮是否可点击
            tologin.setClickable(true);
            next.setClickable(false);
        }
    }

    /**
     * Called only after the server reports status 0. x == 1 means the first send: slide to the
     * code panel and start counting. Any other value means a resend from the code panel: swap the
     * resend button for the counter.
     */
    private void aftersendcode(int x){
        Integer count=COUNT_NUMBER;
        // Drops any pending tick first, so a resend restarts at 60 instead of running a second
        // countdown alongside the first.
        mHandler.removeMessages(START_COUNTING);
        if(x==1){
            //显示动画
            checkcode.setVisibility(View.VISIBLE);
            logincontent.setVisibility(View.GONE);
            checkcode.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.right_to_center));
            logincontent.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.center_to_left));

            codeloginval.setFocusable(true);
            codeloginval.setFocusableInTouchMode(true);
            codeloginval.requestFocus();
            ((TextView)findViewById(R.id.codetitle)).setText("已发送验证码至 "+phonenum);

            Message msg=mHandler.obtainMessage();//获得一个手柄
            msg.what=START_COUNTING;
            msg.obj=count;
            // The 10 ms delay makes the first tick, showing "60 s", appear almost at once.
            mHandler.sendMessageDelayed(msg,10);
        }else{
            //显示倒计时
            countdown_but.setVisibility(View.GONE);
            countdown_val.setVisibility(View.VISIBLE);

            Message mess=mHandler.obtainMessage();//获得一个手柄
            mess.what=START_COUNTING;
            mess.obj=count;
            mHandler.sendMessageDelayed(mess,10);
        }
        //判断按钮是否可点击
        tologin.setClickable(true);
        // Only the panel currently in view keeps a clickable action button; returnback reverses
        // both flags.
        next.setClickable(false);
    }

    /**
     * Slides back to the phone panel without cancelling the countdown. It sets ifback so that, if
     * the number is left untouched, next returns to the code panel without sending another SMS.
     */
    private void returnback(View v){
        //动画
        checkcode.setVisibility(View.GONE);
        logincontent.setVisibility(View.VISIBLE);
        checkcode.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.center_to_right));
        logincontent.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.left_to_center));

        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.requestFocus();

        //判断按钮是否可点击
        tologin.setClickable(false);
        next.setClickable(true);

        //记录
        ifback=true;
    }

    /**
     * Status 2 keeps the user on the code panel; on success only the counter is restarted.
     */
    private void countdown_but_cli(View v){
        //重新获取验证码 不显示验证码页
        getphonecode(phonenum,2);
    }

    /**
     * Does nothing unless the code field last passed FormatUtil.checkcode.
     */
    private void tologin_cli(View v){
        //登陆不符合校验
        if(iflogin){
            checkphonecode(phonenum,phonecode);
        }
    }

    /**
     * getphonecode  获取手机验证码
     * @param phonenum 手机号码
     * @param thisstatus 区分状态 1显示下一步按钮  2，重新获取
     */
    private void getphonecode(String phonenum,int thisstatus){
        // Sends {phone} to the SMS endpoint. The result is handled asynchronously in the callback
        // and passed back through thisstatus to aftersendcode.
        Log.e("---->","手机号"+phonenum);
        // No converter factory is added, so the service methods work with raw OkHttp RequestBody
        // and ResponseBody.
        GetApi.BlogService service = new Retrofit.Builder()
                .baseUrl("https://m.service.example/")//添加服务器的Url 注册登录地址
                .build().create(GetApi.BlogService.class);//BlogService为接口

        final LoginRequestBean loginRequestBean;
        loginRequestBean=new LoginRequestBean();
        loginRequestBean.setPhone(phonenum);
        Gson gson = new Gson();
        String content = gson.toJson(loginRequestBean);

        // The bean is serialised with Gson and sent as a JSON body, so the field names of
        // LoginRequestBean become the JSON keys.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),content);
        Call<ResponseBody> call=service.SendSms(requestBody);
        // enqueue runs the call off the main thread; Retrofit on Android delivers onResponse and
        // onFailure on the main thread, which lets them touch views and show dialogs.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body, for example on a non-2xx HTTP status, is reported as a server
                    // error, and no countdown starts.
                    if(response.body()==null){
                        dialog("温馨提示","服务器出错");
                        return;
                    }
                    String responsestr=response.body().string();
                    if(responsestr==null){
                        dialog("温馨提示","数据出错");
                    }else{
                        JSONObject p=new JSONObject(responsestr); //json转换成object对象
                        Log.e("------>返回数据","----->"+responsestr);
                        // Only status 0 counts as success; any other value shows the send-failed
                        // dialog and leaves the panels unchanged.
                        int status=(int)(p.get("status"));
                        if(status==0){
                            aftersendcode(thisstatus);
                        }else{
                            dialog("温馨提示","验证码发送失败");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog("温馨提示","数据出错");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //发送失败
                dialog("温馨提示","发送失败");
                // Logs the request with the Gson instance from the enclosing method, which the
                // anonymous callback captures.
                Log.e("----错误原因","---->"+gson.toJson(call.request()));
            }
        });

    }

    /**
     * 校验手机验证码
     * @param phonenum
     * @param phonecode
     */
    private void checkphonecode(String phonenum,String phonecode){
        // Sends {phone, sms} to the check endpoint. On status 0 it saves the user profile and
        // closes the login flow; otherwise it shows a failure dialog.
        Log.e("---->","手机号"+phonenum);
        GetApi.BlogService service = new Retrofit.Builder()
                .baseUrl("https://m.service.example/")//添加服务器的Url 注册登录地址
                .build().create(GetApi.BlogService.class);//BlogService为接口

        final LoginRequestBean checkmessageRequestBean;
        checkmessageRequestBean=new LoginRequestBean();
        checkmessageRequestBean.setPhone(phonenum);
        checkmessageRequestBean.setSms(phonecode);
        Gson gson = new Gson();
        String content = gson.toJson(checkmessageRequestBean);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),content);
        Call<ResponseBody> call=service.CheckSms(requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body()==null){
                        dialog("温馨提示","服务器出错");
                        return;
                    }
                    String responsestr=response.body().string();
                    if(responsestr==null){
                        dialog("温馨提示","数据出错");
                    }else{
                        JSONObject p=new JSONObject(responsestr); //json转换成object对象
                        Log.e("------>返回数据","----->"+p);
                        // userinfo is read and parsed before status is compared, so a response
                        // without a parsable userinfo object lands in the JSONException branch and
                        // shows the data-error dialog whatever its status.
                        int status=(int)(p.get("status"));
                        String userinfo=p.get("userinfo").toString();
                        JSONObject userinfojson = new JSONObject(userinfo); //userinfo转换成object对象
                        if(status==0){
                            //验证成功 存储信息为全局变量
                            SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            //将用户信息存储在本地 json转换
                            editor.putString("id", String.valueOf(userinfojson.get("id")));
                            // isNull guards map JSON null or missing keys to a stored null instead
                            // of the text "null". id is the exception: it is stored through
                            // String.valueOf and must be present.
                            editor.putString("name", userinfojson.isNull("name") ? null : userinfojson.getString("name"));
                            editor.putString("nickName", userinfojson.isNull("nickName") ? null : userinfojson.getString("nickName"));
                            editor.putString("unionid", userinfojson.isNull("unionid") ? null : userinfojson.getString("unionid"));
                            editor.putString("phone", userinfojson.isNull("phone") ? null : userinfojson.getString("phone"));
                            editor.putString("mail", userinfojson.isNull("mail") ? null : userinfojson.getString("mail"));
                            editor.putString("QQid", userinfojson.isNull("QQid") ? null : userinfojson.getString("QQid"));
                            editor.putString("Weiboid", userinfojson.isNull("Weiboid") ? null : userinfojson.getString("Weiboid"));
                            editor.putString("status", "1");//是否已登录0为未登录 1为登录
                            // commit writes synchronously on the main thread, so the stored login
                            // state is on disk before the activities below are finished.
                            editor.commit();
                            //打开主界面
                            if(login_fromid==1){
                                //重置
                                SplashActivity.setfromid(0);
                                // Both reset before finishing, so the next login opened without
                                // setlogin_fromid goes down the default branch.
                                login_fromid=0;
                                finish();
                                // Also closes SplashActivity through its static instance
                                // reference. In this branch nothing new is started, leaving
                                // whatever activity sat below.
                                SplashActivity.instance.finish();
                            }else{
                                //跳转主界面
                                finish();
                                SplashActivity.instance.finish();
                                // In the default branch, PermissionActivity is started after both
                                // this activity and the splash are finished.
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, PermissionActivity.class);
                                startActivity(intent);
                            }
                        }else{
                            dialog("温馨提示","验证码校验失败");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog("温馨提示","数据出错");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //校验失败
                dialog("温馨提示","校验失败");
                Log.e("----错误原因","---->"+gson.toJson(call.request()));
            }
        });
    }

    /**
     * Each call builds and shows a new non-cancellable dialog whose single button dismisses it;
     * mDialog always points to the latest one.
     */
    private void dialog(String title, String body) {
        mDialog = new CustomDialog(LoginActivity.this, title, body, "我知道了", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every pending countdown tick and the delayed keyboard runnable, so none of them
        // runs against views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The back key finishes the activity directly without going through close, so login_fromid
     * keeps its current value.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //finish当前activity
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
