/*
 * Edits the user's nickname. onCreate loads the user id and nickname from the "userinfo"
 * preferences, prefills the text field and raises the soft keyboard. A TextWatcher keeps nickName
 * in step with the field. The submit button posts the id and nickname to the server; when status
 * is 0 the new nickname is saved to the preferences and the screen closes, so
 * PersonalActivity.onResume shows it. Any other outcome shows a notice dialog and leaves the
 * screen open.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.otaliastudios.cameraview.demo.bean.LoginRequestBean;
import com.otaliastudios.cameraview.demo.utils.CustomDialog;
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

public class PersonalNicknameActivity extends Activity implements View.OnClickListener {
    private EditText edittext;
    private CustomDialog mDialog;
    /**
     * Both are loaded in onCreate. nickName is then replaced on every edit, so the button always
     * sends the field's current text; if the user never types, the stored nickname is sent
     * unchanged.
     */
    String user_id= "";
    String nickName="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_nicknameup);
        findViewById(R.id.personal_nick_back).setOnClickListener(this);
        findViewById(R.id.nickname_but).setOnClickListener(this);
        edittext = findViewById(R.id.nickname_edit);
        //设置跳出键盘
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.requestFocus();
        // The keyboard request runs 500 ms later on the main thread, after the layout has been set
        // and focus requested.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)PersonalNicknameActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edittext, 0);
            }
        }, 500);
        SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
        user_id=settings.getString("id", null);
        nickName=settings.getString("nickName", null);
        edittext.setText(nickName);
        // The watcher is attached after setText, so the prefill does not go through it; nickName
        // already holds the stored value at that point.
        edittext.addTextChangedListener(new MyEditTextChangeListener());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.personal_nick_back:
                close(v);
                break;
            case R.id.nickname_but:
                nickname_but_cli();
                break;
        }
    }
    //关闭
    private void close(View view){
        finish();
    }
    /**
     * No length or empty check is done before sending; whatever the field holds is posted with the
     * stored user id.
     */
    private void nickname_but_cli(){
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://m.app.example/").build();
        GetApi.BlogService service = retrofit.create(GetApi.BlogService.class);

        LoginRequestBean user = new LoginRequestBean();
        user.setId(user_id);
        user.setNickname(nickName);
        Gson gson = new Gson();
        String jsonString = gson.toJson(user);
        // 创建 RequestBody，用于封装构建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        Call<ResponseBody> call = service.updatenickname(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                    // Retrofit gives a null body for unsuccessful HTTP responses, which is
                    // reported as a server error.
                    if(response.body() ==null){
                        dialog("温馨提示","服务器出错");
                        return;
                    }
                    String data= response.body().string();
                    if(data==null){
                        dialog("温馨提示","数据出错");
                        return;
                    }
                    JSONObject jsonObject =new JSONObject(data);
                    Log.e("------>返回数据","----->"+data);

                    int status=(int)jsonObject.get("status");
                    // The nickName stored here is the one that was sent, not a value read back
                    // from the response.
                    if(status==0){
                        //切换昵称
                        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                        editor.putString("nickName",nickName);
                        editor.commit();
                        finish();

                    }else {
                        // Any status other than 0 counts as a failure, and the screen stays open
                        // for another attempt.
                        dialog("温馨提示","修改失败");
                    }
                } catch (IOException | JSONException e) {
                    // A failed body read or unparsable JSON shows the data-error notice.
                    e.printStackTrace();
                    dialog("温馨提示","数据出错");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dialog("温馨提示","发送失败");
                Log.e("----错误原因","---->"+gson.toJson(call.request()));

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
     * Only onTextChanged does any work; the other two callbacks are empty.
     */
    public class MyEditTextChangeListener implements TextWatcher {
        private String TAG = getClass().getName();
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // 编辑框内容改变之前触发

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 编辑框内容改变过程中触发
            nickName=s.toString();

        }
        @Override
        public void afterTextChanged(Editable s) {
            // 编辑框内容改变之后触发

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
