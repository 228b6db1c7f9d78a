/*
 * Drives CameraActivity under Robolectric the way a person would. Each test grants the camera,
 * storage and location permissions, builds and sets up the activity, and waits until the
 * CameraView reports it is open. It then clicks controls and checks the camera settings, started
 * intents, toasts, dialogs and view visibility that follow. A BackendServer runs for every test.
 * tearDown closes every screen built through start, closes the server and clears the camera.scene
 * property. Timing goes through Driver: passTime advances the main looper's clock, and await polls
 * a condition while idling the looper.
 */
package com.otaliastudios.cameraview.demo;

import static com.otaliastudios.cameraview.demo.Driver.await;
import static com.otaliastudios.cameraview.demo.Driver.awaitDialog;
import static com.otaliastudios.cameraview.demo.Driver.open;
import static com.otaliastudios.cameraview.demo.Driver.passTime;
import static com.otaliastudios.cameraview.demo.Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.demo.host.Phone;
import com.otaliastudios.cameraview.demo.utils.CommonUtil;
import com.otaliastudios.cameraview.demo.utils.LatestPhotoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/** The camera jobs, from CameraActivity, with the phone's devices and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * The order matters to the result arrays passed to onRequestPermissionsResult: {0, -1, 0}
     * grants camera and location but denies storage, since 0 and -1 are the platform's granted and
     * denied codes.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private BackendServer backend;
    /**
     * Holds the controller from the latest openCamera call, so a test can drive that screen's
     * lifecycle directly to leave it and come back.
     */
    private ActivityController<CameraActivity> controller;
    /** Every camera screen a test opened, closed after it as the phone would close them. */
    private final List<ActivityController<CameraActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before each test and closed in tearDown, so each test talks to its own server
        // instance.
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        // Each recorded screen goes through pause, stop and destroy, including ones a test already
        // paused and then restarted.
        for (ActivityController<CameraActivity> screen : opened) {
            screen.pause().stop().destroy();
        }
        backend.close();
        // Only the covered-lens test sets this property. Clearing it keeps later tests in the same
        // JVM from reading that file.
        System.clearProperty("camera.scene");
    }

    /**
     * Records the controller in opened before setup runs create, start and resume. tearDown then
     * closes it even when a test never keeps a reference to it.
     */
    private ActivityController<CameraActivity> start() {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class);
        opened.add(screen);
        return screen.setup();
    }

    /**
     * Grants on the application's shadow, so any activity built afterwards sees all three
     * permissions as held. Tests that expect the camera to open call this before start.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    private CameraActivity openCamera() {
        grant();
        controller = start();
        CameraView camera = controller.get().findViewById(R.id.camera);
        // The camera opens asynchronously, so await keeps idling the main looper until isOpened is
        // true, within Driver's 20-second limit.
        await("camera open", camera::isOpened);
        return controller.get();
    }

    /** The picture PicturePreviewActivity shows after a capture. */
    private static Bitmap previewPicture(CameraActivity camera) {
        // Peeks rather than pops while waiting, so the started intent stays queued for
        // getNextStartedActivity. That call removes it and hands it to Driver.open.
        await("preview", () -> shadowOf(camera).peekNextStartedActivity() != null);
        Activity preview = open(shadowOf(camera).getNextStartedActivity());
        ImageView image = preview.findViewById(R.id.image);
        // The preview sets its bitmap after setup, so the test waits for a BitmapDrawable before
        // casting.
        await("picture", () -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Whether the bottom-right corner holds the white watermark (the scene has no white). */
    private static boolean watermarked(Bitmap picture) {
        // Scans only the bottom-right quarter and stops at the first near-white pixel. For a
        // 400x300 picture it checks x from 300 to 399 and y from 225 to 299, because integer
        // division gives 400*3/4 = 300 and 300*3/4 = 225.
        for (int y = picture.getHeight() * 3 / 4; y < picture.getHeight(); y++) {
            for (int x = picture.getWidth() * 3 / 4; x < picture.getWidth(); x++) {
                int c = picture.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares pixels, not resource ids: each id is decoded and checked with Bitmap.sameAs, which
     * needs equal size, config and pixels. It returns true on the first match and casts the
     * drawable without a check, so callers make sure a BitmapDrawable is showing.
     */
    private static boolean showsResource(ImageView view, int... ids) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (int id : ids) {
            if (shown.sameAs(BitmapFactory.decodeResource(view.getResources(), id))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void captureOpensThePreviewCroppedToThePreviewsRatioWithTheWatermark() {
        CameraActivity camera = openCamera();
        CameraView view = camera.findViewById(R.id.camera);
        camera.findViewById(R.id.capturePicture).performClick();
        Bitmap shown = previewPicture(camera);
        // The shown picture's aspect ratio must match the CameraView's within 0.01. For example, a
        // 1080x1920 view gives 0.5625, which a 540x960 picture matches.
        assertEquals((float) view.getWidth() / view.getHeight(), (float) shown.getWidth() / shown.getHeight(), 0.01f);
        assertTrue(watermarked(shown));
    }

    @Test
    public void countdownCaptureWithoutWatermark() {
        CameraActivity camera = openCamera();
        // The countdown click arms the timer, and the ifwater click is expected to turn the
        // watermark off for this capture.
        camera.findViewById(R.id.more_menu_countdown).performClick();
        camera.findViewById(R.id.ifwater).performClick();
        camera.findViewById(R.id.capturePicture).performClick();
        // After 100 ms the overlay shows 3 and nothing has started yet. Another 3000 ms lets the
        // countdown finish and hides it before the preview is read.
        passTime(100);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.count_down).getVisibility());
        assertEquals("3", text(camera, R.id.count_down_text));
        assertTrue(shadowOf(camera).peekNextStartedActivity() == null);
        passTime(3000);
        assertEquals(View.GONE, camera.findViewById(R.id.count_down).getVisibility());
        assertFalse(watermarked(previewPicture(camera)));
    }

    @Test
    public void switchCameraFlashAndSettingsReachTheCamera() {
        CameraActivity camera = openCamera();
        CameraView view = camera.findViewById(R.id.camera);
        // Two clicks toggle flash ON then OFF. While ON, the label takes the asserted highlight
        // colour.
        camera.findViewById(R.id.more_menu_flash).performClick();
        assertEquals(Flash.ON, view.getFlash());
        assertEquals(Color.parseColor("#FCD944"), ((TextView) camera.findViewById(R.id.more_menu_flash_text)).getCurrentTextColor());
        camera.findViewById(R.id.more_menu_flash).performClick();
        assertEquals(Flash.OFF, view.getFlash());

        camera.findViewById(R.id.toggleCamera).performClick();
        assertEquals(Facing.FRONT, view.getFacing());
        // Facing changes at once, but the reopen is asynchronous. The test waits for the view to
        // be open on the shadow camera with id 1.
        await("front camera", () -> view.isOpened() && ShadowCamera.getLastOpenedCameraId() == 1);

        camera.findViewById(R.id.more_menu_set).performClick();
        Intent settings = shadowOf(camera).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), settings.getComponent().getClassName());
        // Pausing and stopping the camera screen before opening SetActivity imitates leaving it,
        // so restart and resume make the camera pick up the new settings.
        controller.pause().stop();
        Activity set = open(settings);
        set.findViewById(R.id.checksound).performClick();
        set.findViewById(R.id.checkresolution).performClick();
        set.findViewById(R.id.back).performClick();
        controller.restart().resume();
        assertTrue(view.getPlaySounds());
        // The checkresolution toggle is asserted to show up on the camera as Hdr.ON.
        assertEquals(Hdr.ON, view.getHdr());
    }

    @Test
    public void liveAnalysisFillsOverlayScoresAndSuggestion() {
        CameraActivity camera = openCamera();
        // One second of looper time lets live analysis send a frame. await then waits for the
        // numeric score that comes back from the server.
        passTime(1000);
        await("scores", () -> text(camera, R.id.score_menu_a_text).matches("\\d+"));
        for (int id : new int[]{R.id.score_menu_b_text, R.id.score_menu_c_text, R.id.score_menu_d_text, R.id.score_menu_e_text}) {
            assertTrue(text(camera, id).matches("\\d+"));
        }
        ImageView overlay = camera.findViewById(R.id.composition_img);
        // In portrait the composition overlay is expected to be one of the three v_ images.
        assertTrue(showsResource(overlay, R.mipmap.v_1, R.mipmap.v_2, R.mipmap.v_3));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.tishlayout).getVisibility());
        assertFalse(text(camera, R.id.tishmsg).isEmpty());
        // The expected bar width is the score taken as a percentage of 28 dp, then converted to
        // pixels. A score of 50 gives (int) (28 * 50 / 100.0) = 14 dp. A tolerance of one pixel
        // absorbs rounding.
        double bar = CameraActivity.dpToPx(camera, (int) (28 * Integer.parseInt(text(camera, R.id.score_menu_a_text)) / 100.0));
        assertEquals(bar, camera.findViewById(R.id.score_a_progress).getLayoutParams().width, 1);

        // Only one score detail shows at a time. Tapping b hides a, and tapping b again hides b.
        camera.findViewById(R.id.score_menu_a_cli).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.score_menu_a).getVisibility());
        camera.findViewById(R.id.score_menu_b_cli).performClick();
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.score_menu_a).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.score_menu_b).getVisibility());
        camera.findViewById(R.id.score_menu_b_cli).performClick();
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.score_menu_b).getVisibility());

        // Each of the three toggles hides its own part: the overlay, the score menu and the
        // suggestion. A second composition tap brings the overlay back.
        camera.findViewById(R.id.cameracomposition).performClick();
        camera.findViewById(R.id.camerascore).performClick();
        camera.findViewById(R.id.cameraauggest).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camerascore_menu).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.tishlayout).getVisibility());
        camera.findViewById(R.id.cameracomposition).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void aPictureTheServiceCannotAnalyseShowsTheServerErrorToast() throws Exception {
        // An unpainted ARGB_8888 bitmap saved as PNG. camera.scene is set to its path before the
        // camera opens, and analysis of it is expected to end in the server-error toast.
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "covered-lens.png");
        try (FileOutputStream out = new FileOutputStream(blank)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.scene", blank.getPath());
        openCamera();
        passTime(1000);
        await("error toast", () -> "服务器出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void turningThePhoneRotatesControlsAndUsesLandscapeOverlays() {
        CameraActivity camera = openCamera();
        // Turning the phone to 270 is asserted to rotate the controls by 90, and turning it back
        // to 0 resets them.
        Phone.turn(270);
        await("turned", () -> camera.findViewById(R.id.count_down).getRotation() == 90);
        passTime(1000);
        ImageView overlay = camera.findViewById(R.id.composition_img);
        // The instanceof check comes first because showsResource casts without checking. The
        // landscape overlay must be one of the t_ images.
        await("landscape overlay", () -> overlay.getDrawable() instanceof BitmapDrawable
                && showsResource(overlay, R.mipmap.t_1, R.mipmap.t_2, R.mipmap.t_3));
        Phone.turn(0);
        await("upright", () -> camera.findViewById(R.id.count_down).getRotation() == 0);
    }

    @Test
    public void albumShowsTheNewestPictureAndOpensThePickedOne() {
        CameraActivity empty = openCamera();
        // With nothing saved yet, the album button shows the placeholder picture resource.
        assertTrue(showsResource(empty.findViewById(R.id.pictures_left), R.mipmap.picture));
        Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        // Saves a 200x300 picture. The second camera screen opened next reads it as the newest
        // photo.
        CommonUtil.saveBitmap(empty, picture);

        CameraActivity camera = openCamera();
        ImageView album = camera.findViewById(R.id.pictures_left);
        // The thumbnail is 280 pixels wide, not the saved 200, so the album shows a resized copy
        // rather than the picture itself.
        assertEquals(280, ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth());
        camera.findViewById(R.id.showpicture).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse(LatestPhotoUtils.getLatestPhoto(camera).first);
        // Answers the GET_CONTENT intent with the newest photo's URI. The preview it opens must
        // show the picture at its full 200x300.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Activity preview = open(shadowOf(camera).getNextStartedActivity());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(300, shown.getHeight());

        // With storage denied, the same click asks for that permission with request code 1 instead
        // of opening the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera.findViewById(R.id.showpicture).performClick();
        assertEquals(1, shadowOf(camera).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void firstStartAsksPermissions_grantedShowsTheTutorial() {
        // Only create runs, with no permissions granted, so the request with code 100 must come
        // from onCreate.
        ActivityController<CameraActivity> created = Robolectric.buildActivity(CameraActivity.class).create();
        opened.add(created);
        assertEquals(100, shadowOf(created.get()).getLastRequestedPermission().requestCode);
        CameraActivity camera = created.start().resume().get();
        grant();
        // Delivers the grant after start and resume, as the system would once the user accepts.
        camera.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0});
        View tutorial = camera.findViewById(R.id.newbie_tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        int[] guides = {R.id.guide_one, R.id.guide_two, R.id.guide_three};
        // Each tap moves the tutorial one step forward. At step s only guide s is VISIBLE, and
        // after the third tap the tutorial hides.
        for (int step = 0; step < 3; step++) {
            for (int g = 0; g < 3; g++) {
                assertEquals(g == step ? View.VISIBLE : View.GONE, camera.findViewById(guides[g]).getVisibility());
            }
            tutorial.performClick();
        }
        assertEquals(View.GONE, tutorial.getVisibility());
    }

    @Test
    public void deniedPermissionsOfferTheAppsSettingsPage() {
        // No grant is made here, so the screen only handles the result below.
        CameraActivity camera = start().get();
        camera.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0});
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        passTime(10);
        Intent settings = shadowOf(camera).getNextStartedActivity();
        // Pops started intents until the app-details settings one appears, skipping any others the
        // activity started on the way.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(camera).getNextStartedActivity();
        }
        assertEquals("package:" + camera.getPackageName(), settings.getDataString());
    }

    @Test
    public void losingTheNetworkShowsTheDisconnectedDialog() {
        CameraActivity camera = openCamera();
        ConnectivityManager connectivity = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Both Wi-Fi and mobile report DISCONNECTED, so the broadcast finds no connected network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        camera.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        // awaitDialog waits for the body text, then taps the dialog's button and checks that the
        // dialog closed.
        awaitDialog("连接已断开,请检查您的网络连接");
        // a phone without mobile data
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The same broadcast must raise the dialog again when the mobile NetworkInfo is null.
        camera.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        awaitDialog("连接已断开,请检查您的网络连接");
    }
}
