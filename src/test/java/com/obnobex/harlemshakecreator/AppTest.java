/*
 * Robolectric tests drive the app's activities by clicking their views and reading the shadows'
 * queues of started activities and results. Only one test runs RecordActivity itself. In the
 * others, shoot() copies the bundled clip.mp4 into harlemshake/ and answers MyActivity as
 * RecordActivity would, and create() does that for both clips, presses create and idles the main
 * looper so the build's result arrives. The upload test starts stubs/UploadServer.java as a
 * separate process before the app uploads. All file checks go through dir, the same harlemshake
 * folder the app builds from external storage.
 */
package com.obnobex.harlemshakecreator;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.*;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    File dir = new File(Environment.getExternalStorageDirectory() + "/harlemshake");

    /**
     * With the inline executor, doInBackground runs during the click itself, so a test only needs
     * to idle the main looper afterwards to get the result.
     */
    @Before
    public void runAsyncTasksInline() {
        // onPostExecute then runs when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    MyActivity launch() {
        // The package's launch intent is used, so the test also fails if the manifest's launcher
        // entry does not resolve to MyActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnobex.harlemshakecreator");
        return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
    }

    /** Answers the RecordActivity that a shoot button starts, as it would: a clip in harlemshake/. */
    Uri shoot(MyActivity a, int button, String name) throws IOException {
        File f = new File(dir, name);
        dir.mkdirs();
        // Files.copy throws if the target exists, so each name can be shot only once per test, as
        // create() does once each with vid1 and vid2.
        Files.copy(getClass().getResourceAsStream("/clip.mp4"), f.toPath());
        a.findViewById(button).performClick();
        // A startActivityForResult is recorded in both queues; this drops the plain entry, so a
        // later getNextStartedActivity sees only what starts afterwards.
        shadowOf(a).getNextStartedActivity();
        // Passing the request's own intent lets receiveResult find its request code, so
        // MyActivity's onActivityResult gets RESULT_OK and the file's Uri, as RecordActivity
        // returns them.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        return Uri.fromFile(f);
    }

    /** Returns the request that starts the player on the new video. */
    IntentForResult create(MyActivity a) throws IOException {
        shoot(a, R.id.btn_video_one, "vid1.mp4");
        shoot(a, R.id.btn_video_two, "vid2.mp4");
        a.findViewById(R.id.btn_create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the plain entry of the player start, leaving the for-result entry to return.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Clicks a button of layout videos: 0 calls btnClick, 1 generateLink. */
    static void press(VideoActivity a, int button) {
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
    }

    @Test
    public void launcherShowsMainScreenAndMenu() {
        MyActivity a = launch();
        for (int id : new int[]{R.id.btn_video_one, R.id.btn_view_video_one, R.id.btn_video_two,
                R.id.btn_view_video_two, R.id.btn_create}) {
            assertTrue(a.findViewById(id).isShown());
        }
        assertEquals("View videos", shadowOf(a).getOptionsMenu().findItem(R.id.menu_view_videos).getTitle());
    }

    @Test
    public void shootClipOneRecordsAndReturnsItsUri() {
        MyActivity main = launch();
        main.findViewById(R.id.btn_video_one).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecordActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.intent.getIntExtra("which", 0));
        assertEquals(1, request.requestCode);

        // the player's shadow plays any source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, request.intent).setup().get();
        record.findViewById(R.id.buttonstart).performClick();
        // record.recorder is read between the two clicks because the second click's release() sets
        // it to null.
        assertEquals(dir + "/vid1.mp4", shadowOf(record.recorder).getOutputPath());
        record.findViewById(R.id.buttonstart).performClick();
        assertEquals(RESULT_OK, shadowOf(record).getResultCode());
        assertEquals(Uri.fromFile(new File(dir, "vid1.mp4")), shadowOf(record).getResultIntent().getData());

        shadowOf(main).receiveResult(request.intent, RESULT_OK, shadowOf(record).getResultIntent());
        assertEquals("Reshoot Video One", ((Button) main.findViewById(R.id.btn_video_one)).getText().toString());
        main.findViewById(R.id.btn_video_two).performClick();
        // A cancelled shoot with no data leaves clip two's button at its first text.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("Shoot Video Two", ((Button) main.findViewById(R.id.btn_video_two)).getText().toString());
    }

    @Test
    public void viewClipOneToastsUntilShotThenPlaysIt() throws Exception {
        MyActivity a = launch();
        a.findViewById(R.id.btn_view_video_one).performClick();
        assertEquals("Please shoot video first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        Uri clip = shoot(a, R.id.btn_video_one, "vid1.mp4");
        a.findViewById(R.id.btn_view_video_one).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(clip, view.getData());
    }

    @Test
    public void createWithOneClipOrAFailedBuildToasts() throws Exception {
        MyActivity a = launch();
        shoot(a, R.id.btn_video_one, "vid1.mp4");
        a.findViewById(R.id.btn_create).performClick();
        assertEquals("Please shoot videos first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // clip two is gone before the build: nothing is played and clip one is kept
        new File(shoot(a, R.id.btn_video_two, "vid2.mp4").getPath()).delete();
        // Clip two's Uri was reported before its file was deleted, so the "shoot videos first"
        // toast is passed and the failure comes from the build itself.
        a.findViewById(R.id.btn_create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not create video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Unlike the successful build below, a failed one leaves the shot clips in place.
        assertTrue(new File(dir, "vid1.mp4").exists());
    }

    @Test
    public void createJoinsBothClipsUnderTheSong() throws Exception {
        MyActivity a = launch();
        IntentForResult player = create(a);
        // Request code 3 marks the player, against 1 for clip one's recorder.
        assertEquals(3, player.requestCode);
        File out = new File(player.intent.getData().getPath());
        assertEquals(dir, out.getParentFile());
        // A successful build removes both clip files.
        assertFalse(new File(dir, "vid1.mp4").exists() || new File(dir, "vid2.mp4").exists());

        Movie clip = MovieCreator.build(Channels.newChannel(getClass().getResourceAsStream("/clip.mp4")));
        Movie song = MovieCreator.build(Channels.newChannel(a.getResources().openRawResource(R.raw.harlemshake)));
        List<Track> tracks = MovieCreator.build(Files.newByteChannel(out.toPath())).getTracks();
        // the song's audio, then the video of both clips; the clips' own sound is left out
        assertEquals(2, tracks.size());
        assertEquals(song.getTracks().get(0).getSamples(), tracks.get(0).getSamples());
        assertEquals("vide", tracks.get(1).getHandler());
        // Worked example: if clip.mp4's first track has 300 samples, the joined video track must
        // have 600, one copy for each shot clip.
        assertEquals(2 * clip.getTracks().get(0).getSamples().size(), tracks.get(1).getSamples().size());
    }

    @Test
    public void returnFromPlayerOpensVideoActivity() throws Exception {
        MyActivity a = launch();
        IntentForResult player = create(a);
        // The player's return, here RESULT_CANCELED with no data, is what makes MyActivity open
        // VideoActivity on the output path and finish.
        shadowOf(a).receiveResult(player.intent, RESULT_CANCELED, null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(player.intent.getData().getPath(), next.getStringExtra("filepath"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void makeAnotherStartsMyActivity() {
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
        press(a, 0);
        assertEquals(MyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void generateLinkUploadsTheVideo() throws Exception {
        File video = new File(getClass().getResource("/clip.mp4").toURI());
        File uploads = Files.createTempDirectory("uploads").toFile();
        // The stub path is relative, so the tests must run with the project root as working
        // directory; the stub runs as a single-file source program under the same Java as the
        // tests, and reading its first output line blocks until it listens.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UploadServer.java", uploads.getPath()).start();
        try {
            // the stub prints a line once it listens
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            VideoActivity a = Robolectric.buildActivity(VideoActivity.class,
                    new Intent().putExtra("filepath", video.getPath())).setup().get();
            press(a, 1);
            // Idling runs the upload task's completion, which must have dismissed the dialog.
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // uploads is a fresh temp folder, so its only file is the one the stub stored.
            assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(uploads.listFiles()[0].toPath()));
        }
        finally {
            // Stopped in finally so a failed assertion does not leave the process holding port 80.
            server.destroy();
        }
    }

    @Test
    public void viewVideosListsTheVideosAndPlaysTheTappedOne() throws Exception {
        dir.mkdirs();
        new File(dir, "A.mp4").createNewFile();
        new File(dir, "B.mp4").createNewFile();
        // Two .mp4 files and one other file, so only the two should be listed.
        new File(dir, "notes.txt").createNewFile();
        MyActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_view_videos);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewVideos.class.getName(), started.getComponent().getClassName());

        ViewVideos videos = Robolectric.buildActivity(ViewVideos.class, started).setup().get();
        ListView list = videos.getListView();
        assertEquals(2, list.getCount());
        // populateItems creates the rows so performItemClick has a view to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(videos).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        // The expected name is read from the list, because File.list() gives no fixed order.
        assertEquals(Uri.fromFile(new File(dir, (String) list.getItemAtPosition(1))), view.getData());
    }

    @Test
    public void viewVideosOpensEmptyWithoutTheFolder() {
        // With harlemshake/ absent, list() returns null and ViewVideos' fallback gives an empty
        // list.
        assertEquals(0, Robolectric.buildActivity(ViewVideos.class).setup().get().getListView().getCount());
    }
}
