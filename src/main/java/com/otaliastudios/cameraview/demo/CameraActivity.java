/*
 * Runs a camera screen that keeps taking preview snapshots every two seconds while the camera is
 * open. Each snapshot is uploaded as Base64, and the JSON reply is drawn as a composition overlay,
 * five score bars and a text tip. A user capture stops that loop and opens PicturePreviewActivity,
 * handing it data through that class's static setters. The loop is started in onCameraOpened by
 * posting MyRunnable on mHandlerB, and stopped by onPause, onCameraClosed, a capture or repeated
 * upload errors. Boolean flags shared by the click handlers, the snapshot callback and the upload
 * callback decide which overlays are live.
 */
package com.otaliastudios.cameraview.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.demo.utils.CommonUtil;
import com.otaliastudios.cameraview.demo.utils.CustomDialog;
import com.otaliastudios.cameraview.demo.utils.GetApi;
import com.otaliastudios.cameraview.demo.utils.LatestPhotoUtils;
import com.otaliastudios.cameraview.filter.Filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements OnClickListener so every clickable view is dispatched through the id switch in
 * onClick, and OptionView.Callback so option widgets can push values onto the camera.
 */
@SuppressLint("RestrictedApi")
public class CameraActivity extends AppCompatActivity implements View.OnClickListener, OptionView.Callback {

    private ViewGroup controlPanel;
    /**
     * Holds the most recently created activity; onCreate assigns it before anything else runs.
     */
    public static CameraActivity instance = null;

    /**
     * Compile-time switch checked once in onCreate to decide whether a frame processor is attached
     * to the camera.
     */
    private static final boolean USE_FRAME_PROCESSOR = true;
    private static final boolean DECODE_BITMAP = true;

    /**
     * The single camera view, opened in onResume, closed in onPause and destroyed in onDestroy.
     */
    private CameraView camera;

    private ImageView camerasetimg;
    private ImageView cameracompositionimg;
    private ImageView camerascoreimg;
    private ImageView cameraauggestimg;
    private ImageView composition_img;

    private LinearLayout score_menu_a;
    private LinearLayout score_menu_b;
    private LinearLayout score_menu_c;
    private LinearLayout score_menu_d;
    private LinearLayout score_menu_e;

    private LinearLayout score_menu_a_cli;
    private LinearLayout score_menu_b_cli;
    private LinearLayout score_menu_c_cli;
    private LinearLayout score_menu_d_cli;
    private LinearLayout score_menu_e_cli;

    private LinearLayout more_menu;
    private ImageView more_menu_flash_img;
    private ImageView more_menu_countdown_img;
    private ImageView more_menu_set_img;
    private TextView more_menu_flash_text;
    private TextView more_menu_countdown_text;
    private TextView more_menu_set_text;

    private TextView score_menu_a_text;
    private TextView score_menu_b_text;
    private TextView score_menu_c_text;
    private TextView score_menu_d_text;
    private TextView score_menu_e_text;

    private LinearLayout camerascore_menu;

    private TextView count_down_text;
    private LinearLayout count_down;

    private Button ifwater;
    private FrameLayout showpicture;
    private LinearLayout more_menu_info;



    /**
     * Index into mAllFilters, starting at the first filter.
     */
    private int mCurrentFilter = 0;
    private final Filters[] mAllFilters = Filters.values();
    /**
     * Toggle flags here hold the state the next click switches away from, so true usually means
     * the feature is off. ifcameraseton true means the more menu is hidden. For
     * ifcameracomposition, ifcamerascore and ifcameraauggest, false means the upload callback
     * keeps refreshing that overlay.
     */
    private boolean ifcameraseton = true;
    private boolean ifcameracomposition = false;
    private boolean ifcamerascore = false;
    private boolean ifcameraauggest = false;
    /**
     * True means flash is off, so the next click turns it on; true for the countdown flag means
     * capturePicture shoots at once without the three-second countdown.
     */
    private boolean ifmore_menu_flash = true;
    private boolean ifmore_menu_countdown = true;
    private boolean ifmore_menu_set = true;
    /**
     * Handed to PicturePreviewActivity with every captured or picked image; flipped only by the
     * ifwater button.
     */
    private boolean ifmore_menu_watercheck = true;
    /**
     * Wall-clock time when takePicture was called, used in onPictureTaken to report the capture
     * delay; reset to 0 after each preview launch.
     */
    private long mCaptureTime;
    /**
     * Drives the countdown; created on the main thread as a field initializer, so its messages run
     * on the main looper.
     */
    private MyHandler mHandler = new MyHandler();
    /**
     * Mirror which score detail panel is open; the five click handlers keep at most one of them
     * true.
     */
    private boolean ifscore_menu_a = false;
    private boolean ifscore_menu_b = false;
    private boolean ifscore_menu_c = false;
    private boolean ifscore_menu_d = false;
    private boolean ifscore_menu_e = false;
    /**
     * Tells onPictureTaken whether a result comes from a user capture (open the preview) or from
     * the snapshot loop (upload it).
     */
    private boolean ifclicktakephone = false;
    /**
     * Runs the periodic snapshot loop; callbacks are always removed through the mRunnable
     * reference before it is nulled.
     */
    private Handler mHandlerB = new Handler();
    /**
     * True while the controls are rotated for landscape, which selects the t_ drawable prefix and
     * the rotated tip layout.
     */
    private boolean if_horizontal_vertical = false;
    /**
     * Set to false once the landscape rotation has run. The reverse animation back to portrait
     * only plays while it is false. Every place that stops the loop resets it to true.
     */
    private boolean iffirstcome = true;
    /**
     * Intervals, in units of starttimes, at which the loop asks for each result. starttimes grows
     * by 2 and stays even, so starttimes % 2 is always 0 and scores are requested every tick.
     * starttimes % 4 is 0 on every second tick and starttimes % 6 on every third, for composition
     * and tips respectively.
     */
    private int scoretimes = 2;
    private int compositiontimes = 4;
    private int tipstimes = 6;
    /**
     * Tick counter bumped by 2 in MyRunnable after each snapshot request; never reset, so
     * intervals continue across camera reopenings.
     */
    private int starttimes = 2;
    private MyRunnable mRunnable;
    /**
     * Counts failed or empty uploads. Beyond 5 empty replies, or beyond 100 network failures, the
     * loop is stopped until the camera opens again.
     */
    private int errorcount = 0;
    private boolean chechpersion = true;
    /**
     * Set when the album button is pressed, so a granted storage permission with request code 1
     * goes on to open the album.
     */
    private boolean if_picture_cli = false;
    /**
     * ifguide is true when startup had to ask for permissions; guidecount is the tutorial page
     * shown (1 to 3), or 0 when the tutorial is not running.
     */
    private boolean ifguide = false;
    private int guidecount = 0;

    /**
     * Countdown message id and its starting value; the countdown shows 3, 2, 1, 0 and shoots on 0.
     */
    private static final int START_COUNTING = 1;
    private static final int COUNT_NUMBER = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the views are bound, so other code reaching instance may see an
        // activity whose fields are still null.
        instance = this;
        setContentView(R.layout.activity_camera);
        camera = findViewById(R.id.camera);
        // Verbose camera library logging, visible in logcat for every build.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Binds the camera to this activity's lifecycle in addition to the explicit open and close
        // calls in onResume and onPause.
        camera.setLifecycleOwner(this);
        // Listener receives every camera event: open/close start and stop the snapshot loop, and
        // onPictureTaken splits user captures from loop snapshots.
        camera.addCameraListener(new Listener());

        if (USE_FRAME_PROCESSOR) {
            camera.addFrameProcessor(new com.otaliastudios.cameraview.frame.FrameProcessor() {
                private long lastTime = System.currentTimeMillis();

                @Override
                public void process(@NonNull com.otaliastudios.cameraview.frame.Frame frame) {
                    long newTime = frame.getTime();
                    long delay = newTime - lastTime;
                    lastTime = newTime;

                    if(frame.getFormat() == ImageFormat.NV21 && frame.getDataClass() == byte[].class) {
                        byte[] data = frame.getData();

                        YuvImage yuvImage = new YuvImage(data,
                                frame.getFormat(),
                                frame.getSize().getWidth(),
                                frame.getSize().getHeight(),
                                null);

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0,
                                0, frame.getSize().getWidth(),
                                frame.getSize().getHeight()), 100, out);

                        byte[] imageBytes = out.toByteArray();


                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        String r = bitmap.toString();


                    }

                }
            });
        }




        // Clears the upload error counter; this is the only reset, so the error limits in getmsg
        // count across resumes.
        errorcount = 0;
        // Every clickable control shares the onClick switch below; the tutorial overlay gets its
        // listener later, in onRequestPermissionsResult.
        findViewById(R.id.capturePicture).setOnClickListener(this);
        findViewById(R.id.toggleCamera).setOnClickListener(this);

        findViewById(R.id.cameraset).setOnClickListener(this);
        camerasetimg = findViewById(R.id.camerasetimg);

        findViewById(R.id.cameracomposition).setOnClickListener(this);
        cameracompositionimg = findViewById(R.id.cameracompositionimg);

        findViewById(R.id.camerascore).setOnClickListener(this);
        camerascoreimg = findViewById(R.id.camerascoreimg);

        findViewById(R.id.cameraauggest).setOnClickListener(this);
        cameraauggestimg = findViewById(R.id.cameraauggestimg);


        findViewById(R.id.more_menu_flash).setOnClickListener(this);
        more_menu_flash_img = findViewById(R.id.more_menu_flash_img);
        more_menu_flash_text = findViewById(R.id.more_menu_flash_text);

        findViewById(R.id.more_menu_countdown).setOnClickListener(this);
        more_menu_countdown_img = findViewById(R.id.more_menu_countdown_img);
        more_menu_countdown_text = findViewById(R.id.more_menu_countdown_text);

        findViewById(R.id.more_menu_set).setOnClickListener(this);
        more_menu_set_img = findViewById(R.id.more_menu_set_img);
        more_menu_set_text = findViewById(R.id.more_menu_set_text);

        more_menu = findViewById(R.id.more_menu);

        camerascore_menu = findViewById(R.id.camerascore_menu);
        count_down_text = findViewById(R.id.count_down_text);
        count_down = findViewById(R.id.count_down);
        showpicture = findViewById(R.id.showpicture);
        findViewById(R.id.showpicture).setOnClickListener(this);
        ifwater = findViewById(R.id.ifwater);
        findViewById(R.id.ifwater).setOnClickListener(this);
        more_menu_info = findViewById(R.id.more_menu_info);

        score_menu_a = findViewById(R.id.score_menu_a);
        findViewById(R.id.score_menu_a_cli).setOnClickListener(this);
        score_menu_b = findViewById(R.id.score_menu_b);
        findViewById(R.id.score_menu_b_cli).setOnClickListener(this);
        score_menu_c = findViewById(R.id.score_menu_c);
        findViewById(R.id.score_menu_c_cli).setOnClickListener(this);
        score_menu_d = findViewById(R.id.score_menu_d);
        findViewById(R.id.score_menu_d_cli).setOnClickListener(this);
        score_menu_e = findViewById(R.id.score_menu_e);
        findViewById(R.id.score_menu_e_cli).setOnClickListener(this);

        findViewById(R.id.camera).setOnClickListener(this);

        // Sizes the preview area to the screen width at a 9:16 ratio; for example a 1080 px wide
        // screen gives a 1080 x 1920 px camera frame.
        FrameLayout cameraframe = findViewById(R.id.camerascreen);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        cameraframe.getLayoutParams().width = width;
        cameraframe.getLayoutParams().height = width * 16 / 9;

        LinearLayout bottomcontent = findViewById(R.id.bottomcontent);
        // Bottom controls take four ninths of the width, 480 px on a 1080 px screen, independent
        // of the preview height.
        int bottom_height = width * 4 / 9;
        bottomcontent.getLayoutParams().height = bottom_height;

        score_menu_a_text = findViewById(R.id.score_menu_a_text);
        score_menu_b_text = findViewById(R.id.score_menu_b_text);
        score_menu_c_text = findViewById(R.id.score_menu_c_text);
        score_menu_d_text = findViewById(R.id.score_menu_d_text);
        score_menu_e_text = findViewById(R.id.score_menu_e_text);


        // The composition overlay is given exactly the preview frame's size so the guide lines
        // line up with the camera image.
        composition_img = findViewById(R.id.composition_img);
        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) composition_img.getLayoutParams();
        rl.width = width;
        rl.height = width * 16 / 9;
        composition_img.setLayoutParams(rl);

        List<Option<?>> options = Arrays.asList(
                // Layout
                new Option.Width(),
                new Option.Height(),
                // Engine and preview
                new Option.Mode(),
                new Option.Engine(),
                new Option.Preview(),
                // Some controls
                new Option.Flash(),
                new Option.WhiteBalance(),
                new Option.Hdr(),
                new Option.PictureMetering(),
                new Option.PictureSnapshotMetering(),
                new Option.PictureFormat(),
                new Option.PreviewFrameRate(),
                // Video recording
                new Option.VideoCodec(),
                new Option.Audio(),
                // Gestures
                new Option.Pinch(),
                new Option.HorizontalScroll(),
                new Option.VerticalScroll(),
                new Option.Tap(),
                new Option.LongTap(),
                // Frame Processing
                new Option.FrameProcessingFormat(),
                // Other
                new Option.Grid(),
                new Option.GridColor(),
                new Option.UseDeviceOrientation());

        List<Boolean> booleans = Arrays.asList(
                false, true, false, false, true, false, false, false, false, false,
                true, false, false, false, false, false, false, false, true, false,
                false, true, true, false, false, true
        );
        // Runtime permission requests only exist from Android M on; older devices are granted at
        // install, so startup skips both the check and the tutorial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }
        // Applies the stored sound and HDR choices; onResume calls it again so values changed in
        // SetActivity take effect on return.
        getcamerasetting();


    }



    @Override
    protected void onPause() {
        super.onPause();
        // Stops the snapshot loop before the camera closes so no snapshot is requested on a closed
        // camera; onCameraOpened restarts it after onResume.
        mHandlerB.removeCallbacks(mRunnable);
        mRunnable = null;
        iffirstcome = true;
        camera.close();
        Log.e("111---->关闭定时器","----");
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the camera fires onCameraOpened, which resets ifclicktakephone and restarts the
        // snapshot loop.
        camera.open();
        // Watches connectivity changes only while the screen is in the foreground; disconnects
        // trigger the warning dialog in mBroadcastReceiver.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        getcamerasetting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.destroy();
    }

    /**
     * Shows content as a toast, long when important and short otherwise.
     */
    private void message(@NonNull String content, boolean important) {
        if (important) {
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the tip banner with content. if_ver 1 lays it out upright 600 px from the top. Any
     * other value rotates it 90 degrees and moves it 400 px from the left for landscape. Margins
     * are raw pixels, not dp. The important flag is not read.
     */
    private void messagetishi(@NonNull String content, boolean important,int if_ver) {
        LinearLayout tishlayout = findViewById(R.id.tishlayout);
        TextView tishmsg = findViewById(R.id.tishmsg);
        tishmsg.setText(content);
        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) tishlayout.getLayoutParams();
        if(if_ver == 1) {
            tishlayout.setRotation(0);
            rl.leftMargin = 0;
            rl.topMargin = 600;
            tishlayout.setLayoutParams(rl);
            tishlayout.setVisibility(View.VISIBLE);
        }
        else{
            rl.topMargin = 0;
            rl.leftMargin = 400;
            tishlayout.setLayoutParams(rl);
            tishlayout.setRotation(90);
            tishlayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onClick(View v) {
        // Routes each click by view id to one handler; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.capturePicture:
                capturePicture(v);
                break;
            case R.id.toggleCamera:
                toggleCamera();
                break;
            case R.id.cameraset:
                cameraset(v);
                break;
            case R.id.cameracomposition:
                cameracomposition(v);
                break;
            case R.id.camerascore:
                camerascore(v);
                break;
            case R.id.cameraauggest:
                cameraauggest(v);
                break;
            case R.id.more_menu_flash:
                more_menu_flash_cli(v);
                break;
            case R.id.more_menu_countdown:
                more_menu_countdown_cli(v);
                break;
            case R.id.more_menu_set:
                more_menu_set_cli(v);
                break;
            case R.id.ifwater:
                showwater_cli(v);
                break;
            case R.id.showpicture:
                showpicture_cli(v);
                break;
            case R.id.score_menu_a_cli:
                score_menu_a_cli(v);
                break;
            case R.id.score_menu_b_cli:
                score_menu_b_cli(v);
                break;
            case R.id.score_menu_c_cli:
                score_menu_c_cli(v);
                break;
            case R.id.score_menu_d_cli:
                score_menu_d_cli(v);
                break;
            case R.id.score_menu_e_cli:
                score_menu_e_cli(v);
                break;
            case R.id.newbie_tutorial:
                newbie_tutorial_cli(v);
                break;
        }

    }
    /**
     * Marks the next picture as a user capture and stops the snapshot loop so no snapshot result
     * is mistaken for it. The loop only restarts after the camera reopens.
     */
    private void capturePicture(View v) {
        ifclicktakephone = true;
        mHandlerB.removeCallbacks(mRunnable);
        mRunnable = null;
        // True means no countdown: capture now, skipping video mode and any capture already in
        // progress.
        if(ifmore_menu_countdown == true) {
            if (camera.getMode() == Mode.VIDEO) {
                return;
            }
            if (camera.isTakingPicture()) return;
            mCaptureTime = System.currentTimeMillis();
            camera.takePicture();
        }else{
            // Countdown path: MyHandler receives 3 after 10 ms and then one message per second, so
            // the picture is taken about three seconds later.
            count_down.setVisibility(View.VISIBLE);
            Message message = mHandler.obtainMessage();
            message.what = START_COUNTING;
            message.obj = COUNT_NUMBER;
            mHandler.sendMessageDelayed(message, 10);
        }
    }

    private void toggleCamera() {
        switch (camera.toggleFacing()) {
            case BACK:
                camera.setFacing(Facing.BACK);
                break;
            case FRONT:
                camera.setFacing(Facing.FRONT);
                break;
        }
    }

    @Override
    public <T> boolean onValueChanged(@NonNull Option<T> option, @NonNull T value, @NonNull String name) {
        // With SurfaceView, width and height can only be WRAP_CONTENT.
        if (option instanceof Option.Width || option instanceof Option.Height) {
            Preview preview = camera.getPreview();
            boolean wrapContent = ((int) value) == ViewGroup.LayoutParams.WRAP_CONTENT;
            if (preview == Preview.SURFACE && !wrapContent) return false;
        }
        option.set(camera, value);
        BottomSheetBehavior.from(controlPanel).setState(BottomSheetBehavior.STATE_HIDDEN);
        return true;
    }

    /**
     * Toggles the more menu and its icon; onAutoFocusStart also closes it when the user taps to
     * focus.
     */
    private void cameraset(View v){
        if(ifcameraseton == true){
            camerasetimg.setImageDrawable(getResources().getDrawable(R.mipmap.more_on));
            ifcameraseton = false;
            more_menu.setVisibility(View.VISIBLE);

        }else{
            camerasetimg.setImageDrawable(getResources().getDrawable(R.mipmap.more_off));
            more_menu.setVisibility(View.GONE);
            ifcameraseton = true;
        }
    }
    /**
     * Toggles the composition overlay. After this click, false means the overlay is shown and
     * refreshed by getmsg, and true means it is hidden and ignored.
     */
    private void cameracomposition(View v){
        if(ifcameracomposition == true){
            cameracompositionimg.setImageDrawable(getResources().getDrawable(R.mipmap.structureline_on));
            composition_img.setVisibility(View.VISIBLE);
            ifcameracomposition = false;
        }else{
            cameracompositionimg.setImageDrawable(getResources().getDrawable(R.mipmap.structureline_off));
            composition_img.setVisibility(View.GONE);
            ifcameracomposition = true;
        }
    }
    /**
     * Toggles the score bars and their info row together; getmsg only updates scores while
     * ifcamerascore is false.
     */
    private void camerascore(View v){
        if(ifcamerascore == true){
            camerascoreimg.setImageDrawable(getResources().getDrawable(R.mipmap.score_on));
            ifcamerascore = false;
            camerascore_menu.setVisibility(View.VISIBLE);
            more_menu_info.setVisibility(View.VISIBLE);
        }else{
            camerascoreimg.setImageDrawable(getResources().getDrawable(R.mipmap.score_off));
            ifcamerascore = true;
            camerascore_menu.setVisibility(View.GONE);
            more_menu_info.setVisibility(View.GONE);
        }
    }
    /**
     * Turning tips on shows a fixed focus tip at once, laid out for the current orientation.
     * Turning them off hides the banner, which getmsg then leaves untouched.
     */
    private void cameraauggest(View v){
        if(ifcameraauggest == true){
            cameraauggestimg.setImageDrawable(getResources().getDrawable(R.mipmap.suggest_on));
            ifcameraauggest = false;
            if(if_horizontal_vertical == true) {
                messagetishi("确定画面焦点",true,0);
            }else{
                messagetishi("确定画面焦点",true,1);
            }
        }else{
            cameraauggestimg.setImageDrawable(getResources().getDrawable(R.mipmap.suggest_off));
            ifcameraauggest = true;
            LinearLayout tishlayout = findViewById(R.id.tishlayout);
            tishlayout.setVisibility(View.GONE);
        }
    }


    /**
     * Flash on uses the highlight text colour and Flash.ON; off restores white and Flash.OFF.
     */
    private void more_menu_flash_cli(View v){
        if(ifmore_menu_flash == true){
            more_menu_flash_img.setImageDrawable(getResources().getDrawable(R.mipmap.flash_on));
            more_menu_flash_text.setTextColor(Color.parseColor("#FCD944"));
            ifmore_menu_flash = false;
            camera.setFlash(Flash.ON);
        }else{
            more_menu_flash_img.setImageDrawable(getResources().getDrawable(R.mipmap.flash_disable_off));
            more_menu_flash_text.setTextColor(Color.parseColor("#FFFFFF"));
            ifmore_menu_flash = true;
            camera.setFlash(Flash.OFF);
        }
    }
    /**
     * Only changes the flag and its look; capturePicture reads the flag on the next shot.
     */
    private void more_menu_countdown_cli(View v){
        if(ifmore_menu_countdown == true){
            more_menu_countdown_img.setImageDrawable(getResources().getDrawable(R.mipmap.countdown_on));
            more_menu_countdown_text.setTextColor(Color.parseColor("#FCD944"));
            ifmore_menu_countdown = false;

        }else{
            more_menu_countdown_img.setImageDrawable(getResources().getDrawable(R.mipmap.countdown_off));
            more_menu_countdown_text.setTextColor(Color.parseColor("#FFFFFF"));
            ifmore_menu_countdown = true;

        }
    }
    /**
     * Opens the settings screen; the preferences read by getcamerasetting are re-applied when this
     * activity resumes.
     */
    private void more_menu_set_cli(View v){
        Intent intent=new Intent(CameraActivity.this, SetActivity.class);
        startActivity(intent); // 启动另一个活动
    }
    /**
     * Flips the flag that is forwarded to PicturePreviewActivity with the next image.
     */
    private void showwater_cli(View v){
        if(ifmore_menu_watercheck == true){
            ifmore_menu_watercheck = false;

        }else{
            ifmore_menu_watercheck = true;

        }
    }

    /**
     * The five score handlers behave like radio buttons: each hides the other four panels and
     * clears their flags, then toggles its own. Clicking an open panel closes it, so at most one
     * panel is visible. INVISIBLE keeps each panel's layout space.
     */
    private void score_menu_a_cli(View v){
        ifscore_menu_b = false;
        ifscore_menu_d = false;
        ifscore_menu_e = false;
        ifscore_menu_c = false;
        score_menu_b.setVisibility(View.INVISIBLE);
        score_menu_c.setVisibility(View.INVISIBLE);
        score_menu_d.setVisibility(View.INVISIBLE);
        score_menu_e.setVisibility(View.INVISIBLE);
        if(ifscore_menu_a == true){
            ifscore_menu_a = false;
            score_menu_a.setVisibility(View.INVISIBLE);
        }else{
            score_menu_a.setVisibility(View.VISIBLE);
            ifscore_menu_a = true;
        }
    }
    private void score_menu_b_cli(View v){
        score_menu_a.setVisibility(View.INVISIBLE);
        ifscore_menu_a = false;
        ifscore_menu_d = false;
        ifscore_menu_e = false;
        ifscore_menu_c = false;
        score_menu_c.setVisibility(View.INVISIBLE);
        score_menu_d.setVisibility(View.INVISIBLE);
        score_menu_e.setVisibility(View.INVISIBLE);
        if(ifscore_menu_b == true){
            ifscore_menu_b = false;
            score_menu_b.setVisibility(View.INVISIBLE);
        }else{
            ifscore_menu_b = true;
            score_menu_b.setVisibility(View.VISIBLE);
        }
    }
    private void score_menu_c_cli(View v){
        score_menu_b.setVisibility(View.INVISIBLE);
        score_menu_a.setVisibility(View.INVISIBLE);
        score_menu_d.setVisibility(View.INVISIBLE);
        score_menu_e.setVisibility(View.INVISIBLE);
        ifscore_menu_a = false;
        ifscore_menu_d = false;
        ifscore_menu_e = false;
        ifscore_menu_b = false;
        if(ifscore_menu_c == true){
            ifscore_menu_c = false;
            score_menu_c.setVisibility(View.INVISIBLE);
        }else{
            ifscore_menu_c = true;
            score_menu_c.setVisibility(View.VISIBLE);
        }
    }

    private void score_menu_d_cli(View v){
        score_menu_b.setVisibility(View.INVISIBLE);
        score_menu_c.setVisibility(View.INVISIBLE);
        score_menu_a.setVisibility(View.INVISIBLE);
        score_menu_e.setVisibility(View.INVISIBLE);
        ifscore_menu_a = false;
        ifscore_menu_b = false;
        ifscore_menu_e = false;
        ifscore_menu_c = false;
        if(ifscore_menu_d == true){
            ifscore_menu_d = false;
            score_menu_d.setVisibility(View.INVISIBLE);
        }else{
            ifscore_menu_d = true;
            score_menu_d.setVisibility(View.VISIBLE);
        }
    }

    private void score_menu_e_cli(View v){
        score_menu_b.setVisibility(View.INVISIBLE);
        score_menu_c.setVisibility(View.INVISIBLE);
        score_menu_d.setVisibility(View.INVISIBLE);
        score_menu_a.setVisibility(View.INVISIBLE);
        ifscore_menu_a = false;
        ifscore_menu_d = false;
        ifscore_menu_b = false;
        ifscore_menu_c = false;
        if(ifscore_menu_e == true){
            ifscore_menu_e = false;
            score_menu_e.setVisibility(View.INVISIBLE);
        }else{
            ifscore_menu_e = true;
            score_menu_e.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remembers that the album was requested, so a permission grant in onRequestPermissionsResult
     * continues to openAlbum.
     */
    private void showpicture_cli(View v){
        if_picture_cli = true;
        checkPermission();
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult; if storage permission is already
     * held the album opens directly.
     */
    public void checkPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else{
            openAlbum();
        }
    }
    public void openAlbum(){
        // Lets the user pick any image; the result returns to onActivityResult under CHOOSE_PHOTO.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent,CHOOSE_PHOTO);

    }
    public static final int CHOOSE_PHOTO = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            case CHOOSE_PHOTO:
                // A cancelled pick gives a result code other than RESULT_OK and is ignored, so no
                // toast appears.
                if (resultCode == RESULT_OK){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        handleImageOnkitKat(data);
                    }else {
                        handleImageBeforeKitKat(data);
                    }
                }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnkitKat(Intent data){
        String imagepath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this,uri)){
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())){
                // Takes the part after the colon; a document id without a colon throws here.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagepath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            }else if ("com.android.providers.downloads.documents".equals((uri.getAuthority()))){
                Uri contntUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),Long.valueOf(docId));
                imagepath = getImagePath(contntUri,null);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())){
            imagepath = getImagePath(uri,null);
        }
        displayImage(imagepath);
    }

    /**
     * Before KitKat the picker returns a plain content URI that can be queried directly.
     */
    private void handleImageBeforeKitKat(Intent data){
        Uri uri = data.getData();
        String imagepath = getImagePath(uri,null);
        displayImage(imagepath);
    }

    /**
     * Returns the DATA column of the first row, or null when the query yields no cursor or no
     * rows; the cursor is closed in both branches.
     */
    public String getImagePath(Uri uri,String selection){
        String path = null;
        Cursor cursor = getContentResolver().query(uri,null,selection,null,null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Hands the decoded bitmap to PicturePreviewActivity and clears its stored result and camera,
     * so the preview shows exactly one source. Captures in onPictureTaken do the reverse.
     */
    private void displayImage(String imagepath){
        if (imagepath != null){
            Bitmap bitmap = BitmapFactory.decodeFile(imagepath);
            PicturePreviewActivity.setPictureResult(null);
            PicturePreviewActivity.setcamera(null);
            PicturePreviewActivity.setimageBitmap(bitmap);
            PicturePreviewActivity.setifwater(ifmore_menu_watercheck);
            Intent intent=new Intent(CameraActivity.this, PicturePreviewActivity.class);
            startActivity(intent);
        }else{
            Toast.makeText(this,"获取图片失败",Toast.LENGTH_SHORT).show();
        }
    }
    private @NonNull  CustomDialog mDialog;


    // 获取拍摄的照片,上传的api
    private void getmsg(String base64code,String type_c,String type_h,String type_s){
        // Builds a new Retrofit client on every upload without a converter, so the service returns
        // a raw ResponseBody.
        String BASE_URL = "https://m.camera-api.example/";
        final Retrofit mRetrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                .build();

        GetApi.BlogService mBlogService = mRetrofit.create(GetApi.BlogService.class);


        // Map<String, Object>
                Map<String, Object> params = new HashMap<>();
                params.put("type_c", type_c);
                params.put("type_h", type_h);
                params.put("type_s", type_s);
                params.put("photo", base64code);
                Log.e("types---"+type_s,"------>");


                mBlogService.testFormUrlEncoded2(params).enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Any reply hides the loading overlay that onFailure shows. Retrofit
                            // on Android delivers these callbacks on the main thread, so views can
                            // be updated here directly.
                            cancillottieani();
                            // Retrofit leaves body null for non-2xx replies. These count as
                            // errors, and a sixth one stops the loop until the camera reopens.
                            if(response.body() == null){
                                message("服务器出错",false);
                                errorcount = errorcount + 1;
                                if(errorcount > 5){
                                    mHandlerB.removeCallbacks(mRunnable);
                                    mRunnable = null;
                                    iffirstcome = true;
                                }
                                return;
                            }
                            String msg = response.body().string();
                            if(msg == null ){
                                message("数据出错",false);
                                errorcount = errorcount + 1;
                                if(errorcount > 5){
                                    mHandlerB.removeCallbacks(mRunnable);
                                    mRunnable = null;
                                    iffirstcome = true;
                                }
                                return;
                            }
                            // The reply is expected to hold composition, a hexagon object with
                            // five numbers and a sentence. Parse errors are printed and leave the
                            // display as it was.
                            JSONObject jsonObject = new JSONObject(msg);
                            if(if_horizontal_vertical == true){

                                if(ifcameracomposition == false) {
                                    // Picks the overlay drawable by name: composition 3 in
                                    // landscape resolves to R.mipmap.t_3, and in portrait to v_3.
                                    String compositioncode = "t_" +(jsonObject.get("composition")).toString();
                                    composition_img.setImageDrawable(getResources().getDrawable(getResource(compositioncode)));
                                }
                                if(ifcamerascore == false) {
                                    // Scores are scaled by 10 and shown truncated; for example a
                                    // topic of 6.57 becomes 65.7, displays as 65 and is drawn by
                                    // changescore as a bar over the 50 threshold.
                                    double topic = (Double)(jsonObject.getJSONObject("hexagon").get("topic")) * 10;
                                    double landscape = (Double)(jsonObject.getJSONObject("hexagon").get("landscape")) * 10;
                                    double composition = (Double)(jsonObject.getJSONObject("hexagon").get("composition")) * 10;
                                    double color = (Double)(jsonObject.getJSONObject("hexagon").get("color")) * 10;
                                    double exposure = (Double)(jsonObject.getJSONObject("hexagon").get("exposure")) * 10;
                                    score_menu_a_text.setText(String.valueOf((int) topic));
                                    score_menu_b_text.setText(String.valueOf((int) landscape));
                                    score_menu_c_text.setText(String.valueOf((int) composition));
                                    score_menu_d_text.setText(String.valueOf((int) color));
                                    score_menu_e_text.setText(String.valueOf((int) exposure));

                                    changescore(topic,landscape,composition,color,exposure);
                                }
                                if(ifcameraauggest == false) {
                                    // Landscape uses layout mode 0, which rotates the tip banner;
                                    // the portrait branch below passes 1.
                                    messagetishi(jsonObject.get("sentence") + "",true,0);
                                }
                            }else{
                                if(ifcameracomposition == false) {
                                    String compositioncode = "v_" +(jsonObject.get("composition")).toString();
                                    composition_img.setImageDrawable(getResources().getDrawable(getResource(compositioncode)));
                                }
                                if(ifcamerascore == false) {
                                    double topic = (Double)(jsonObject.getJSONObject("hexagon").get("topic")) * 10;
                                    double landscape = (Double)(jsonObject.getJSONObject("hexagon").get("landscape")) * 10;
                                    double composition = (Double)(jsonObject.getJSONObject("hexagon").get("composition")) * 10;
                                    double color = (Double)(jsonObject.getJSONObject("hexagon").get("color")) * 10;
                                    double exposure = (Double)(jsonObject.getJSONObject("hexagon").get("exposure")) * 10;
                                    score_menu_a_text.setText(String.valueOf((int) topic));
                                    score_menu_b_text.setText(String.valueOf((int) landscape));
                                    score_menu_c_text.setText(String.valueOf((int) composition));
                                    score_menu_d_text.setText(String.valueOf((int) color));
                                    score_menu_e_text.setText(String.valueOf((int) exposure));

                                    changescore(topic,landscape,composition,color,exposure);


                                }
                                if(ifcameraauggest == false) {
                                    messagetishi(jsonObject.get("sentence") + "", true, 1);

                                }
                            }

                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }


                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Shows the loading overlay on network failure and keeps it up until a
                        // later reply arrives. The loop keeps running until more than 100 failures
                        // have piled up.
                        onloadlottieani();
                        errorcount = errorcount + 1;
                        if(errorcount > 100){
                            mHandlerB.removeCallbacks(mRunnable);
                            mRunnable = null;
                            iffirstcome = true;

                        }


                    }
                });
    }

    /**
     * Looks up a drawable id by field name on R.mipmap through reflection. For a static field the
     * argument to getInt is ignored. An unknown name returns 0.
     */
    public  int getResource(String iconName) {
        int resid = 0;
        Class<?> drawable = R.mipmap.class;
        Field field = null;
        try {
            field = drawable.getField(iconName);
            resid = field.getInt(iconName);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return resid;

    }

    /**
     * Draws the five score bars. Each value is taken as a share of 100 of a 28 dp track, so 65.7
     * gives 18.4 dp. Bars at 50 or more get the score_roundc background, lower ones score_roundb.
     */
    public void changescore(double a,double b,double c,double d,double e){
        LinearLayout score_a_progress = findViewById(R.id.score_a_progress);
        LinearLayout score_b_progress = findViewById(R.id.score_b_progress);
        LinearLayout score_c_progress = findViewById(R.id.score_c_progress);
        LinearLayout score_d_progress = findViewById(R.id.score_d_progress);
        LinearLayout score_e_progress = findViewById(R.id.score_e_progress);
        LinearLayout score_total = findViewById(R.id.score_total);

        int totality_width = 28;
        double a_width = totality_width * (a / 100);
        double b_width = totality_width * (b / 100);
        double c_width = totality_width * (c / 100);
        double d_width = totality_width * (d / 100);
        double e_width = totality_width * (e / 100);


        LinearLayout.LayoutParams as = (LinearLayout.LayoutParams) score_a_progress.getLayoutParams();
        // Bar a truncates to whole dp before converting, while b to e convert the fractional dp
        // and truncate after, so equal scores can differ by a pixel. At density 3, 18.5 dp gives
        // 54 px here and 55 px for the others.
        as.width = dpToPx(this,(int) a_width);
        score_a_progress.setLayoutParams(as);

        LinearLayout.LayoutParams bs = (LinearLayout.LayoutParams) score_b_progress .getLayoutParams();
        int bs_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) b_width,
                getResources().getDisplayMetrics());
        bs.width = bs_width;
        score_b_progress.setLayoutParams(bs);

        LinearLayout.LayoutParams cs = (LinearLayout.LayoutParams) score_c_progress.getLayoutParams();
        cs.width =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) c_width,
                getResources().getDisplayMetrics());
        score_c_progress.setLayoutParams(cs);


        LinearLayout.LayoutParams ds = (LinearLayout.LayoutParams) score_d_progress.getLayoutParams();
        ds.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) d_width,
                getResources().getDisplayMetrics());
        score_d_progress.setLayoutParams(ds);

        LinearLayout.LayoutParams es = (LinearLayout.LayoutParams) score_e_progress.getLayoutParams();
        es.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) e_width,getResources().getDisplayMetrics());
        score_e_progress.setLayoutParams(es);

        if(a >= 50){
            score_a_progress.setBackgroundResource(R.drawable.score_roundc);
        }else{
            score_a_progress.setBackgroundResource(R.drawable.score_roundb);
        }
        if(b >= 50){
            score_b_progress.setBackgroundResource(R.drawable.score_roundc);
        }else{
            score_b_progress.setBackgroundResource(R.drawable.score_roundb);
        }
        if(c >= 50){
            score_c_progress.setBackgroundResource(R.drawable.score_roundc);
        }else{
            score_c_progress.setBackgroundResource(R.drawable.score_roundb);
        }
        if(d >= 50){
            score_d_progress.setBackgroundResource(R.drawable.score_roundc);
        }else{
            score_d_progress.setBackgroundResource(R.drawable.score_roundb);
        }
        if(e>= 50){
            score_e_progress.setBackgroundResource(R.drawable.score_roundc);
        }else{
            score_e_progress.setBackgroundResource(R.drawable.score_roundb);
        }

    }

    /**
     * Scales dp by densityDpi / 160 and truncates; at 480 dpi, 18 dp becomes 54 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi
                / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx, also truncating; 54 px at 480 dpi gives 18 dp.
     */
    public static int pxToDp(Context context, int px) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi
                / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Uses the platform conversion, which includes the user's font scale, and keeps the fraction.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by scaledDensity and rounds to nearest by adding 0.5 before truncation; 40 px at a
     * scale of 3 gives 13.83, which becomes 14.
     */
    public static int pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }


    /**
     * Camera event handler added in onCreate; it starts and stops the snapshot loop, splits
     * capture results from snapshots and rotates controls on orientation change.
     */
    private class Listener extends CameraListener {


        @Override
        public void onAutoFocusStart(@NonNull PointF point) {
            // A tap-to-focus closes the more menu if it is open, restoring the flag to its hidden
            // state.
            if(ifcameraseton == false){
                camerasetimg.setImageDrawable(getResources().getDrawable(R.mipmap.more_off));
                more_menu.setVisibility(View.GONE);
                ifcameraseton = true;
            }
        }



        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            Log.e("3333---->开启定时器","----");
            // Every open starts in snapshot mode: the next picture result is uploaded unless the
            // user captures first.
            ifclicktakephone = false;
            // First snapshot comes one second after opening; MyRunnable then repeats every two
            // seconds.
            mRunnable = new MyRunnable();
            mHandlerB.postDelayed(mRunnable,1000);
        }

        @Override
        public void onCameraClosed() {
            // Closing the camera stops the loop and re-arms the first landscape rotation.
            mHandlerB.removeCallbacks(mRunnable);
            mRunnable = null;
            iffirstcome = true;
            Log.e("2222---->关闭定时器","----");
        }



        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);
            // User capture: hands the result and camera to the preview screen, with the delay
            // extra set to the time from the capture request to this callback.
            if(ifclicktakephone){
                long callbackTime = System.currentTimeMillis();
                // Falls back to a 300 ms delay when no capture time was recorded.
                if (mCaptureTime == 0) mCaptureTime = callbackTime - 300;
                PicturePreviewActivity.setPictureResult(result);
                PicturePreviewActivity.setimageBitmap(null);
                PicturePreviewActivity.setifwater(ifmore_menu_watercheck);
                PicturePreviewActivity.setcamera(camera);
                Intent intent = new Intent(CameraActivity.this, PicturePreviewActivity.class);
                intent.putExtra("delay", callbackTime - mCaptureTime);
                startActivity(intent);
                mCaptureTime = 0;
            }else {

                // Snapshot from the loop: the bitmap is compressed, Base64 encoded and uploaded
                // asynchronously once decoding finishes.
                result.toBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        Bitmap n_bitmap = CommonUtil.Imagecompression(bitmap);
                        String base64code = CommonUtil.bitmapToBase64NONseal(n_bitmap);
                        String type_c;
                        String type_h;
                        String type_s;
                        // Each flag is "1" only when its overlay is on and starttimes hits its
                        // interval. With starttimes 12, composition (12 % 4), score (12 % 2) and
                        // tip (12 % 6) are all requested. With starttimes 10, only the score is.
                        if (ifcameracomposition == false) {
                            if (starttimes % compositiontimes == 0) {
                                type_c = "1";
                            } else {
                                type_c = "0";
                            }
                        } else {
                            type_c = "0";
                        }

                        if (ifcamerascore == false) {
                            if ((starttimes % scoretimes) == 0) {
                                type_h = "1";
                            } else {
                                type_h = "0";
                            }
                        } else {
                            type_h = "0";
                        }

                        if (ifcameraauggest == true) {
                            type_s = "0";
                        } else {
                            //进行判断间隔
                            if ((starttimes % tipstimes) == 0) {
                                type_s = "1";
                            } else {
                                type_s = "0";
                            }

                        }
                       // Uploads even when all three flags are "0"; the reply still refreshes any
                       // overlay that is on.
                       getmsg(base64code, type_c, type_h, type_s);
                    }
                });
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Assigns the score menu fields here because onCreate only registers click listeners
            // for these views.
            score_menu_a_cli = findViewById(R.id.score_menu_a_cli);
            score_menu_b_cli = findViewById(R.id.score_menu_b_cli);
            score_menu_c_cli = findViewById(R.id.score_menu_c_cli);
            score_menu_d_cli = findViewById(R.id.score_menu_d_cli);
            score_menu_e_cli = findViewById(R.id.score_menu_e_cli);

            LinearLayout score_menu_textinfoA = findViewById(R.id.score_menu_textinfoA);
            LinearLayout score_menu_textinfoB = findViewById(R.id.score_menu_textinfoB);
            LinearLayout score_menu_textinfoC = findViewById(R.id.score_menu_textinfoC);
            LinearLayout score_menu_textinfoD = findViewById(R.id.score_menu_textinfoD);
            LinearLayout score_menu_textinfoE = findViewById(R.id.score_menu_textinfoE);

            TextView pictures_text_left = findViewById(R.id.pictures_text_left);
            ImageView pictures_left = findViewById(R.id.pictures_left);
            TextView pictures_text_right = findViewById(R.id.pictures_text_right);
            ImageView pictures_right = findViewById(R.id.pictures_right);

            // Both sets are built with their own interpolators per child; each branch below fills
            // them, and fillAfter keeps the final pose after the 500 ms animations.
            AnimationSet set = new AnimationSet(false);
            AnimationSet  score_menu_textinfoA_set =  new AnimationSet(false);

            Log.e("--------->旋转","------------->" + orientation);
            // Only the exact values 270 and 0 switch layouts, and only when the flag says the
            // other layout is active; 90 and 180 are ignored.
            if(orientation == 270 && if_horizontal_vertical == false){
                if_horizontal_vertical = true;
                RotateAnimation rotateAnimation  = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                rotateAnimation.setDuration(500);
                rotateAnimation.setFillAfter(true);
                score_menu_a_cli.startAnimation(rotateAnimation);
                score_menu_b_cli.startAnimation(rotateAnimation);
                score_menu_c_cli.startAnimation(rotateAnimation);
                score_menu_d_cli.startAnimation(rotateAnimation);
                score_menu_e_cli.startAnimation(rotateAnimation);
                iffirstcome = false;

                // The score labels rotate around a point 30% down and shift 10 px right and 36 px
                // down at the same time, so they stay beside their icons once turned.
                RotateAnimation ts = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.30F);
                ts.setDuration(500);
                TranslateAnimation animation = new TranslateAnimation(0f , 10f , 0f, 36f);
                animation.setDuration(500);
                score_menu_textinfoA_set.addAnimation(ts);
                score_menu_textinfoA_set.addAnimation(animation);
                score_menu_textinfoA_set.setFillAfter(true);
                score_menu_textinfoA.startAnimation(score_menu_textinfoA_set);
                score_menu_textinfoB.startAnimation(score_menu_textinfoA_set);
                score_menu_textinfoC.startAnimation(score_menu_textinfoA_set);
                score_menu_textinfoD.startAnimation(score_menu_textinfoA_set);
                score_menu_textinfoE.startAnimation(score_menu_textinfoA_set);


                RotateAnimation rs = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.5F);
                RotateAnimation pictures_rs = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.5F);
                pictures_rs.setDuration(500);
                rs.setDuration(500);
                rs.setFillAfter(true);
                // The album text labels shift 28 px left and 20 px down while turning; the
                // thumbnails only rotate.
                TranslateAnimation ani = new TranslateAnimation(0f , -28f , 0f, 20f);
                ani.setDuration(500);
                set.addAnimation(pictures_rs);
                set.addAnimation(ani);
                set.setFillAfter(true);
                pictures_left.startAnimation(rs);
                pictures_right.startAnimation(rs);
                pictures_text_left.startAnimation(set);
                pictures_text_right.startAnimation(set);

                RotateAnimation set_ = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.50F);
                set_.setDuration(500);
                set_.setFillAfter(true);
                camerasetimg.startAnimation(set_);
                cameracompositionimg.startAnimation(set_);
                camerascoreimg.startAnimation(set_);
                cameraauggestimg.startAnimation(set_);
                // The countdown uses a real view rotation, unlike the drawing-only animations
                // above, so it stays turned even after the view is hidden and shown again.
                count_down.setRotation(90);

            } else if(orientation == 0 && if_horizontal_vertical == true){
                if_horizontal_vertical = false;
                // Only reverses if the landscape animation ran since the last reset, so the
                // reverse rotation is not played on views that never turned.
                if(iffirstcome == false){
                    RotateAnimation rotateAnimation  = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setFillAfter(true);
                    score_menu_a_cli.startAnimation(rotateAnimation);
                    score_menu_b_cli.startAnimation(rotateAnimation);
                    score_menu_c_cli.startAnimation(rotateAnimation);
                    score_menu_d_cli.startAnimation(rotateAnimation);
                    score_menu_e_cli.startAnimation(rotateAnimation);


                    // Mirror of the landscape offsets, moving the labels from 10 px and 36 px back
                    // to their origin.
                    TranslateAnimation animation = new TranslateAnimation(10f , 0f , 36f, 0f);
                    animation.setDuration(500);
                    RotateAnimation ts = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.30F);
                    ts.setDuration(500);
                    score_menu_textinfoA_set.addAnimation(ts);
                    score_menu_textinfoA_set.addAnimation(animation);
                    score_menu_textinfoA_set.setFillAfter(true);
                    score_menu_textinfoA.startAnimation(score_menu_textinfoA_set);
                    score_menu_textinfoB.startAnimation(score_menu_textinfoA_set);
                    score_menu_textinfoC.startAnimation(score_menu_textinfoA_set);
                    score_menu_textinfoD.startAnimation(score_menu_textinfoA_set);
                    score_menu_textinfoE.startAnimation(score_menu_textinfoA_set);

                    RotateAnimation pictures_rs = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

                    RotateAnimation rs = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.5F);
                    rs.setDuration(500);
                    pictures_rs.setDuration(500);
                    pictures_rs.setFillAfter(true);
                    TranslateAnimation ani = new TranslateAnimation(-28f, 0f, 20f, 0f);
                    ani.setDuration(500);
                    set.addAnimation(rs);
                    set.addAnimation(ani);
                    set.setFillAfter(true);
                    pictures_left.startAnimation(pictures_rs);
                    pictures_right.startAnimation(pictures_rs);
                    pictures_text_left.startAnimation(set);
                    pictures_text_right.startAnimation(set);

                    RotateAnimation set_ = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.50F);
                    set_.setDuration(500);
                    set_.setFillAfter(true);
                    camerasetimg.startAnimation(set_);
                    cameracompositionimg.startAnimation(set_);
                    camerascoreimg.startAnimation(set_);
                    cameraauggestimg.startAnimation(set_);
                    count_down.setRotation(0);

                }
            }
        }

        @Override
        public void onVideoTaken(VideoResult result) {
            super.onVideoTaken(result);
            // Passes the recording to the video preview through its static setter before launching
            // it.
            VideoPreviewActivity.setVideoResult(result);
            Intent intent = new Intent(CameraActivity.this, VideoPreviewActivity.class);
            startActivity(intent);
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
        }



        @Override
        public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds,
                                                @Nullable PointF[] fingers) {
            super.onExposureCorrectionChanged(newValue, bounds, fingers);
        }

        @Override
        public void onZoomChanged(float newValue, @NonNull float[] bounds,
                                  @Nullable PointF[] fingers) {
            super.onZoomChanged(newValue, bounds, fingers);
        }
    }

    /**
     * All four are requested together on M and later; any one missing re-requests the whole list.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };
    /**
     * Rebuilt on each initPermission call and only used to decide whether a request is needed.
     */
    List<String> mPermissionList= new ArrayList<>();
    private final int mRequestCode=100;
    /**
     * Used to open this app's system settings page from the permission dialog.
     */
    String mPackName="com.otaliastudios.cameraview.demo";
    AlertDialog mPermissionDialog;

    // 权限的初始化以及获取
    @TargetApi(Build.VERSION_CODES.M)
    private void initPermission(){
        // If every permission is held, the latest gallery photo is shown now and no tutorial runs;
        // otherwise both wait for the permission result.
        mPermissionList.clear();
        for (int i=0;i<permissions.length;i++){
            if (ContextCompat.checkSelfPermission(this,permissions[i])!= PackageManager.PERMISSION_GRANTED){
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size()>0){
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
            ifguide = true;
        }else{
            openlatest();
            ifguide = false;
        }
    }

    // 权限被禁止
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss=false;
        // Request code 1 comes from the album button; a grant continues to the album only when
        // that button started the request.
        if (requestCode == 1 && if_picture_cli && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openAlbum();
        }
        // Any denied permission in the startup request shows the dialog to the settings screen; a
        // full grant shows the latest photo and lays out the tutorial.
        if (mRequestCode==requestCode){
            for (int i=0;i<grantResults.length;i++){
                if (grantResults[i]==PackageManager.PERMISSION_DENIED){
                    hasPermissionDismiss=true;
                }
            }
            if (hasPermissionDismiss){
                showPermissionDialog();
            }else{
                openlatest();
                FrameLayout newbie_tutorial = findViewById(R.id.newbie_tutorial);
                ImageView guide_one = findViewById(R.id.guide_one);
                ImageView guide_two = findViewById(R.id.guide_two);
                ImageView guide_three = findViewById(R.id.guide_three);
                FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams)guide_one.getLayoutParams();
                FrameLayout.LayoutParams two = (FrameLayout.LayoutParams)guide_two.getLayoutParams();
                FrameLayout.LayoutParams three = (FrameLayout.LayoutParams)guide_three.getLayoutParams();
                LinearLayout cameracomposition = findViewById(R.id.cameracomposition);
                // The three guide images are placed by the x position of the composition button in
                // the window, each 500 px wide and 30 px from the top. With x 270 the left margins
                // are 135, 405 and 567 px.
                int[] location = new int[2];
                cameracomposition.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                int width = location[0];
                Log.e("------>","------------->width" + width);
                rl.width = 500;
                rl.setMargins(width/2,30,0,0);
                two.width = 500;
                two.setMargins((int)(width * 1.5),30,0,0);
                three.width = 500;
                three.setMargins((int)(width * 2.1),30,0,0);
                guide_one.setLayoutParams(rl);
                guide_two.setLayoutParams(two);
                guide_three.setLayoutParams(three);
                // The tutorial only appears when startup had to ask for permissions, which is
                // normally the first run; it then listens for clicks on its overlay.
                if(ifguide){
                    newbie_tutorial.setVisibility(View.VISIBLE);
                    guidecount = 1;
                    newbie_tutorial.setOnClickListener(this);
                }else{
                    guidecount = 0;
                    newbie_tutorial.setVisibility(View.GONE);
                }
            }
        }
    }

    // 用于未获取权限进行设置界面
    private void showPermissionDialog() {
        // Builds the dialog once and reuses it on later denials.
        if (mPermissionDialog==null){
            mPermissionDialog=new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，是否确定授予权限")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelPermissionDialog();

                            // Sends the user to this app's details page, where permissions can be
                            // granted by hand.
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
    }

    /**
     * Counts down on the main thread, re-posting itself one second later with count minus 1. At 0
     * it hides the counter and takes the picture, unless the camera is in video mode or already
     * shooting.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == START_COUNTING) {
                int count = (int) message.obj;
                count_down_text.setText(""+count);
                if(count > 0){
                    Message newmessage = obtainMessage();
                    newmessage.what = START_COUNTING;
                    newmessage.obj = count-1;
                    sendMessageDelayed(newmessage,1000);
                }else{
                    count_down.setVisibility(View.GONE);

                    if (camera.getMode() == Mode.VIDEO) {
                        return;
                    }
                    if (camera.isTakingPicture()) return;
                    mCaptureTime = System.currentTimeMillis();
                    camera.takePicture();
                }
            }
        }
    }



    /**
     * Warns only when the broadcast's network is disconnected and neither Wi-Fi nor mobile reports
     * a connection; null network infos count as not connected.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifiinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            Bundle bundle = intent.getExtras();
            NetworkInfo xinfo = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (null != xinfo) {
                if (!xinfo.isConnected() && (wifiinfo == null || !wifiinfo.isConnected()) && (netinfo == null || !netinfo.isConnected())) {
                    dialog("温馨提示","连接已断开,请检查您的网络连接");
                }
            }
        }
    };


    /**
     * Creates a new dialog each time and stores it in mDialog, so the button dismisses the most
     * recent one; it cannot be closed by touching outside.
     */
    private void dialog(String msg,String msgs) {
        mDialog = new CustomDialog(CameraActivity.this, msg,msgs, "我知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCanotBackPress();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }



    /**
     * Steps the tutorial on each tap: page 1 to 2, 2 to 3, and 3 closes the overlay and restores
     * page 1 for the next run. With guidecount 0 taps do nothing.
     */
    private void newbie_tutorial_cli(View v){
        ImageView guide_one = findViewById(R.id.guide_one);
        ImageView guide_two = findViewById(R.id.guide_two);
        ImageView guide_three = findViewById(R.id.guide_three);
        FrameLayout newbie_tutorial = findViewById(R.id.newbie_tutorial);
        Log.e("------>","------->点击引导");
        if(guidecount == 1){
            guidecount = 2;
            guide_one.setVisibility(View.GONE);
            guide_two.setVisibility(View.VISIBLE);
            guide_three.setVisibility(View.GONE);
        }else if(guidecount == 2){
            guidecount = 3;
            guide_one.setVisibility(View.GONE);
            guide_two.setVisibility(View.GONE);
            guide_three.setVisibility(View.VISIBLE);
        }else if(guidecount == 3){
            guidecount = 0;
            newbie_tutorial.setVisibility(View.GONE);
            guide_one.setVisibility(View.VISIBLE);
            guide_two.setVisibility(View.GONE);
            guide_three.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the newest gallery photo as a cropped, rounded 280 x 280 thumbnail on the album
     * button, or the default picture icon when none is found.
     */
    public void openlatest(){
        Pair<String,String> pairinfo = LatestPhotoUtils.getLatestPhoto(CameraActivity.this);
        if(pairinfo!= null) {
            Log.e("------相册内最新图", pairinfo.second.toString());
            Bitmap bit = BitmapFactory.decodeFile(pairinfo.second.toString());
            bit = CommonUtil.ImageCropWithRectB(bit, 0);
            ImageView pictures_left = findViewById(R.id.pictures_left);
            pictures_left.setImageBitmap(LatestPhotoUtils.getRoundBitmapByShader(bit, 280, 280, 20, 10));
        }else {
            ImageView pictures_left = findViewById(R.id.pictures_left);
            pictures_left.setImageDrawable(getResources().getDrawable(R.mipmap.picture));
        }
    }

    /**
     * Loading overlay shown by a failed upload and hidden by the next reply.
     */
    private void onloadlottieani(){
        FrameLayout animation_view = findViewById(R.id.animation_view);
        animation_view.setVisibility(View.VISIBLE);
    }
    private void cancillottieani(){
        FrameLayout animation_view = findViewById(R.id.animation_view);
        animation_view.setVisibility(View.GONE);
    }

    /**
     * Reads the settings saved under camerasetting. Sound and HDR are enabled only when the stored
     * value is "1"; a missing or different value turns them off.
     */
    private void getcamerasetting(){
        SharedPreferences pre=getSharedPreferences("camerasetting", MODE_PRIVATE);
        String ifthischecksound = pre.getString("ifchecksound",null);
        String ifthischeckresolution= pre.getString("ifcheckresolution",null);
        String ifcheckinfo= pre.getString("ifcheckinfo",null);
        Log.e("-----","-----ifchecksound:"+ ifthischecksound);
        if(ifthischecksound == null){
            camera.setPlaySounds(false);
        }else{
            if(ifthischecksound == "1" || ifthischecksound.equals("1")){
                camera.setPlaySounds(true);
            }else{
                camera.setPlaySounds(false);
            }
        }

        Log.e("-----","-----ifthischeckresolution:"+ ifthischeckresolution);
        if(ifthischeckresolution == null){
            camera.setHdr(Hdr.OFF);
        }else{
            if(ifthischeckresolution == "1" || ifthischeckresolution.equals("1")){
                camera.setHdr(Hdr.ON);
            }else{
                camera.setHdr(Hdr.OFF);
            }
        }


        if(ifcheckinfo == null || ifcheckinfo == "1" || ifcheckinfo.equals("1")){

        }else{

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes the activity on back and still passes the key to the default handler.
        if(keyCode == event.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One tick of the snapshot loop: requests a preview snapshot, schedules the next tick two
     * seconds later and advances starttimes by 2. The result arrives in onPictureTaken with
     * ifclicktakephone false and is uploaded.
     */
    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            camera.takePictureSnapshot();
            mHandlerB.postDelayed(this,2000);
            starttimes = starttimes + 2;
        }
    }


}
