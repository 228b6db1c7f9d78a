/*
 * Wraps each CameraView setter in its own class, so a caller holding an Option<T> and a value of T
 * can apply any setting through one set call, such as one received through
 * OptionView.Callback.onValueChanged. Most subclasses pass the value straight through. Width and
 * Height go through the view's layout params, PreviewFrameRate widens the int to a float, and
 * Engine closes and reopens an open camera around the change. The five gesture options share
 * GestureOption, which fixes the Gesture at construction and maps it to the chosen GestureAction.
 */
package com.otaliastudios.cameraview.demo;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

/**
 * One camera setting. set() applies a value of it to the CameraView.
 */
public abstract class Option<T> {

    /**
     * Applies value to view at once; both arguments are marked non-null, and no subclass checks
     * for null.
     */
    public abstract void set(@NonNull CameraView view, @NonNull T value);

    public static class Width extends Option<Integer> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Integer value) {
            // getLayoutParams is null until the view has been given params by a parent layout, so
            // this expects a view that is already in a layout.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The value may be a pixel size or a LayoutParams constant such as MATCH_PARENT (-1)
            // or WRAP_CONTENT (-2).
            params.width = value;
            // Changing the field alone does not re-layout the view; setting the params back
            // requests a new layout.
            view.setLayoutParams(params);
        }
    }

    public static class Height extends Option<Integer> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Integer value) {
            // Same steps as Width, on the height field.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = value;
            view.setLayoutParams(params);
        }
    }

    /**
     * The library type is written out in full because the simple name Mode here means this nested
     * class.
     */
    public static class Mode extends Option<com.otaliastudios.cameraview.controls.Mode> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Mode value) {
            view.setMode(value);
        }
    }

    public static class Engine extends Option<com.otaliastudios.cameraview.controls.Engine> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Engine value) {
            // CameraView changes its engine only while it is closed.
            boolean opened = view.isOpened();
            // Example: with the camera open, the calls run close, setEngine, open. With it closed,
            // only setEngine runs and the camera stays closed.
            if (opened) view.close();
            view.setEngine(value);
            if (opened) view.open();
        }
    }

    public static class Preview extends Option<com.otaliastudios.cameraview.controls.Preview> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Preview value) {
            view.setPreview(value);
        }
    }

    public static class Flash extends Option<com.otaliastudios.cameraview.controls.Flash> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Flash value) {
            view.setFlash(value);
        }
    }

    public static class WhiteBalance extends Option<com.otaliastudios.cameraview.controls.WhiteBalance> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.WhiteBalance value) {
            view.setWhiteBalance(value);
        }
    }

    public static class Hdr extends Option<com.otaliastudios.cameraview.controls.Hdr> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Hdr value) {
            view.setHdr(value);
        }
    }

    public static class PictureMetering extends Option<Boolean> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Boolean value) {
            view.setPictureMetering(value);
        }
    }

    public static class PictureSnapshotMetering extends Option<Boolean> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Boolean value) {
            view.setPictureSnapshotMetering(value);
        }
    }

    public static class PictureFormat extends Option<com.otaliastudios.cameraview.controls.PictureFormat> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.PictureFormat value) {
            view.setPictureFormat(value);
        }
    }

    public static class PreviewFrameRate extends Option<Integer> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Integer value) {
            // The setter takes a float, so the boxed Integer is widened, e.g. 30 becomes 30.0f.
            view.setPreviewFrameRate((float) value);
        }
    }

    public static class VideoCodec extends Option<com.otaliastudios.cameraview.controls.VideoCodec> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.VideoCodec value) {
            view.setVideoCodec(value);
        }
    }

    public static class Audio extends Option<com.otaliastudios.cameraview.controls.Audio> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Audio value) {
            view.setAudio(value);
        }
    }

    /** A gesture option maps its gesture to the chosen action. */
    private static class GestureOption extends Option<GestureAction> {
        /**
         * Fixed for the object's lifetime; every set call maps this same gesture.
         */
        private final Gesture gesture;

        /**
         * Called only by the five subclasses below, each passing its own Gesture constant.
         */
        GestureOption(Gesture gesture) {
            this.gesture = gesture;
        }

        @Override
        public void set(@NonNull CameraView view, @NonNull GestureAction value) {
            // Only the gesture given at construction is mapped; the chosen action is the one thing
            // set changes.
            view.mapGesture(gesture, value);
        }
    }

    public static class Pinch extends GestureOption {
        public Pinch() {
            // This class and the four after it differ only in the Gesture they pass up.
            super(Gesture.PINCH);
        }
    }

    public static class HorizontalScroll extends GestureOption {
        public HorizontalScroll() {
            super(Gesture.SCROLL_HORIZONTAL);
        }
    }

    public static class VerticalScroll extends GestureOption {
        public VerticalScroll() {
            super(Gesture.SCROLL_VERTICAL);
        }
    }

    public static class Tap extends GestureOption {
        public Tap() {
            super(Gesture.TAP);
        }
    }

    public static class LongTap extends GestureOption {
        public LongTap() {
            super(Gesture.LONG_TAP);
        }
    }

    public static class FrameProcessingFormat extends Option<Integer> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Integer value) {
            // The int is passed through unchanged; which format codes are accepted is up to
            // CameraView.
            view.setFrameProcessingFormat(value);
        }
    }

    public static class Grid extends Option<com.otaliastudios.cameraview.controls.Grid> {
        @Override
        public void set(@NonNull CameraView view, @NonNull com.otaliastudios.cameraview.controls.Grid value) {
            view.setGrid(value);
        }
    }

    public static class GridColor extends Option<Integer> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Integer value) {
            // An int color such as one from Color.parseColor.
            view.setGridColor(value);
        }
    }

    public static class UseDeviceOrientation extends Option<Boolean> {
        @Override
        public void set(@NonNull CameraView view, @NonNull Boolean value) {
            view.setUseDeviceOrientation(value);
        }
    }
}
