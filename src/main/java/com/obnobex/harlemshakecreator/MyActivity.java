/*
 * Lets the user record two clips, preview them, and join them into one MP4 set to a bundled song.
 * takeVideo starts RecordActivity with request code 1 or 2, and onActivityResult stores the
 * returned URI for that clip. When both URIs are set, the create button runs VideoCreator, whose
 * worker thread calls createVideo: it appends the clips' video tracks and the song's tracks,
 * writes the result under a random name and leaves its path in s. The finished file is then opened
 * in a player with request code 3, and when the player returns, that path goes to VideoActivity
 * and this screen finishes.
 */
package com.obnobex.harlemshakecreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class MyActivity extends Activity implements View.OnClickListener{
    /**
     * These values are both the clip number and the request code, and 3 is taken by the player
     * return, so any new request code must avoid 1, 2 and 3.
     */
    public static final int VIDEO_ONE = 1;
    public static final int VIDEO_TWO = 2;

    /**
     * Set only on a RESULT_OK return; null means that clip has not been shot, which viewVideo and
     * the create button check.
     */
    private Uri video1URI;
    private Uri video2URI;

    Button btnV1;
    Button btnV2;
    Button btnCreate;
    Button btnViewV1;
    Button btnViewV2;

    /**
     * Path of the last built output file. createVideo sets it on the worker thread, or null when
     * the build fails. onPostExecute reads it, and so does the return from the player (request 3).
     */
    String s;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        btnV1 = findViewById(R.id.btn_video_one);
        btnV2 = findViewById(R.id.btn_video_two);
        btnCreate = findViewById(R.id.btn_create);
        btnViewV1 = findViewById(R.id.btn_view_video_one);
        btnViewV2 = findViewById(R.id.btn_view_video_two);

        btnViewV1.setOnClickListener(this);
        btnViewV2.setOnClickListener(this);

        btnV1.setOnClickListener(this);
        btnV2.setOnClickListener(this);
        btnCreate.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_video_one:
                takeVideo(VIDEO_ONE);
                break;
            case R.id.btn_video_two:
                takeVideo(VIDEO_TWO);
                break;
            case R.id.btn_view_video_one:
                viewVideo(video1URI);
                break;
            case R.id.btn_view_video_two:
                viewVideo(video2URI);
                break;
            case R.id.btn_create:
                // Only the stored URIs are checked here; createVideo itself opens the fixed
                // vid1.mp4 and vid2.mp4 files under external storage.
                if(video1URI == null || video2URI == null) {
                    Toast.makeText(this, "Please shoot videos first", Toast.LENGTH_LONG).show();
                }
                else {
                    new VideoCreator(this).execute();
                }
                break;
        }
    }

    private void viewVideo(Uri uri) {
        if(uri==null) {
            Toast.makeText(this, "Please shoot video first", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            startActivity(intent);
        }
    }

    private void takeVideo(int which) {
        Intent i = new Intent(this, RecordActivity.class);
        i.putExtra("which", which);
        // The same number goes out as the extra and as the request code, so onActivityResult can
        // tell which clip came back.
        startActivityForResult(i, which);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // A cancelled recording matches neither of the first two branches, so the previous URI and
        // button label stay. The player branch does not look at the result code.
        if(req == VIDEO_ONE && res == Activity.RESULT_OK) {
            video1URI = data.getData();
            btnV1.setText("Reshoot Video One");
        }
        else if(req== VIDEO_TWO && res == Activity.RESULT_OK) {
            video2URI = data.getData();
            btnV2.setText("Reshoot Video Two");
        }
        else if(req==3) {
            // Returning from the player that showed the finished video
            Intent i = new Intent(this, VideoActivity.class);
            i.putExtra("filepath", s);
            startActivity(i);
            // Finishing here means Back from VideoActivity does not land on this screen again.
            finish();
        }

    }

    /**
     * Runs on the worker thread through doInBackground. Any IOException sets s to null, which
     * onPostExecute turns into a toast.
     */
    private void createVideo() {
        try {
            File video1File = new File(Environment.getExternalStorageDirectory() + "/harlemshake/vid1.mp4");
            File video2File = new File(Environment.getExternalStorageDirectory() + "/harlemshake/vid2.mp4");
            FileInputStream in1 = new FileInputStream(video1File);
            FileInputStream in2 = new FileInputStream(video2File);
            Movie[] inMovies = new Movie[]{
                    MovieCreator.build(in1.getChannel()),
                    MovieCreator.build(in2.getChannel())
            };

            // The raw resource stream is wrapped in a channel so MovieCreator can parse the song
            // the same way as the clips.
            ReadableByteChannel song = Channels.newChannel(getResources().openRawResource(R.raw.harlemshake));
            Movie music = MovieCreator.build(song);
            List<Track> musicTracks = music.getTracks();
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();


            // Every song track goes into the audio list, with no handler check.
            for (Track t : musicTracks) {
                audioTracks.add(t);
            }

            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // The clips' sound tracks are not added to any list, so the output's audio
                    // comes only from the song.
                    if (t.getHandler().equals("soun")) {


                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // AppendTrack plays the listed tracks one after another in list order, so clip one
            // comes before clip two. An empty list adds no track.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            IsoFile out = new DefaultMp4Builder().build(result);
            // The name is 20 random characters, so a result looks like /harlemshake/<20 chars>.mp4
            // under external storage.
            s = String.format(Environment.getExternalStorageDirectory() + "/harlemshake/" + random() + ".mp4");
            FileChannel fc = new RandomAccessFile(s, "rw").getChannel();

            try {
                // Writing starts at offset 0 of the opened file.
                fc.position(0);
                out.getBox(fc);
            }
            finally {
                fc.close();
            }
            // The tracks read from their sources until the box is written
            in1.close();
            in2.close();
            song.close();
        }
        catch(IOException ioe) {
            Log.e("ALEX", ioe.toString());
            s = null;
        }

    }


    /**
     * Each of the 20 characters is drawn from the 36 symbols; nextInt(36) returns 0 to 35, so 0
     * picks 'A', 25 picks 'Z' and 26 picks '1'.
     */
    public static String random() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_view_videos:
                Intent i = new Intent(this, ViewVideos.class);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog on the UI thread, builds the video on a worker thread, then hands
     * the result to the system player, or toasts when the build failed and keeps the clips.
     */
    private class VideoCreator extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which AsyncTask runs on
         * the UI thread.
         */
        ProgressDialog dialog;
        Activity a;

        public VideoCreator(Activity a) {
            this.a = a;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MyActivity.this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // AsyncTask runs onPostExecute after doInBackground returns, so s already holds the
            // path or null from createVideo.
            if(s == null) {
                Toast.makeText(MyActivity.this, "Could not create video", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String filePath = "file://" + s;
            intent.setDataAndType(Uri.parse(filePath), "video/mp4");
            // Request code 3 makes onActivityResult open VideoActivity once the player closes.
            startActivityForResult(intent, 3);

            // The clip files are removed only after a successful build, since a failure returns
            // above. The results of delete are ignored.
            File file = new File(Environment.getExternalStorageDirectory() + "/harlemshake/vid1.mp4");
            file.delete();

            file = new File(Environment.getExternalStorageDirectory() + "/harlemshake/vid2.mp4");
            file.delete();
        }

        @Override
        protected Void doInBackground(Void... params) {
            createVideo();
            return null;
        }
    }

}
