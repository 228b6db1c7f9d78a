/*
 * Exercises PicturePreviewActivity with a picture handed in through its static setters instead of
 * a real capture. Each test gets its own BackendServer and the permissions from
 * CameraJobsTest.grant, then clicks analysis, save, share or back. It checks layouts, toasts, the
 * chooser intent and the server's request count. Analysis is asynchronous: passTime(2500) runs the
 * scanning animation's clock, and await waits for the network answer.
 */
package com.otaliastudios.cameraview.demo;

import static com.otaliastudios.cameraview.demo.Driver.await;
import static com.otaliastudios.cameraview.demo.Driver.passTime;
import static com.otaliastudios.cameraview.demo.Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.otaliastudios.cameraview.demo.host.Gallery;

import standin.BackendServer;

/** PicturePreviewActivity's jobs: analysis, save, share and back, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {

    /**
     * Closed in tearDown, and closed early by the error test to cut the network.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // Grants on the application before any preview is built.
        CameraJobsTest.grant();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /** The preview of a picture picked from the album, 300x400 with a subject, or blank. */
    private static Activity preview(boolean blank) {
        // A 300x400 blue picture. Unless blank, it gets a yellow circle of radius 60 centred at
        // (100, 240), which is the subject. The blank version is the one the server is expected to
        // fail on.
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(90, 140, 200));
        if (!blank) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 200, 40));
            canvas.drawCircle(100, 240, 60, paint);
        }
        // The static state is set before the activity is built, because setup runs its creation
        // immediately. A null picture result leaves the bitmap below as the one shown, without the
        // watermark.
        PicturePreviewActivity.setPictureResult(null);
        PicturePreviewActivity.setimageBitmap(picture);
        PicturePreviewActivity.setifwater(false);
        return Robolectric.buildActivity(PicturePreviewActivity.class).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void analysisScansThenShowsScoreAndSentence_tapsToggleIt() {
        Activity preview = preview(false);
        preview.findViewById(R.id.analysis).performClick();
        // The scanning layout shows at once. After 2500 ms it gives way to the score and sentence.
        assertEquals(View.VISIBLE, visibility(preview, R.id.animationlayout));
        passTime(2500);
        await("score", () -> visibility(preview, R.id.aicontent) == View.VISIBLE);
        assertTrue(text(preview, R.id.aiscore).matches("\\d+"));
        assertTrue(!text(preview, R.id.aisentence).isEmpty());
        assertEquals(View.GONE, visibility(preview, R.id.animationlayout));
        // Later taps only toggle the result. The server counts a single analysis request for all
        // three taps.
        preview.findViewById(R.id.analysis).performClick();
        assertEquals(View.GONE, visibility(preview, R.id.aicontent));
        preview.findViewById(R.id.analysis).performClick();
        assertEquals(View.VISIBLE, visibility(preview, R.id.aicontent));
        assertEquals(1, backend.requests("/delay_time_huipai"));
    }

    @Test
    public void aServerErrorOrNoNetworkResetsTheAnalysis() {
        Activity preview = preview(true);
        preview.findViewById(R.id.analysis).performClick();
        passTime(2500);
        await("error toast", () -> "服务器出错".equals(ShadowToast.getTextOfLatestToast()));
        // With the server closed, the next analysis fails with the network toast, and the result
        // layout stays hidden.
        backend.close();
        preview.findViewById(R.id.analysis).performClick();
        passTime(2500);
        await("network toast", () -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, visibility(preview, R.id.aicontent));
    }

    @Test
    public void saveShowsSavedForThreeSeconds_afterTheMoveWhenTheScoreShows() {
        Activity preview = preview(false);
        // With no score showing, the saved message appears at once and hides after 3000 ms.
        preview.findViewById(R.id.downimage).performClick();
        assertEquals(View.VISIBLE, visibility(preview, R.id.uploadlayout));
        assertEquals("保存成功", text(preview, R.id.uploadmsg));
        passTime(3000);
        assertEquals(View.GONE, visibility(preview, R.id.uploadlayout));

        preview.findViewById(R.id.analysis).performClick();
        passTime(2500);
        await("score", () -> visibility(preview, R.id.aicontent) == View.VISIBLE);
        // Once the score shows, the saved message waits: still hidden right after the click,
        // visible after 2100 ms.
        preview.findViewById(R.id.downimage).performClick();
        assertEquals(View.GONE, visibility(preview, R.id.uploadlayout));
        passTime(2100);
        assertEquals(View.VISIBLE, visibility(preview, R.id.uploadlayout));
    }

    @Test
    public void shareSavesThePictureWithItsTextsIntoTheGalleryAndOffersItsContentUri() {
        Activity preview = preview(false);
        preview.findViewById(R.id.analysis).performClick();
        passTime(2500);
        await("score", () -> visibility(preview, R.id.aicontent) == View.VISIBLE);
        preview.findViewById(R.id.shareimage).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must be a MediaStore content URI. Its row's DATA column gives the
        // saved file, which is decoded to check the picture.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("media", stream.getAuthority());
        try (Cursor row = preview.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            Bitmap shared = BitmapFactory.decodeFile(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
            assertEquals(300, shared.getWidth());
            // the score is drawn in the picture's top-left corner
            assertTrue(shared.getPixel(20, 40) != ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable()).getBitmap().getPixel(20, 40));
        }
    }

    /** A gallery that refuses to take a new picture. */
    public static class FullGallery extends Gallery {
        /**
         * Refuses every insert by returning no URI.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void shareOffersNothingWhenTheGalleryRefusesThePicture() {
        Activity preview = preview(false);
        // Registered after the preview is built, so only the share step meets the refusing
        // gallery. No chooser starts, and the share-failed toast shows.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        preview.findViewById(R.id.shareimage).performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesThePreview() {
        Activity preview = preview(false);
        // The back control finishes the activity rather than starting another screen.
        preview.findViewById(R.id.back).performClick();
        assertTrue(preview.isFinishing());
    }
}
