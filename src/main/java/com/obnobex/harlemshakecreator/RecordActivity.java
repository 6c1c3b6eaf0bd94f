/*
 * The camera is opened in onCreate and shows a preview once the surface exists. The first click
 * unlocks the camera to a MediaRecorder and starts the clip's song part; the second stops both,
 * releases everything and finishes with the file's Uri. Whether recorder is null is the only
 * record of which click comes next. release() nulls camera, recorder and player, so the call from
 * onClick and the later one from onDestroy never free anything twice.
 */
package com.obnobex.harlemshakecreator;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

/**
 * Records clip "which" into harlemshake/vid<which>.mp4 while its part of the song plays. The first
 * press of buttonstart starts, the second returns the file's Uri. Back leaves RESULT_CANCELED.
 */
public class RecordActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {

    /**
     * Chooses both the output name and the song part: 1 gives vid1.mp4, and only
     * MyActivity.VIDEO_ONE plays shake1, while any other value plays shake2.
     */
    int which;
    File file;

    Button btnStart;
    SurfaceHolder holder;

    Camera camera;
    MediaRecorder recorder;
    MediaPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_surface);
        which = getIntent().getIntExtra("which", MyActivity.VIDEO_ONE);

        holder = ((SurfaceView) findViewById(R.id.surface_camera)).getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        btnStart = findViewById(R.id.buttonstart);
        btnStart.setOnClickListener(this);

        // Opened here, before the surface callback, because surfaceCreated starts its preview; it
        // stays open until release().
        camera = Camera.open();
    }

    @Override
    public void onClick(View v) {
        if(recorder == null) {
            startRecording();
        }
        else {
            // The recorder is stopped before release() so the MP4 is finalised; release() also
            // frees the camera, which is why the activity must finish instead of recording again.
            recorder.stop();
            player.stop();
            release();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/harlemshake");
        dir.mkdirs();
        file = new File(dir, "vid" + which + ".mp4");

        try {
            // unlock() must come before setCamera so MediaRecorder can take over the camera it
            // previewed.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder requires the sources before the output format, the format before the
            // encoders and prepare() last, or it throws IllegalStateException.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        }
        catch(IOException ioe) {
            // Nothing was recorded: leave with RESULT_CANCELED.
            Log.e("ALEX", ioe.toString());
            // recorder is left non-null here; the onDestroy that follows finish() releases it with
            // the camera.
            finish();
            return;
        }

        // Started only after recording has begun, so the song and the clip start together.
        player = MediaPlayer.create(this, which == MyActivity.VIDEO_ONE ? R.raw.shake1 : R.raw.shake2);
        player.start();
        btnStart.setText("Stop");
    }

    private void release() {
        if(recorder != null) {
            recorder.release();
            recorder = null;
        }
        if(player != null) {
            player.release();
            player = null;
        }
        if(camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
        catch(IOException ioe) {
            Log.e("ALEX", ioe.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
