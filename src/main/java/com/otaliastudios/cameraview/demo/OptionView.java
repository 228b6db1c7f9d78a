package com.otaliastudios.cameraview.demo;

import androidx.annotation.NonNull;

/**
 * Holds the callback through which a chosen option value is handed to a screen.
 */
public class OptionView {

    public interface Callback {
        <T> boolean onValueChanged(@NonNull Option<T> option, @NonNull T value, @NonNull String name);
    }
}
