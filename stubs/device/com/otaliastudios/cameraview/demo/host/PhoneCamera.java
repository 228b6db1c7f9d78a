// Stand-in for the phone's camera driver (a shadow of android.hardware.Camera): both cameras have an
// HDR scene mode and the back one a flash; takePicture hands back a real JPEG of the scene, turned
// upright as the camera's rotation parameter asks, and a one-shot preview callback gets the next
// preview frame (NV21) of the scene as the sensor, mounted at its orientation, sees it.
package com.otaliastudios.cameraview.demo.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private volatile Camera.PreviewCallback oneShot;
    private int cameraId;
    /**
     * Held while a frame is handed to the app. On a phone, encoding a frame takes far longer than
     * the hand-over, so the encoder (PhoneYuvImage) starts only once the hand-over is done.
     */
    static final Object HANDING_OVER = new Object();

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((PhoneCamera) Shadow.extract(camera)).cameraId = cameraId;
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("scene-mode-values", "auto,hdr");
        if (cameraId == 0) {
            parameters.set("flash-mode-values", "off,on,auto,torch");
        }
        return camera;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPictureSize();
        Bitmap picture = scene(size, parameters.getInt("rotation"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        oneShot = callback;
        if (callback == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Matrix sensor = new Matrix();
        sensor.postRotate(-info.orientation);
        Bitmap upright = scene(size, info.orientation);
        byte[] frame = nv21(Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), sensor, true));
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            // a callback that was replaced, or a preview that stopped, gets no frame
            if (oneShot == callback && isPreviewing()) {
                oneShot = null;
                synchronized (HANDING_OVER) {
                    callback.onPreviewFrame(frame, camera);
                }
            }
        });
    }

    /** The scene at a size given in the sensor's frame, for a view turned by degrees from it. */
    private static Bitmap scene(Camera.Size size, int degrees) {
        return degrees % 180 == 0 ? Phone.scene(size.width, size.height) : Phone.scene(size.height, size.width);
    }

    /** The camera's preview format: a full-size luma plane, then interleaved V and U at half size. */
    private static byte[] nv21(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = w * h + (y / 2) * w + x;
                    yuv[i] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    yuv[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
