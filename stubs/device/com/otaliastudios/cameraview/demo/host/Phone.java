// Stand-in for the phone's hardware under Robolectric: a back and a front camera with their
// camcorder profiles, an accelerometer that a run can turn, and the scene the cameras see (the
// image at the path in system property camera.scene, else a plain generated picture).
package com.otaliastudios.cameraview.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

public final class Phone {

    static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // All three qualities get one identical 640x480, 30 fps profile, so QUALITY_HIGH is no
            // larger than QUALITY_LOW here, while the platform defines them as the camera's
            // highest and lowest offered resolutions.
            for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2_000_000, 30, 640, 480,
                        MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
            }
        }
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Holds the phone so that its orientation sensor reads degrees (0 upright, 90, 180, 270). */
    public static void turn(int degrees) {
        double a = Math.toRadians(degrees);
        float g = SensorManager.GRAVITY_EARTH;
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{(float) (-g * Math.sin(a)), (float) (g * Math.cos(a)), 0})
                .setTimestamp(System.nanoTime())
                .build());
    }

    /** What the cameras see, at the given size. */
    static Bitmap scene(int width, int height) {
        String path = System.getProperty("camera.scene");
        if (path != null) {
            return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
        }
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(110, 170, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(70, 140, 60));
        canvas.drawRect(0, height * 0.6f, width, height, paint);
        paint.setColor(Color.rgb(220, 60, 40));
        canvas.drawCircle(width / 3f, height * 0.55f, Math.min(width, height) / 6f, paint);
        return scene;
    }

    private Phone() {
    }
}
