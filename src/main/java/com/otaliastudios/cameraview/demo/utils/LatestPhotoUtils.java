/*
 * Provides two gallery helpers. getLatestPhoto queries MediaStore for the most recently modified
 * image and returns its content uri and file path. getRoundBitmapByShader draws a bitmap,
 * stretched to a given size, as a rounded rectangle with an optional white border.
 */
package com.otaliastudios.cameraview.demo.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

public class LatestPhotoUtils {

    /**
     * The newest picture in the gallery: first is its content uri, second its file path. null
     * when there is none.
     */
    public static Pair<String, String> getLatestPhoto(Context context) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Pair<String, String> latest = null;
        // Sorting by DATE_MODIFIED descending puts the newest image in the first row. A null
        // cursor, or an empty result where moveToFirst is false, leaves latest null.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // Example: id 42 gives EXTERNAL_CONTENT_URI with /42 appended, as a string.
                latest = new Pair<>(ContentUris.withAppendedId(uri, id).toString(), path);
            }
            // Runs whether or not a row was found.
            cursor.close();
        }
        return latest;
    }

    /**
     * Scales the bitmap to outWidth x outHeight and draws it as a rounded rect with corner radius
     * radius, inside a white border of boarder px.
     */
    public static Bitmap getRoundBitmapByShader(Bitmap bitmap, int outWidth, int outHeight, int radius, int boarder) {
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the image is stretched, not cropped. Example:
        // a 200x100 bitmap into 100x100 gets scales 0.5 and 1.0.
        matrix.setScale((float) outWidth / bitmap.getWidth(), (float) outHeight / bitmap.getHeight());
        // CLAMP repeats the edge pixels wherever the drawn shape reaches past the scaled image.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The image shape is inset by boarder on each side, and the shader still spans the whole
        // output, so the border hides the image's outer boarder px. With boarder 0 it covers the
        // full output.
        canvas.drawRoundRect(new RectF(boarder, boarder, outWidth - boarder, outHeight - boarder),
                radius, radius, paint);
        if (boarder > 0) {
            // 白色描边，正好覆盖外围 boarder px
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(Color.WHITE);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(boarder);
            // A stroke is centred on its path, so a path inset by half the width covers exactly
            // the outer boarder px. Example: boarder 4 gives a 4 px stroke on a rect inset by 2,
            // spanning 0 to 4.
            float half = boarder / 2f;
            // Adding half to the radius keeps the stroke's corners concentric with the image's
            // corners.
            canvas.drawRoundRect(new RectF(half, half, outWidth - half, outHeight - half),
                    radius + half, radius + half, stroke);
        }
        return out;
    }
}
