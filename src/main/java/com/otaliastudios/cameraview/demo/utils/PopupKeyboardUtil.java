/*
 * Focuses its one EditText and asks the input method manager to show the keyboard for it. Focus
 * comes first because showSoftInput applies to the view that has input focus.
 */
package com.otaliastudios.cameraview.demo.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows the soft keyboard for one field.
 */
public class PopupKeyboardUtil {
    private final EditText editText;

    public PopupKeyboardUtil(EditText editText) {
        this.editText = editText;
    }

    public void showSoftKeyboard() {
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }
}
