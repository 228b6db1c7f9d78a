/*
 * Watches each global layout of the activity's decor view and compares the window's visible height
 * with the last height it recorded. A drop of more than KEYBOARD_MIN_HEIGHT calls keyBoardShow
 * with the drop, and a rise of the same size calls keyBoardHide with the rise. After either call
 * the recorded height moves to the new value. setListener creates the watcher and stores the
 * callback, and nothing in the code removes the layout listener.
 */
package com.otaliastudios.cameraview.demo.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard from the visible height of the window: it shrinks when the keyboard
 * shows and grows back when it hides.
 */
public class SoftKeyBoardListener {
    /** Smaller changes are the window's own (e.g. the status bar), not the keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT = 200;
    private final View rootView;
    /**
     * 0 means no layout has been seen yet; otherwise it holds the height at the last reported
     * change.
     */
    private int rootViewVisibleHeight;
    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // The first layout only records the baseline, with no callback.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // Example: baseline 1800, then 1000 with the keyboard up gives a drop of 800 >
                // 200, so keyBoardShow(800) runs and the baseline becomes 1000. A later 1800 gives
                // keyBoardHide(800). Changes of 200 or less keep the old baseline.
                if (rootViewVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT) {
                    onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                } else if (visibleHeight - rootViewVisibleHeight > KEYBOARD_MIN_HEIGHT) {
                    onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        // The callback is stored right after the layout listener is added, before the main thread
        // can run a layout pass.
        new SoftKeyBoardListener(activity).onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
    }
}
