/*
 * Settings screen that shows whether a user id is stored and four switches whose states live in
 * the "camerasetting" preferences as the strings "1" and "0". Both onCreate and onResume reload
 * the login state and the switch states from preferences. A switch click flips the matching
 * private flag and commits the new string. The login row opens the personal screen or the splash
 * screen depending on the stored id.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

public class SetActivity extends Activity implements View.OnClickListener {

    private Switch checksound;
    private Switch checkresolution;
    private Switch checkinfo;
    private Switch checknoticce;
    /**
     * Set by getuserinfo; decides which screen the personal-centre row opens.
     */
    private boolean iflogin = false;
    /**
     * Each flag is true while its switch is unchecked, which is the state used when the key is
     * missing. A click while the flag is true stores "1", matching the switch turning on.
     */
    private boolean ifchecksound = true;
    private boolean ifcheckresolution = true;
    private boolean ifcheckinfo = true;
    private boolean ifchecknoticce = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.set_topersonal).setOnClickListener(this);//到个人中心点击事件
        findViewById(R.id.checksound).setOnClickListener(this);//开启音效
        checksound = findViewById(R.id.checksound);
        findViewById(R.id.checkresolution).setOnClickListener(this);//开启分辨率
        checkresolution = findViewById(R.id.checkresolution);
        findViewById(R.id.checkinfo).setOnClickListener(this);//开启信息
        checkinfo = findViewById(R.id.checkinfo);
        findViewById(R.id.checknoticce).setOnClickListener(this);//开启通知
        checknoticce = findViewById(R.id.checknoticce);
        findViewById(R.id.to_abouthuipai).setOnClickListener(this);//关于页面

        getuserinfo();
        getcamerasetting();

    }

    /**
     * Reloading here lets the screen show values that other screens changed while this one was in
     * the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        getuserinfo();
        getcamerasetting();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                close(v);
                break;
            case R.id.set_topersonal:
                set_topersonal(v);//到个人中心
                break;
            case R.id.checksound:
                checksound_cli();
                break;
            case R.id.checkresolution:
                checkresolution_cli();
                break;
            case R.id.checkinfo:
                checkinfo_cli();
                break;
            case R.id.checknoticce:
                checknoticce_cli();
                break;
            case R.id.to_abouthuipai:
                to_abouthuipai_cli();
                break;
        }
    }


    private void close(View view) {
        finish();
    }

    /**
     * A stored id leads to PersonalActivity. Otherwise SplashActivity.setfromid(1) is called
     * before SplashActivity is started.
     */
    private void set_topersonal(View view) {

        if (iflogin) {
            Intent intent = new Intent(SetActivity.this, PersonalActivity.class);
            startActivity(intent);
        } else {
            SplashActivity.setfromid(1);
            Intent intent = new Intent(SetActivity.this, SplashActivity.class);
            startActivity(intent);
        }

    }

    private void getuserinfo() {
        TextView set_logintext = findViewById(R.id.set_logintext);
        //获取个人数据并显示
        SharedPreferences preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        // Login is judged only by whether an "id" key exists in "userinfo", whatever its value.
        String userid = preferences.getString("id", null);
        if (userid != null) {
            iflogin = true;
            set_logintext.setText("个人中心");
        } else {
            iflogin = false;
            set_logintext.setText("登录");
        }


    }

    /**
     * Example: with the flag true (switch unchecked), a click sets it false and commits "1"; the
     * next click sets it true and commits "0". The commit is synchronous.
     */
    private void checksound_cli() {
        SharedPreferences preferences = getSharedPreferences("camerasetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (ifchecksound) {
            ifchecksound = false;
            editor.putString("ifchecksound", "1");
        } else {
            ifchecksound = true;
            editor.putString("ifchecksound", "0");

        }
        editor.commit();
    }


    /**
     * Same toggle pattern as the sound switch, under the key "ifcheckresolution".
     */
    private void checkresolution_cli() {
        SharedPreferences preferences = getSharedPreferences("camerasetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (ifcheckresolution) {
            ifcheckresolution = false;
            editor.putString("ifcheckresolution", "1");
        } else {
            ifcheckresolution = true;
            editor.putString("ifcheckresolution", "0");

        }
        editor.commit();
    }


    /**
     * Same toggle pattern, under the key "ifcheckinfo".
     */
    private void checkinfo_cli() {
        SharedPreferences preferences = getSharedPreferences("camerasetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (ifcheckinfo) {
            ifcheckinfo = false;
            editor.putString("ifcheckinfo", "1");
        } else {
            ifcheckinfo = true;
            editor.putString("ifcheckinfo", "0");

        }
        editor.commit();
    }


    /**
     * Same toggle pattern, under the key "ifchecknoticce".
     */
    private void checknoticce_cli() {
        SharedPreferences preferences = getSharedPreferences("camerasetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (ifchecknoticce) {
            ifchecknoticce = false;
            editor.putString("ifchecknoticce", "1");
        } else {
            ifchecknoticce = true;
            editor.putString("ifchecknoticce", "0");

        }
        editor.commit();
    }


    /**
     * For each key, a missing value or anything other than "1" shows the switch unchecked and sets
     * its flag true. "1" shows it checked and sets the flag false, keeping the flags in step with
     * the click handlers.
     */
    private void getcamerasetting() {

        //获取相机设置并显示
        SharedPreferences preferences = getSharedPreferences("camerasetting", Context.MODE_PRIVATE);
        // A null default separates a key that was never written from a stored "0", though the two
        // end up displayed the same.
        String ifchecksounds = preferences.getString("ifchecksound", null);
        String ifcheckresolutions = preferences.getString("ifcheckresolution", null);
        String ifcheckinfos = preferences.getString("ifcheckinfo", null);
        String ifchecknoticces = preferences.getString("ifchecknoticce", null);

        //声音
        if (ifchecksounds == null) {
            ifchecksound = true;
            checksound.setChecked(false);
        } else if (ifchecksounds == "1" || ifchecksounds.equals("1")) {
            ifchecksound = false;
            checksound.setChecked(true);
        } else {
            ifchecksound = true;
            checksound.setChecked(false);

        }


        //分辨率
        if (ifcheckresolutions == null) {
            ifcheckresolution = true;
            checkresolution.setChecked(false);
        } else if (ifcheckresolutions == "1" || ifcheckresolutions.equals("1")) {
            ifcheckresolution = false;
            checkresolution.setChecked(true);
        } else {
            ifcheckresolution = true;
            checkresolution.setChecked(false);

        }


        //其它信息
        if (ifcheckinfos == null) {
            ifcheckinfo = true;
            checkinfo.setChecked(false);
        } else if (ifcheckinfos == "1" || ifcheckinfos.equals("1")) {
            ifcheckinfo = false;
            checkinfo.setChecked(true);
        } else {
            ifcheckinfo = true;
            checkinfo.setChecked(false);

        }


        //通知
        if (ifchecknoticces == null) {
            ifchecknoticce = true;
            checknoticce.setChecked(false);
        } else if (ifchecknoticces == "1" || ifchecknoticces.equals("1")) {
            ifchecknoticce = false;
            checknoticce.setChecked(true);
        } else {
            ifchecknoticce = true;
            checknoticce.setChecked(false);

        }

    }


    /**
     * Opens AbouthuipaiActivity on top of this screen without finishing it.
     */
    private void to_abouthuipai_cli() {
        Intent intent = new Intent(SetActivity.this, AbouthuipaiActivity.class);
        startActivity(intent);
    }


    //键盘返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // finish() is called here, and the key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }
}
