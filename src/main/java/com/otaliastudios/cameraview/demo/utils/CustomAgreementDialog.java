package com.otaliastudios.cameraview.demo.utils;

import android.content.Context;
import android.view.View;

/**
 * The dialog that the splash screen shows; it looks and acts as CustomDialog.
 */
public class CustomAgreementDialog extends CustomDialog {

    public CustomAgreementDialog(Context context, String title, String body, String button, View.OnClickListener listener) {
        super(context, title, body, button, listener);
    }
}
