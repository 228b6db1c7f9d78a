/*
 * Shows a captured photo, lets the user save it, share it, or send it to a remote scoring service,
 * and overlays the returned score and sentence on it. onCreate takes the picture from a static
 * PictureResult or a static Bitmap, both set before launch. It crops, scales and optionally
 * watermarks the picture into finlimage, which every later action reads. The analysis button runs
 * a request and a looping scan-line animation, guarded by instance flags; share and downimage then
 * save either the plain picture or a version with the score text drawn on it. The two scan methods
 * and their listeners share the background-switching counter animationcount.
 */
package com.otaliastudios.cameraview.demo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.demo.utils.CommonUtil;
import com.otaliastudios.cameraview.demo.utils.GetApi;
import com.otaliastudios.cameraview.size.AspectRatio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PicturePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static handoff slots: onCreate reads imageBitmap and picture once, so they must be set
     * before the activity is created. Because they are static, they keep their values after this
     * activity finishes.
     */
    private static Bitmap imageBitmap;
    private static PictureResult picture;
    /**
     * When true, onCreate draws the water mipmap onto the picture before showing it.
     */
    private static boolean ifwater = false;
    /**
     * Only its on-screen width and height are read, to work out how much to crop the PictureResult
     * bitmap.
     */
    private static CameraView camera;

    private ImageView  downimage;
    private LinearLayout  shareimage;
    private FrameLayout analysis;
    /**
     * The picture as finally shown (cropped, scaled, maybe watermarked). It is set in onCreate, or
     * later in the asynchronous bitmap callback, and is the source for analysis, share and save.
     */
    private Bitmap finlimage;
    /**
     * score, sentence and aititle stay empty until a successful analysis response fills them;
     * CreateBitmapWithText draws them onto saved or shared copies.
     */
    private String score = "";
    private String sentence = "";
    private String aititle = "";
    /**
     * Path returned by CommonUtil.saveBitmap for the last save; null or empty is shown to the user
     * as a failed save.
     */
    private String uploadimgurl;
    /**
     * Shared parity counter for both scan listeners; each repeat increments it, and even or odd
     * picks one of two gradient backgrounds. It is never reset, so the alternation continues
     * across scans.
     */
    private int animationcount = 1;

    /**
     * Set by downimage so that a permission grant in onRequestPermissionsResult retries the save.
     */
    private boolean if_upload_cli = false;
    private Handler mHandler = new Handler();
    /**
     * True from the moment a scan starts until the response or failure callback clears it;
     * analysis ignores every click in between.
     */
    private boolean isondelay = false;
    /**
     * Makes the save animation play only on the first save with the overlay shown; later saves
     * only show the status banner.
     */
    private boolean ifdownloadan = false;
    /**
     * ifhasbee_analysis means a result was requested or received, so later clicks only toggle.
     * ifcli_analysis means the overlay is currently on, which decides whether share and save draw
     * the text.
     */
    private boolean ifhasbee_analysis = false;
    private boolean ifcli_analysis = false;



    /**
     * Setters for the static handoff fields; each one simply overwrites the previous value, and
     * null is allowed.
     */
    public static void setPictureResult(@Nullable PictureResult result) {
        picture = result;
    }
    public static void setimageBitmap(@Nullable Bitmap result) {
        imageBitmap = result;
    }
    public static void setifwater(boolean result) {
        ifwater = result;
    }
    public static void setcamera(@Nullable CameraView cam) {
        camera = cam;
    }

    /**
     * Chooses the source by which static slot is set. If neither is set, the activity closes at
     * once. A PictureResult alone is decoded asynchronously, and finlimage is filled in the
     * callback. A Bitmap alone is used synchronously. Click listeners are attached before the
     * check, and the back button's listener only after it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        final PictureResult result = picture;
        Bitmap imgbitmap = imageBitmap;

        downimage    = findViewById(R.id.downimage);
        shareimage = findViewById(R.id.shareimage);
        analysis = findViewById(R.id.analysis);
        downimage.setOnClickListener(this);
        shareimage.setOnClickListener(this);
        analysis.setOnClickListener(this);
        if(result == null && imgbitmap == null){
            finish();
            return;
        }else if (result !=null && imgbitmap == null) {
            final ImageView imageView = findViewById(R.id.image);
            Intent intent = getIntent();
            long delay = intent.getLongExtra("delay", 0);
            AspectRatio ratio = AspectRatio.of(result.getSize());
            try {
                // toBitmap delivers the decoded bitmap through the callback. The catch below
                // covers formats it cannot decode, in which case a solid green drawable is shown
                // instead.
                picture.toBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(@Nullable Bitmap bitmap) {
                        // The crop amount is half the gap between the bitmap's short side and the
                        // length the preview ratio asks for. For example, a 4000x3000 bitmap with
                        // a 1080x1920 preview gives 3000 - 0.5625*4000 = 750, so 375 is passed to
                        // ImageCropWithRect.
                        float cwidth = camera.getWidth();
                        float cheight = camera.getHeight();

                        float biwidth = bitmap.getWidth();
                        float biheight = bitmap.getHeight();
                        // Crop the bitmap to the aspect ratio of the camera preview
                        bitmap =  CommonUtil.ImageCropWithRect(bitmap, (int)((biheight<biwidth? biheight - cwidth/cheight*biwidth : biwidth - cwidth/cheight*biheight) / 2.0F));
                        // Bitmaps wider than 3000 px are scaled to 80 percent on both axes. For
                        // example, 3200x2400 becomes 2560x1920, which keeps the aspect ratio.
                        if (bitmap.getWidth() > 3000){
                            bitmap = CommonUtil.imageScale(bitmap, (int)(bitmap.getWidth()*0.8), (int)(bitmap.getHeight()*0.8));
                        }
                        // The watermark is sized from the pre-crop dimensions biwidth and
                        // biheight. Four exact widths use fixed fractions of the width or height.
                        // Every other width uses 20 percent of the screen width, and height is
                        // always 1.6 times the mark's width.
                        if (ifwater){

                            Bitmap water = ((BitmapDrawable)getResources().getDrawable(R.mipmap.water)).getBitmap();
                            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
                            Log.e("------>","---"+biwidth+"x"+biheight);
                            // For example, biwidth 1920 and biheight 1080 give a 108x172 mark:
                            // 1080*0.1 = 108, and 108*1.6 = 172.8 truncates to 172.
                            if(biwidth==1920){ Log.e("------>","---00000"); water = CommonUtil.imageScale(water,(int)(biheight*0.1),(int)(biheight*0.1*1.6) );}
                            else
                            if(biwidth==1080){ Log.e("------>","---11111"); water = CommonUtil.imageScale(water,(int)(biwidth*0.1),(int)(biwidth*0.1*1.6) );}
                            else
                            if(biwidth==5472){ Log.e("------>","---22222"); water = CommonUtil.imageScale(water,(int)(biheight*0.05),(int)(biheight*0.05*1.6) );}
                            else
                            if(biwidth==7296){ Log.e("------>","---33333"); water = CommonUtil.imageScale(water,(int)(biwidth*0.05),(int)(biwidth*0.05*1.6) );}
                            else {
                            // For example, a 1080 px wide screen gives 216x345: 1080*0.2 = 216,
                            // and 216*1.6 = 345.6 truncates to 345.
                            Log.e("------>","---444444");
                            water = CommonUtil.imageScale(water,(int)(dm.widthPixels*0.2),(int)(dm.widthPixels*0.2*1.6) );}

                            bitmap = CommonUtil.CreateBitmapWithWatermark(bitmap, water);
                            imageView.setImageBitmap(bitmap);
                            finlimage = bitmap;
                        }else {
                            imageView.setImageBitmap(bitmap);
                            finlimage = bitmap;
                        }
                        // Runs after finlimage is assigned, because iftransverse shows finlimage
                        // as the background.
                        iftransverse(finlimage);
                    }
                });
            } catch (UnsupportedOperationException e) {
                // This fallback leaves finlimage unset, since the callback never ran.
                imageView.setImageDrawable(new ColorDrawable(Color.GREEN));
                Toast.makeText(this, "Can't preview this format: " + picture.getFormat(),
                        Toast.LENGTH_LONG).show();
            }
            // Snapshots log their size. When the rotation is 90 or 270 degrees the logged width
            // and height are swapped: a 4000x3000 size at rotation 90 logs as 3000x4000.
            if (result.isSnapshot()) {
                // Log the real size for debugging reason.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(result.getData(), 0, result.getData().length, options);
                if (result.getRotation() % 180 != 0) {
                    Log.e("PicturePreview", "The picture full size is " + result.getSize().getHeight() + "x" + result.getSize().getWidth());
                } else {
                    Log.e("PicturePreview", "The picture full size is " + result.getSize().getWidth() + "x" + result.getSize().getHeight());
                }
            }
        }else if (result ==null && imgbitmap != null) {
            // In the Bitmap path the mark is always 10 percent of the bitmap width, with height
            // 1.6 times that. A 2000 px wide bitmap gets a 200x320 mark.
            if (ifwater){
                ImageView imageView = findViewById(R.id.image);
                Bitmap water = ((BitmapDrawable)getResources().getDrawable(R.mipmap.water)).getBitmap();
                water = CommonUtil.imageScale(water,(int)(imgbitmap.getWidth()*0.1),(int)(imgbitmap.getWidth()*0.1*1.6) );
                imgbitmap = CommonUtil.CreateBitmapWithWatermark(imgbitmap, water);
                imageView.setImageBitmap(imgbitmap);
                finlimage = imgbitmap;
            }else{
                ImageView imageView = findViewById(R.id.image);
                imageView.setImageBitmap(imgbitmap);
                finlimage = imgbitmap;
            }
            iftransverse(finlimage);
        }


        // Reached by both decoding paths; the early finish above returns before it.
        findViewById(R.id.back).setOnClickListener(this);
    }


    /**
     * important chooses LENGTH_LONG; otherwise the toast uses LENGTH_SHORT.
     */
    private void message(@NonNull String content, boolean important) {
        if (important) {
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Routes the four buttons by view id. Any other id falls through the switch and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                comeback();
                break;
            case R.id.shareimage:
                share(v);
                break;
            case R.id.downimage:
                downimage();
                break;
            case R.id.analysis:
                analysis(v);
                break;
        }
    }
    /**
     * First click: turns the icon on, starts the scan (horizontal sweep for landscape, vertical
     * otherwise), and after 2500 ms uploads the picture. Later clicks, once a result exists, only
     * toggle the overlay and icon. Every failure path clears both flags and the icon, so the next
     * click requests again.
     */
    public void analysis(View v) {
        final ImageView insight_img = findViewById(R.id.insight_img);
        final  LinearLayout aicontent  = findViewById(R.id.aicontent);
        // Blocks re-entry while a request is pending, so a second click cannot start a second
        // upload.
        if (!isondelay ) {
            if (!ifhasbee_analysis) {
                ifhasbee_analysis = true;
                ifcli_analysis = true;
                insight_img.setImageResource(R.mipmap.insight_on);
                int w = finlimage.getWidth();
                int h = finlimage.getHeight();
                // Landscape means width strictly greater than height; a square picture takes the
                // vertical scan.
                if (w > h) {
                    moveXanimation(true);
                    Log.e("------", "-------横版");
                } else
                    moveYanimation(true);
                isondelay = true;
                // The 2500 ms delay runs on mHandler, which belongs to the main thread because the
                // field is created with the activity. The upload therefore starts after the scan
                // is visible.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // A compressed copy of finlimage is encoded as Base64 and sent as the
                        // single "photo" field of the request map.
                        String imgbase = CommonUtil.bitmapToBase64NONseal(CommonUtil.Imagecompression(finlimage));
                        String BASE_URL = "https://m.scoring.example/";
                        // Retrofit requires a base URL ending in "/". No converter is added, so
                        // the call is typed to raw ResponseBody.
                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl(BASE_URL)
                                .build();
                        GetApi.BlogService service = retrofit.create(GetApi.BlogService.class);
                        Map<String, Object> params = new HashMap<>();
                        params.put("photo", imgbase);
                        Call<ResponseBody> call = service.delay_time_huipai(params);
                        // On Android, Retrofit delivers these callbacks on the main thread, so
                        // they can touch views and the flags directly.
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    // This is cleared and the scan stopped first so that every
                                    // return path below accepts clicks again.
                                    isondelay = false;
                                    moveYanimation(false);
                                    moveXanimation(false);
                                    // Retrofit gives a null body for non-2xx responses, so those
                                    // return here. The code check below therefore only separates
                                    // 200 from other 2xx codes.
                                    if (response.body() == null) {
                                        message("服务器出错", false);
                                        ifhasbee_analysis = false;
                                        ifcli_analysis = false;
                                        insight_img.setImageResource(R.mipmap.insight_off);
                                        return;
                                    }
                                    String mResult = response.body().string();
                                    if (mResult == null) {
                                        message("数据出错", false);
                                        ifhasbee_analysis = false;
                                        ifcli_analysis = false;
                                        insight_img.setImageResource(R.mipmap.insight_off);
                                        return;
                                    }
                                    JSONObject jb = new JSONObject(mResult);
                                    // The JSON is parsed before the code check, so a body that is
                                    // not JSON reaches the catch block below.
                                    if (response.code() == 200) {
                                        moveYanimation(false);
                                        moveXanimation(false);

                                        // toString accepts a numeric or string score. sentence is
                                        // cast directly, so it must be a JSON string.
                                        score = jb.get("score").toString();
                                        sentence = (String) jb.get("sentence");
                                        aititle = "AI评分";
                                        TextView score_view = findViewById(R.id.aiscore);
                                        TextView sentence_view = findViewById(R.id.aisentence);
                                        score_view.setText(score);
                                        sentence_view.setText(sentence);

                                        FrameLayout.LayoutParams params_aicontent = (FrameLayout.LayoutParams)aicontent.getLayoutParams();
                                        LinearLayout aisentensecontent  = findViewById(R.id.aisentencecontent);
                                        LinearLayout.LayoutParams params_aisentensecontent = (LinearLayout.LayoutParams)aisentensecontent.getLayoutParams();
                                        int w = finlimage.getWidth();
                                        int h = finlimage.getHeight();
                                        // Only landscape pictures get the 320 px top margin and
                                        // the 80 px sentence height; portrait keeps the layout's
                                        // own values.
                                        if (w > h) {
                                            params_aicontent.setMargins(0, 320, 0, 0);
                                            params_aisentensecontent.height = 80;
                                        }
                                        aicontent.setLayoutParams(params_aicontent);
                                        aicontent.setVisibility(View.VISIBLE);
                                    } else {
                                        // A non-200 success code shows a long toast and resets to
                                        // the same state as the null-body case.
                                        message("服务器出错", true);
                                        ifhasbee_analysis = false;
                                        ifcli_analysis = false;
                                        insight_img.setImageResource(R.mipmap.insight_off);
                                    }
                                } catch (IOException | JSONException e) {
                                    // A failed body read or bad JSON resets the flags without a
                                    // toast, leaving the scan already stopped above.
                                    e.printStackTrace();
                                    ifhasbee_analysis = false;
                                    ifcli_analysis = false;
                                    insight_img.setImageResource(R.mipmap.insight_off);
                                }
                            }

                            // Called for network or I/O failure before any response. It stops both
                            // scans and resets the flags, the icon and isondelay.
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                isondelay = false;
                                message("请检查网络", true);
                                ifhasbee_analysis = false;
                                ifcli_analysis = false;
                                insight_img.setImageResource(R.mipmap.insight_off);
                                moveYanimation(false);
                                moveXanimation(false);
                            }
                        });
                    }
                }, 2500);
            } else {
                // Toggle branch: it never contacts the server. Both scan stop calls run each time;
                // they only hide views and clear animations.
                if (ifcli_analysis) {
                    ifcli_analysis = false;
                    insight_img.setImageResource(R.mipmap.insight_off);
                    aicontent.setVisibility(View.GONE);
                    moveYanimation(false);
                    moveXanimation(false);
                } else {
                    ifcli_analysis = true;
                    insight_img.setImageResource(R.mipmap.insight_on);
                    aicontent.setVisibility(View.VISIBLE);
                    moveYanimation(false);
                    moveXanimation(false);
                }

            }
        }
    }
    /**
     * With the overlay on, a version with the score, sentence and title drawn on it is saved. The
     * last argument is 0 for landscape and 1 for portrait. Otherwise finlimage is saved unchanged.
     * The saved file is then copied into MediaStore, and its content URI is sent with ACTION_SEND
     * through a chooser.
     */
    public void share(View view) {
        String path = "";
            if (ifcli_analysis) {
                int w = finlimage.getWidth();
                int h = finlimage.getHeight();
                if (w > h) {
                    Bitmap bt = CommonUtil.CreateBitmapWithText(finlimage, score, sentence,aititle, 0);
                    path = CommonUtil.saveBitmap(this, bt);
                } else {
                    Bitmap bt = CommonUtil.CreateBitmapWithText(finlimage, score, sentence,aititle,
                            1);
                    path = CommonUtil.saveBitmap(this, bt);
                }
            } else {
                path = CommonUtil.saveBitmap(this, finlimage);
            }

            File file = new File(path);

            Intent share = new Intent();

            // This shares the content URI of the MediaStore copy rather than the file path.
            // insertImageToSystem returns "" if the file cannot be opened, and null if the copy
            // fails; then nothing is shared.
            String path_this = insertImageToSystem(PicturePreviewActivity.this, path);
            if (path_this == null || path_this.isEmpty()) {
                message("分享失败", false);
                return;
            }
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/jpg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path_this));
            startActivity(Intent.createChooser(share, "Share"));
    }
    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content URI from the row id. If no row matches and the file exists, it inserts a new row
     * with that path. Otherwise it returns null. The cursor is closed on every path.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * MediaStore.Images.Media.insertImage copies the file into the gallery under a fixed title and
     * description, and returns the new entry's URI string, or null if the insert fails.
     */
    private static String insertImageToSystem(Context context, String imagePath) {
        String path = null;
        try {
         path = MediaStore.Images.Media.insertImage(context.getContentResolver(),imagePath, "111", "111");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }
    /**
     * The save flow needs storage permission. Without it, the method requests the permission with
     * code 1 and returns; onRequestPermissionsResult calls it again after a grant. With the
     * overlay shown, the text version is saved, and the first time an animation slides the score
     * panel down before the status banner appears. Without the overlay, the plain picture is saved
     * and the banner appears at once.
     */
    private void downimage(){
        // Must be set before the permission request, because onRequestPermissionsResult only
        // retries when it is true.
        if_upload_cli = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // 请求权限
            ActivityCompat.requestPermissions(PicturePreviewActivity.this, mPermissionList, 1);
            message("---->",false);
                   }else {
            Log.e("-22222---------->","sssssss");
            // The text version is saved on every call in this branch, before the animation check.
            // So uploadimgurl is already set when the end listener or the repeat-save branch reads
            // it.
            if (ifcli_analysis) {
                final LinearLayout titleai = findViewById(R.id.titleai);
                final LinearLayout aiscoretop = findViewById(R.id.aiscoretop);
                ImageView setanima = findViewById(R.id.aiimga);
                ImageView setanimb = findViewById(R.id.aiimgb);
                TextView sentence_view = findViewById(R.id.aisentence);
                FrameLayout aibody = findViewById(R.id.aibody);
                LinearLayout aisentencebody = findViewById(R.id.aisentencebody);
                AnimationSet animatitle = new AnimationSet(false);
                AnimationSet animascore = new AnimationSet(false);
                AnimationSet animasentence = new AnimationSet(false);

                ImageView image = findViewById(R.id.image);
                LinearLayout BottomContainer = findViewById(R.id.LinearLayout1);
                float width = image.getWidth();
                float height = image.getHeight();
                int[] location = new int[2];
                image.getLocationInWindow(location);
                // Distance to slide aibody down: the image's bottom edge in window coordinates
                // minus aibody's height. An image 1500 tall at top 200, with aibody 300 tall,
                // gives 1400.
                float scaleY = image.getHeight() + location[1] - aibody.getHeight();
                Log.e("---->", "-------------------->scaleY:" + scaleY);
                Log.e("---->", "-------------------->width:" + width);
                Log.e("---->", "-------------------->height:" + height);
                Animation titleAnimation;
                TranslateAnimation actionMoveAlphat;
                TranslateAnimation actionMoveAlpham;
                TranslateAnimation actionMoveAlphas;
                ScaleAnimation actionScale;
                float s_width = aisentencebody.getWidth();
                setanima.setVisibility(View.GONE);
                setanimb.setVisibility(View.GONE);
                int w = finlimage.getWidth();
                int h = finlimage.getHeight();
                // Landscape and portrait use different pixel offsets, and scale to 0.4 or 0.6. The
                // X offsets pull each view left by half the image width less a fixed amount; the
                // sentence is offset by half its own width.
                if (w > h) {
                    titleAnimation = new TranslateAnimation(0, 0, 0, scaleY + 20);
                    actionMoveAlphat = new TranslateAnimation(0, (-1) * ((width / 2) - 220), 0, 520);
                    actionMoveAlpham = new TranslateAnimation(0, (-1) * ((width / 2) - 240), 0, 420);
                    actionMoveAlphas = new TranslateAnimation(0, (-1) * ((width / 2) - (s_width / 2)), 0, 20);
                    // The pivot is (0,0), so scaling shrinks toward each view's top-left corner.
                    actionScale = new ScaleAnimation(1f, 0.4f, 1f, 0.4f, 0.0f, 0.0f);
                    Bitmap bt = CommonUtil.CreateBitmapWithText(finlimage, score, sentence,aititle ,0);
                    uploadimgurl = CommonUtil.saveBitmap(PicturePreviewActivity.this, bt);

                } else {
                    titleAnimation = new TranslateAnimation(0, 0, 0, scaleY);
                    actionMoveAlphat = new TranslateAnimation(0, (-1) * ((width / 2) - 180), 0, 240);
                    actionMoveAlpham = new TranslateAnimation(0, (-1) * ((width / 2) - 200), 0, 200);
                    actionMoveAlphas = new TranslateAnimation(0, (-1) * ((width / 2) - (s_width / 2)), 0, -20);
                    actionScale = new ScaleAnimation(1f, 0.6f, 1f, 0.6f, 0.0f, 0.0f);
                    Bitmap bt = CommonUtil.CreateBitmapWithText(finlimage, score, sentence,aititle,1);
                    uploadimgurl = CommonUtil.saveBitmap(PicturePreviewActivity.this, bt);

                }
                // fillAfter keeps the moved views at their end positions, which is why the
                // animation runs only once.
                if (!ifdownloadan) {
                    ifdownloadan = true;
                    // The listener sits on the sentence move, which ends with the others after
                    // 2000 ms. The status banner therefore appears only after all the views have
                    // settled.
                    actionMoveAlphas.setAnimationListener(new DeleteAnimationListenerC());
                    titleAnimation.setDuration(2000);
                    actionMoveAlphat.setDuration(2000);
                    actionMoveAlpham.setDuration(2000);
                    actionMoveAlphas.setDuration(2000);
                    titleAnimation.setFillAfter(true);
                    actionScale.setDuration(2000);
                    // actionScale is one instance added to both sets and also started on
                    // sentence_view directly. All three share the same timing.
                    animatitle.addAnimation(actionMoveAlphat);
                    animatitle.addAnimation(actionScale);
                    animatitle.setFillAfter(true);
                    aibody.startAnimation(titleAnimation);
                    titleai.startAnimation(animatitle);

                    animascore.addAnimation(actionMoveAlpham);
                    animascore.addAnimation(actionScale);
                    animascore.setFillAfter(true);
                    aiscoretop.startAnimation(animascore);
                    animasentence.addAnimation(actionMoveAlphas);
                    animasentence.setFillAfter(true);
                    // The sentence text only scales, while its container aisentencebody moves.
                    sentence_view.startAnimation(actionScale);
                    aisentencebody.startAnimation(animasentence);
                } else {
                    // Repeat saves keep the text version saved above, and uploadimgurl names it.
                    final LinearLayout uploadlayout = findViewById(R.id.uploadlayout);
                    TextView uploadtext = findViewById(R.id.uploadmsg);
                    if (uploadimgurl == null || uploadimgurl == "") {
                        uploadtext.setText("下载失败");
                    } else {
                        uploadtext.setText("保存成功");
                    }
                    uploadlayout.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadlayout.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            } else {
                // Plain save. The banner reports the result of this save and hides itself after
                // 3000 ms through a fresh main-thread Handler.
                uploadimgurl = CommonUtil.saveBitmap(this, finlimage);
                final LinearLayout uploadlayout = findViewById(R.id.uploadlayout);
                TextView uploadtext = findViewById(R.id.uploadmsg);
                if (uploadimgurl == null || uploadimgurl == "") {
                    uploadtext.setText("下载失败");
                } else {
                    uploadtext.setText("保存成功");
                }
                uploadlayout.setVisibility(View.VISIBLE);
                // The delayed runnable hides the banner even if another save has shown it again in
                // the meantime.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        uploadlayout.setVisibility(View.GONE);


                    }
                }, 3000);
            }
        }
    }
    /**
     * Shows the save status once the first overlay save animation finishes, using the path saved
     * before the animation started.
     */
    private class DeleteAnimationListenerC implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        /**
         * Same banner logic as the repeat-save branch: failure text when the path is null or
         * empty, then hidden after 3000 ms.
         */
        @Override
        public void onAnimationEnd(Animation arg0) {
            final LinearLayout uploadlayout = findViewById(R.id.uploadlayout);
            TextView uploadtext = findViewById(R.id.uploadmsg);
            if (uploadimgurl == null || uploadimgurl == "") {
                uploadtext.setText("下载失败");
            } else {
                uploadtext.setText("保存成功");
            }
            uploadlayout.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    uploadlayout.setVisibility(View.GONE);

                }
            }, 3000);
        }
    }
    private String imageTranslateUri(int resourceId) {
        Resources r = getResources();
        String path =ContentResolver. SCHEME_ANDROID_RESOURCE+ "://"+
                r.getResourcePackageName(resourceId)+"/"+
                r.getResourceTypeName(resourceId)+"/"+
                r.getResourceEntryName(resourceId);
        return path;
    }

    /**
     * Every back route (button, onBackPressed, and the back key) ends here and only finishes the
     * activity.
     */
    private void comeback() {
        finish();
    }
    @Override
    public void onBackPressed() {
        comeback();
    }
    /**
     * For the back key, comeback finishes the activity and then the default handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            comeback();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers pass finlimage, so b and the bitmap shown are the same. Only a picture wider than it
     * is tall shows the background layer; otherwise the layer is hidden.
     */
    private void iftransverse(Bitmap b){
        ImageView image = findViewById(R.id.backgroundimg);
        FrameLayout backgroundimglayout = findViewById(R.id.backgroundimglayout);
        int w = b.getWidth();
        int h = b.getHeight();
        if (h < w) {
            backgroundimglayout.setVisibility(View.VISIBLE);
            image.setImageBitmap(finlimage);
        }else
            backgroundimglayout.setVisibility(View.GONE);
    }
    /**
     * Every result must be granted. An empty grantResults array leaves granted true, and downimage
     * then checks the permission again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int i : grantResults) {
            granted &= i == PackageManager.PERMISSION_GRANTED;
        }
        // The retry only happens after downimage has been used, so grants coming from elsewhere do
        // not start a save.
        if (granted && if_upload_cli) {
            downimage();
        }
    }

    /**
     * Listener for the horizontal scan: each repeat flips the line between gradientd and
     * gradientc. With animationcount at 1, the first repeat makes it 2, which selects gradientd.
     */
    private class DeleteAnimationListenerB implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation)
        {
            Log.e("----->","3333");
        }
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            LinearLayout line_animation = findViewById(R.id.animationlayout);
            animationcount++;
            if (animationcount % 2 == 0)
                line_animation.setBackgroundResource(R.drawable.background_gradientd);
            else
                line_animation.setBackgroundResource(R.drawable.background_gradientc);
        }
        @Override
        public void onAnimationEnd(Animation animation)
        {

        }
    }

    /**
     * Vertical scan: it sizes the line to the image width and the border to the image plus 20 px
     * each way, then starts or stops the sweep. Passing false hides the line and the border and
     * clears the running animation.
     */
    private void moveYanimation(boolean ifei){
        final LinearLayout lineanimation = findViewById(R.id.animationlayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lineanimation.getLayoutParams();
        ImageView image = findViewById(R.id.image);
        // Layout parameters are recomputed on each call, because the image's size is only known
        // after layout.
        params.width = image.getWidth();
        lineanimation.setLayoutParams(params);
        // Y offsets come from the image height. A 1500 px tall image sweeps from -1100 to 750.
        Animation translateAnimation = new TranslateAnimation(0,0,image.getHeight()-2600,image.getHeight()-750);
        translateAnimation.setDuration(3000);
        // 20 repeats in REVERSE mode means 21 passes of 3000 ms, about 63 s, unless a stop call
        // clears it first.
        translateAnimation.setRepeatCount(20); // 设置循环动画循环次数，Animation.INFINITE表示无限次
        translateAnimation.setRepeatMode(Animation.REVERSE); // 设置动画的重复模式，Animation.RESTART表示重新执行，或者设置为Animation.REVERSE
        translateAnimation.setAnimationListener(new DeleteAnimationListener());
        FrameLayout border_rec = findViewById(R.id.border_rec);
        LinearLayout.LayoutParams layoutParams_rec = (LinearLayout.LayoutParams) border_rec.getLayoutParams();
        layoutParams_rec.width = image.getWidth()+20;
        layoutParams_rec.height = image.getHeight()+20;
        border_rec.setLayoutParams(layoutParams_rec);
        if (ifei) {
            lineanimation.setVisibility(View.VISIBLE);
            lineanimation.startAnimation(translateAnimation);
            border_rec.setVisibility(View.VISIBLE);
        }else {
            // clearAnimation on the view is what actually stops the running sweep; the new
            // translateAnimation was never started.
            lineanimation.setVisibility(View.GONE);
            translateAnimation.cancel();
            border_rec.setVisibility(View.GONE);
            lineanimation.clearAnimation();

        }
    }
    /**
     * Horizontal scan: a vertical bar 10 percent of the image width and the full image height
     * sweeps across. The border_rec and border_recB frames are both sized to the image plus 20 px
     * wide and 19 px tall.
     */
    private void moveXanimation(boolean ifei){
        LinearLayout lineanimation = findViewById(R.id.animationlayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lineanimation.getLayoutParams();
        ImageView image = findViewById(R.id.image);
        params.height = image.getHeight();
        // For a 1080 px wide image the bar is 108 px wide.
        params.width = (int)(image.getWidth() *0.1);
        lineanimation.setLayoutParams(params);

        lineanimation.setBackgroundResource(R.drawable.background_gradientc);
        // X offsets come from the image width. A 1080 px wide image sweeps from -470 to 660.
        Animation translateAnimation = new TranslateAnimation(image.getWidth()-1550,image.getWidth()-420,0,0);
        translateAnimation.setDuration(3000);
        translateAnimation.setRepeatCount(20); // 设置循环动画循环次数，Animation.INFINITE表示无限次
        translateAnimation.setRepeatMode(Animation.REVERSE); // 设置动画的重复模式，Animation.RESTART表示重新执行，或者设置为Animation.REVERSE
        translateAnimation.setAnimationListener(new DeleteAnimationListenerB());
        FrameLayout border_rec = findViewById(R.id.border_rec);
        LinearLayout.LayoutParams layoutParams_rec = (LinearLayout.LayoutParams) border_rec.getLayoutParams();
        layoutParams_rec.width = image.getWidth()+20;
        layoutParams_rec.height = image.getHeight()+19;
        border_rec.setLayoutParams(layoutParams_rec);

        // The second border is shown and hidden together with the first.
        FrameLayout border_recB = findViewById(R.id.border_recB);
        LinearLayout.LayoutParams layoutParams_recB = (LinearLayout.LayoutParams) border_recB.getLayoutParams();
        layoutParams_recB.width = image.getWidth()+20;
        layoutParams_recB.height = image.getHeight()+19;
        border_recB.setLayoutParams(layoutParams_recB);
        if (ifei) {
            lineanimation.setVisibility(View.VISIBLE);
            lineanimation.startAnimation(translateAnimation);
            border_rec.setVisibility(View.VISIBLE);
            border_recB.setVisibility(View.VISIBLE);
        }else {
            lineanimation.setVisibility(View.GONE);
            translateAnimation.cancel();
            border_rec.setVisibility(View.GONE);
            border_recB.setVisibility(View.GONE);
                    lineanimation.clearAnimation();

        }
    }
    /**
     * Listener for the vertical scan: each repeat alternates between gradientb and gradient, using
     * the same counter as the horizontal listener.
     */
    private class DeleteAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation)
        {
            Log.e("----->","3333");
        }
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            LinearLayout line_animation = findViewById(R.id.animationlayout);
            // An even count selects gradientb and an odd count selects gradient.
            animationcount++;
            Log.e("----->" + animationcount,"2222");
            if (animationcount % 2 == 0)
                line_animation.setBackgroundResource(R.drawable.background_gradientb);
            else
                line_animation.setBackgroundResource(R.drawable.background_gradient);
        }
        @Override
        public void onAnimationEnd(Animation animation)
        {
            Log.e("----->","11111");
        }
    }
    private void uoload_animation(){
        final LinearLayout line_animation = findViewById(R.id.aicontent);

    }

}
