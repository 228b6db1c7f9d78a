/*
 * Loads a page from the app's assets into the WebView; onCreate calls page() once to build the
 * URL, so a subclass only overrides page() to reuse this screen for another file, and the back
 * button just finishes it.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the user agreement, a page shipped in assets.
 */
public class AbouthuipaiAgreementActivity extends Activity implements View.OnClickListener {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abouthuipai_page);
        findViewById(R.id.page_back).setOnClickListener(this);
        webview = findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/" + page());
    }

    protected String page() {
        return "useragreement.html";
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
