/*
 * Lets the user enter a phone number and an SMS code, asks the server to send a code, then sends
 * the number and code back to be checked, saving the phone to the "userinfo" preferences and
 * closing once the server answers status 0. Two text watchers keep phonenum, phonecode and the
 * ifphone/ifcode flags current and restyle the confirm button, and both click handlers act only
 * when those flags allow. After a code is sent, MyHandler runs a countdown by passing itself one
 * message per second until it shows the resend button again. onDestroy clears every message still
 * pending on that handler.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

public class PersonalPhoneActivity extends Activity implements View.OnClickListener {

    /**
     * Starting value of the resend countdown: with one message per second, the resend button comes
     * back after about 60 seconds.
     */
    private static final int COUNT_NUMBER = 60;
    /**
     * The only what code MyHandler acts on; any other message is ignored.
     */
    private static final int START_COUNTING = 1;
    private EditText code_edit;
    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is tied to
     * the thread that creates the activity, and its messages may touch views.
     */
    private MyHandler mHandler = new MyHandler();
    String user_id = "";
    /**
     * Mirrors of the two input fields, written on every keystroke by the watchers and read when
     * the requests are built.
     */
    String phonenum = "";
    String phonecode = "";

    /**
     * Gates for the two buttons: ifphone tracks FormatUtil.isMobileNO(phonenum) and ifcode tracks
     * FormatUtil.checkcode(phonecode), as last set by the watchers.
     */
    boolean ifphone = false;
    boolean ifcode = false;

    /**
     * Holds the most recent dialog so that its own button listener can dismiss it; each dialog()
     * call replaces it.
     */
    private CustomDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_phone);

        findViewById(R.id.phone_back).setOnClickListener(this);
        findViewById(R.id.phone_but).setOnClickListener(this);


        //输入手机号
        edittext = findViewById(R.id.phone_edit);
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.requestFocus();
        code_edit = findViewById(R.id.code_edit);
        next = findViewById(R.id.phone_but);
        phone_but_text = findViewById(R.id.phone_but_text);

        //重新发送验证码
        findViewById(R.id.countdown_but).setOnClickListener(this);
        phone_countdown_val = findViewById(R.id.phone_countdown_val);
        countdown_but = findViewById(R.id.countdown_but);

        //弹出软键盘
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edittext, 0);
            }
        }, 500);
        // Each watcher writes its own field and then re-tests both values, so typing in either box
        // can enable the confirm button.
        edittext.addTextChangedListener(new MyEditTextChangeListener());
        code_edit.addTextChangedListener(new MyEditTextChangeListenerB());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_back:
                close(v);
                break;
            case R.id.phone_but:

                phone_but_cli();
                break;
            case R.id.countdown_but://发送验证码
                countdown_but_cli();
                break;

        }
    }

    private void close(View view) {
        finish();
    }

    /**
     * Taps are ignored with no feedback until both the number and the code pass their format
     * checks.
     */
    private void phone_but_cli() {
        if (ifcode && ifphone) {
            checkcode();

        }
    }

    /**
     * Sending a code needs only a valid number; the code field is not consulted.
     */
    private void countdown_but_cli() {
        if (ifphone) {
            getphonecode(phonenum);
        }
    }

    //发送验证码到手机
    private void getphonecode(String phone) {
        Log.e("---->", "手机号" + phone);
        // A new service is built on every call. No converter factory is added, so bodies go out as
        // a raw RequestBody and come back as a ResponseBody that is parsed by hand.
        GetApi.BlogService service = new Retrofit.Builder()
                .baseUrl("https://m.photo-service.example/")
                .build()
                .create(GetApi.BlogService.class);
        // Only the phone is set, and Gson leaves null fields out of the JSON by default.
        LoginRequestBean requestBean = new LoginRequestBean();
        requestBean.setPhone(phone);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(requestBean);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);

        Call<ResponseBody> call = service.SendSms(requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        dialog("温馨提示", "服务器出错");
                        return;
                    }
                    // string() reads the whole body and may throw IOException, which the catch
                    // below turns into a dialog.
                    String sresult = body.string();
                    if (sresult == null) {
                        dialog("温馨提示", "数据出错");
                        return;
                    }
                    JSONObject jobj = new JSONObject(sresult);
                    Log.e("------>返回数据", "----->" + sresult);
                    // get() throws JSONException when there is no "status" key, which is handled
                    // below; the cast expects an integer value.
                    Integer status = (Integer) jobj.get("status");
                    // Status 0 means sent: the resend button is hidden and the first countdown
                    // message, carrying 60, is posted after 10 ms.
                    if (status == 0) {
                        countdown_but.setVisibility(View.GONE);
                        phone_countdown_val.setVisibility(View.VISIBLE);
                        Message msg = mHandler.obtainMessage();
                        msg.what = START_COUNTING;
                        msg.obj = COUNT_NUMBER;
                        mHandler.sendMessageDelayed(msg, 10);
                    } else {
                        dialog("温馨提示", "验证码发送失败");
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    dialog("温馨提示", "数据出错");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dialog("温馨提示", "发送失败");
                // The failed request is serialised with Gson for the log; no retry is made.
                Log.e("----错误原因", "---->" + gson.toJson(call.request()));

            }
        });

    }

    //验证手机号和验证码是否匹配
    private void checkcode() {
        GetApi.BlogService service = new Retrofit.Builder()
                .baseUrl("https://m.photo-service.example/")
                .build()
                .create(GetApi.BlogService.class);
        SharedPreferences preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Null when no "id" has been stored, in which case Gson omits the id field from the
        // request.
        String userid = preferences.getString("id", null);
        LoginRequestBean requestBean = new LoginRequestBean();
        requestBean.setId(userid);
        requestBean.setPhone(phonenum);
        requestBean.setSms(phonecode);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(requestBean);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);

        Call<ResponseBody> call = service.CheckSms(requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        dialog("温馨提示", "服务器出错");
                        return;
                    }
                    String sresult = body.string();
                    if (sresult == null) {
                        dialog("温馨提示", "数据出错");
                        return;
                    }
                    JSONObject jobj = new JSONObject(sresult);
                    Log.e("------>返回数据", "----->" + sresult);
                    Integer status = (Integer) jobj.get("status");
                    if (status == 0) {
                        //数据保存到sharedPreferences
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("phone", phonenum);
                        editor.commit();
                        finish();
                    } else {
                        dialog("温馨提示", "验证码发送失败");
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    dialog("温馨提示", "数据出错");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dialog("温馨提示", "发送失败");
                Log.e("----错误原因", "---->" + gson.toJson(call.request()));

            }
        });


    }

    /**
     * Builds a single-button CustomDialog whose button only dismisses it; touches outside the
     * dialog do not close it.
     */
    private void dialog(String title, String text) {
        mDialog = new CustomDialog(this, title, text, "我知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);// 点击外部区域不关闭
        mDialog.show();
    }

    /**
     * Each START_COUNTING message carries the seconds left. The handler displays that number and
     * reposts itself with one less after 1000 ms, so 60 shows "60 s" down to "0 s" over 61
     * messages. At 0 it hides the counter and shows the button, now labelled for resending.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 如果收到的消息是开始倒计时
            if (msg.what == START_COUNTING) {
                // 刷新秒数
                int second = (Integer) msg.obj;
                phone_countdown_val.setText(second + " s");
                // 将刷新的秒数重新发回MyHandler
                if (second > 0) {
                    Message message = this.obtainMessage();
                    message.what = START_COUNTING;
                    message.obj = second - 1;
                    this.sendMessageDelayed(message, 1000L);
                } else {
                    phone_countdown_val.setVisibility(View.GONE);
                    countdown_but.setText("重新发送");
                    countdown_but.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and runnable, stopping the countdown chain
        // and the delayed keyboard request from running after the views are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    //键盘返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // finish() is called here, and the key is still handed to super, whose default back
        // handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * View references assigned in onCreate and used by the callbacks, the handler and the
     * watchers.
     */
    private EditText edittext;
    LinearLayout next;
    TextView phone_but_text;
    TextView phone_countdown_val;
    Button countdown_but;


    public class MyEditTextChangeListener implements TextWatcher {
        private String TAG = getClass().getName();

        @Override
        public void beforeTextChanged(CharSequence temp, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence temp, int start, int before,
                                  int count) {
            // Example: a valid number with a code that has not yet passed checkcode sets ifphone
            // true, keeps the button grey and leaves ifcode as the other watcher last set it. An
            // invalid number sets ifphone false, and only when both pass is the button
            // highlighted.
            phonenum = temp.toString();
            if (FormatUtil.checkcode(phonecode) && FormatUtil.isMobileNO(phonenum)) {
                ifcode = true;
                ifphone = true;
                next.setBackgroundResource(R.drawable.dialog_backd_on);
                phone_but_text.setTextColor(Color.parseColor("#1A1A1A"));
            } else if (FormatUtil.isMobileNO(phonenum)) {
                next.setBackgroundResource(R.drawable.dialog_backd);
                phone_but_text.setTextColor(Color.parseColor("#717171"));
                ifphone = true;
            } else {
                next.setBackgroundResource(R.drawable.dialog_backd);
                phone_but_text.setTextColor(Color.parseColor("#717171"));
                ifphone = false;
            }

        }

        @Override
        public void afterTextChanged(Editable temp) {
        }

    }

    public class MyEditTextChangeListenerB implements TextWatcher {
        private String TAG = getClass().getName();

        @Override
        public void beforeTextChanged(CharSequence temp, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence temp, int start, int before,
                                  int count) {
            // Mirror of the phone watcher: a passing code with an invalid number sets ifcode true
            // without changing ifphone, and a failing code sets ifcode false.
            phonecode = temp.toString();
            if (FormatUtil.checkcode(phonecode) && FormatUtil.isMobileNO(phonenum)) {
                ifcode = true;
                ifphone = true;
                next.setBackgroundResource(R.drawable.dialog_backd_on);
                phone_but_text.setTextColor(Color.parseColor("#1A1A1A"));
            } else if (FormatUtil.checkcode(phonecode)) {
                next.setBackgroundResource(R.drawable.dialog_backd);
                phone_but_text.setTextColor(Color.parseColor("#717171"));
                ifcode = true;
            } else {
                next.setBackgroundResource(R.drawable.dialog_backd);
                phone_but_text.setTextColor(Color.parseColor("#717171"));
                ifcode = false;
            }
        }

        @Override
        public void afterTextChanged(Editable temp) {
        }

    }

}
