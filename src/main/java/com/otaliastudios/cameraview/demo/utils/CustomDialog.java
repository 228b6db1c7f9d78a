/*
 * Keeps the three texts and the click listener from the constructor and applies them only when the
 * dialog builds its view in onCreate, so they cannot change after construction. The button's
 * listener gets the click by itself; nothing here dismisses the dialog, so the listener must do
 * that if it should close.
 */
package com.otaliastudios.cameraview.demo.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.otaliastudios.cameraview.demo.R;

/**
 * A dialog with a title, a body and one button.
 */
public class CustomDialog extends Dialog {
    private final String title;
    private final String body;
    private final String button;
    private final View.OnClickListener listener;

    public CustomDialog(Context context, String title, String body, String button, View.OnClickListener listener) {
        super(context);
        this.title = title;
        this.body = body;
        this.button = button;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws. It removes the window's own title
        // bar, because the layout has its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_body)).setText(body);
        TextView buttonView = (TextView) findViewById(R.id.dialog_button);
        buttonView.setText(button);
        // A null listener leaves the button without a click action.
        buttonView.setOnClickListener(listener);
    }

    /** The back key does not close it. */
    public void setCanotBackPress() {
        // With cancelable false, a touch outside the dialog does not cancel it either.
        setCancelable(false);
    }
}
