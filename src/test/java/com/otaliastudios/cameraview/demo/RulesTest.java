/*
 * Checks the app's plain helpers under Robolectric: phone-number and verification-code formats,
 * cropping a bitmap to a 9:16 preview ratio and then to a square, and shrinking and
 * Base64-encoding a bitmap for upload.
 */
package com.otaliastudios.cameraview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.otaliastudios.cameraview.demo.utils.CommonUtil;
import com.otaliastudios.cameraview.demo.utils.FormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the login and picture jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void phoneNumberAndCodeFormats() {
        assertTrue(FormatUtil.isMobileNO("13912345678"));
        // 129... is refused, and the next two lines refuse 10 and 12 digits, so only exactly 11
        // digits pass.
        assertFalse(FormatUtil.isMobileNO("12912345678"));
        assertFalse(FormatUtil.isMobileNO("1391234567"));
        assertFalse(FormatUtil.isMobileNO("139123456789"));
        assertTrue(FormatUtil.checkcode("012345"));
        assertFalse(FormatUtil.checkcode("12345"));
        assertFalse(FormatUtil.checkcode("12345a"));
    }

    @Test
    public void cropTakesThePreviewRatioFromTheShorterSide() {
        // PicturePreviewActivity's margin for a 9:16 preview: (shorter - 9/16 * longer) / 2
        Bitmap landscape = CommonUtil.ImageCropWithRect(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888),
                (int) ((300 - 9f / 16 * 400) / 2));
        // The margin is (int)((300 - 225) / 2) = 37, cut from both ends of the shorter side: 300 -
        // 2 * 37 = 226, while the longer side keeps 400.
        assertEquals(400, landscape.getWidth());
        assertEquals(226, landscape.getHeight());
        Bitmap portrait = CommonUtil.ImageCropWithRect(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888),
                (int) ((300 - 9f / 16 * 400) / 2));
        assertEquals(226, portrait.getWidth());
        assertEquals(400, portrait.getHeight());
        // Margin 0 is expected to square the bitmap off at its shorter side.
        Bitmap square = CommonUtil.ImageCropWithRectB(portrait, 0);
        assertEquals(226, square.getWidth());
        assertEquals(226, square.getHeight());
    }

    @Test
    public void uploadIsScaledDownAndEncodedWithoutLineBreaks() {
        Bitmap small = CommonUtil.Imagecompression(Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888));
        // At most 1000 wide with the 2:1 ratio of 3000 x 1500 kept exactly, e.g. 1000 x 500.
        assertTrue(small.getWidth() <= 1000 && small.getWidth() * 1500 == small.getHeight() * 3000);
        String base64 = CommonUtil.bitmapToBase64NONseal(small);
        assertFalse(base64.contains("\n"));
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        // 0xFF 0xD8 opens every JPEG, so the decoded upload is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
