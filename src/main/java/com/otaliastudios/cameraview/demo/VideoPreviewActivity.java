/*
 * Hands a finished recording to this screen through a static field rather than the Intent: the
 * caller stores the VideoResult with setVideoResult before starting the screen, and onCreate reads
 * it once.
 */
package com.otaliastudios.cameraview.demo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.otaliastudios.cameraview.VideoResult;

/**
 * Plays the video that CameraActivity hands over through setVideoResult.
 */
public class VideoPreviewActivity extends Activity {

    /**
     * Holds one result at a time; a later setVideoResult call replaces it.
     */
    private static VideoResult videoResult;

    public static void setVideoResult(@Nullable VideoResult result) {
        videoResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        final VideoResult result = videoResult;
        // With no result stored, the screen closes at once instead of playing.
        if (result == null) {
            finish();
            return;
        }
        VideoView videoView = findViewById(R.id.video);
        // Gives the VideoView play, pause and seek controls.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.fromFile(result.getFile()));
        videoView.start();
    }
}
