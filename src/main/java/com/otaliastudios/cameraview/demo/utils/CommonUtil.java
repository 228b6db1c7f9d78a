package com.otaliastudios.cameraview.demo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtil {

    // 上传前压缩：长边不超过 1000 px
    private static final int MAX_UPLOAD_SIDE = 1000;

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that its longer side is at most
     * MAX_UPLOAD_SIDE. Smaller bitmaps are returned as they are.
     */
    public static Bitmap Imagecompression(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max <= MAX_UPLOAD_SIDE) return bitmap;
        float scale = (float) MAX_UPLOAD_SIDE / max;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
    }

    /**
     * JPEG (quality 90) and base64 without line breaks.
     */
    public static String bitmapToBase64NONseal(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Cuts margin pixels off both ends of the shorter side, as PicturePreviewActivity computes
     * it: a landscape bitmap (height < width) loses rows at the top and bottom, any other bitmap
     * loses columns on the left and right. A margin <= 0 leaves the bitmap unchanged.
     */
    public static Bitmap ImageCropWithRect(Bitmap bitmap, int margin) {
        if (margin <= 0) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (h < w) {
            margin = Math.min(margin, (h - 1) / 2);
            return Bitmap.createBitmap(bitmap, 0, margin, w, h - 2 * margin);
        }
        margin = Math.min(margin, (w - 1) / 2);
        return Bitmap.createBitmap(bitmap, margin, 0, w - 2 * margin, h);
    }

    /**
     * Centred square crop, shrunk by margin pixels on every side (at least 1 px).
     */
    public static Bitmap ImageCropWithRectB(Bitmap bitmap, int margin) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = Math.max(1, Math.min(w, h) - 2 * Math.max(0, margin));
        return Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
    }

    public static Bitmap imageScale(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * A mutable copy of photo with mark drawn in the bottom-right corner.
     */
    public static Bitmap CreateBitmapWithWatermark(Bitmap photo, Bitmap mark) {
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        int pad = Math.min(out.getWidth(), out.getHeight()) / 50;
        new Canvas(out).drawBitmap(mark, out.getWidth() - mark.getWidth() - pad,
                out.getHeight() - mark.getHeight() - pad, null);
        return out;
    }

    /**
     * A copy of photo with the title and the score at the top left and the sentence centred at
     * the bottom. orientation: 0 landscape (text sized from the height), 1 portrait (from the
     * width).
     */
    public static Bitmap CreateBitmapWithText(Bitmap photo, String score, String sentence, String title, int orientation) {
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        float unit = orientation == 0 ? h : w;
        float pad = unit * 0.05f;
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(Math.max(1f, unit * 0.005f), 0, 0, Color.BLACK);
        // 标题
        paint.setTextSize(unit * 0.06f);
        float y = pad - paint.ascent();
        canvas.drawText(title, pad, y, paint);
        // 分数
        y += paint.descent();
        paint.setTextSize(unit * 0.16f);
        paint.setFakeBoldText(true);
        y -= paint.ascent();
        canvas.drawText(score, pad, y, paint);
        // 评语：底部居中，过长时缩小字号
        String text = sentence;
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(unit * 0.045f);
        float textWidth = paint.measureText(text);
        if (textWidth > w - 2 * pad && textWidth > 0) {
            paint.setTextSize(paint.getTextSize() * (w - 2 * pad) / textWidth);
        }
        canvas.drawText(text, w / 2f, h - pad - paint.descent(), paint);
        return out;
    }

    /**
     * Saves the bitmap as a JPEG in the phone's Pictures folder and returns its absolute path, ""
     * on failure.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("---->", "saveBitmap: " + e.getMessage());
            return "";
        }
        return file.getAbsolutePath();
    }
}
