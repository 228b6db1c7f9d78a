// Stand-in for the phone's JPEG encoder of camera frames (a shadow of android.graphics.YuvImage,
// whose compressToJpeg is native): converts the NV21 frame to colour pixels and encodes them.
package com.otaliastudios.cameraview.demo.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class PhoneYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        synchronized (PhoneCamera.HANDING_OVER) {
            // the frame has been handed over
        }
        byte[] yuv = image.getYuvData();
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int i = w * h + (y / 2) * w + (x / 2) * 2;
                int l = 298 * ((yuv[y * w + x] & 0xff) - 16), v = (yuv[i] & 0xff) - 128, u = (yuv[i + 1] & 0xff) - 128;
                int r = PhoneCamera.clamp(l + 409 * v + 128 >> 8);
                int g = PhoneCamera.clamp(l - 100 * u - 208 * v + 128 >> 8);
                int b = PhoneCamera.clamp(l + 516 * u + 128 >> 8);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
