/*
 * Shows an about screen with four tappable entries: back, user agreement, privacy policy and app
 * update. onClick routes each view id to a handler. The two document entries start their own
 * activities. The update entry makes no request; it only opens a fixed notice dialog. Back, either
 * the back entry or the hardware back key, finishes the activity.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.otaliastudios.cameraview.demo.utils.CustomDialog;

public class AbouthuipaiActivity extends Activity implements View.OnClickListener {
    private WebView webview;
    private CustomDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abouthuipai);

        findViewById(R.id.to_useragreement).setOnClickListener(this);
        findViewById(R.id.abouthuipai_back).setOnClickListener(this);
        findViewById(R.id.to_privacypolicy).setOnClickListener(this);
        findViewById(R.id.to_appupdate).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ids not listed in the switch fall through and do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.abouthuipai_back:
                close(view);
                break;
            case R.id.to_useragreement:
                to_useragreement_cli();
                break;
            case R.id.to_privacypolicy:
                to_privacypolicy_cli();
                break;
            case R.id.to_appupdate:
                to_appupdate_cli();
                break;
        }
    }

    private void close(View v) {
        finish();
    }

    private void to_useragreement_cli(){
        startActivity(new Intent(this,AbouthuipaiAgreementActivity.class));
    }

    private void to_privacypolicy_cli(){
        startActivity(new Intent(this,AbouthuipaiprivacyActivity.class));
    }

    private void to_appupdate_cli(){
        dialog("温馨提示","当前已经是最新版本");
    }

    /**
     * Builds a new CustomDialog on every call and replaces mDialog with it, so the button listener
     * always dismisses the most recently shown dialog.
     */
    private void dialog(String title, String body) {
        mDialog = new CustomDialog(this, title, body, "我知道了", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        // Together with setCanceledOnTouchOutside(false), the dialog can only be closed through
        // its single button.
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * The back key finishes the activity before the event is passed on to the superclass.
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
