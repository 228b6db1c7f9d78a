package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands on to the camera. CameraActivity asks for the permissions itself, and shows its first-run
 * tutorial after that request, so nothing is asked here.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(PermissionActivity.this, CameraActivity.class));
        finish();
    }
}
