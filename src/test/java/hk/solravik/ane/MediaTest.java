/*
 * Tests the media functions through AppHarness: video metadata and snapshots, audio players kept
 * under an id, and video playback on the stage. Videos are registered with AirHost.knowVideo.
 * Audio files hold a single byte, and the media info set in setUpDevice gives every one of them
 * 3000 ms. Time is moved on by idling the main looper.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.VideoView;
import com.adobe.fre.FREByteArray;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

public class MediaTest extends AppHarness {
    private File file(String name) throws Exception {
        // Writes a one-byte file into the cache dir, so the path exists when a player opens it.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    @Test
    public void videoFactsAndSnapshots() throws Exception {
        String video = app.getCacheDir() + "/clip.mp4";
        AirHost.knowVideo(video, "90", 320, 240, 2000);
        assertEquals("90", text("PluginFunctions getMovieRotation " + video));
        assertEquals("success", text("PluginFunctions getMovieSnapshot " + video + " " + video + ".jpg"));
        // Checks the first two bytes of the written snapshot against the JPEG signature.
        assertArrayEquals(new byte[] {-1, -40}, Arrays.copyOf(Files.readAllBytes(new File(video + ".jpg").toPath()), 2));
        // A target inside a directory that does not exist gives "fail".
        assertEquals("fail", text("PluginFunctions getMovieSnapshot " + video + " /missing/dir/x.jpg"));
        FREByteArray png = (FREByteArray) call("RecorderFunctions getMovieSnapshotByteArray " + video);
        png.acquire();
        byte[] head = new byte[4];
        png.getBytes().get(head);
        assertArrayEquals(new byte[] {-119, 'P', 'N', 'G'}, head);
        // A video that knowVideo never registered has no frame, so the byte-array snapshot is
        // null.
        assertNull(call("RecorderFunctions getMovieSnapshotByteArray " + app.getCacheDir() + "/unknown.mp4"));
    }

    @Test
    public void audioPlaysAndCompletesUnderItsId() throws Exception {
        call("AudioPlayer init a " + file("a.mp3"));
        call("AudioPlayer init b " + file("b.mp3"));
        assertEquals(3000, call("AudioPlayer getDuration a").getAsInt());
        call("AudioPlayer play b");
        // 1000 ms of looper time while b plays leaves its position at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, call("AudioPlayer position b").getAsInt());
        call("AudioPlayer pause b");
        // Seeking to 2500 of 3000 leaves 500 ms, so 600 ms of play reaches the end and gives one
        // completion event tagged with the id b.
        call("AudioPlayer seek b 2500");
        call("AudioPlayer play b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singletonList("AUDIO_PLAY_COMPLETE b"), events());
        call("AudioPlayer stop b");
        MediaPlayer b = ((AudioPlayer) functions.get("AudioPlayer")).players.get("b");
        // After stop, b's player is asserted to be back in the PREPARED state.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(b).getState());
    }

    @Test
    public void aMissingFileIsAnErrorAndDisposeGivesAFreshPlayer() throws Exception {
        // Opening a file that does not exist gives an AUDIO_PLAY_ERROR event.
        call("AudioPlayer init x " + app.getCacheDir() + "/missing.mp3");
        assertTrue(events().get(0).startsWith("AUDIO_PLAY_ERROR "));
        AudioPlayer audio = (AudioPlayer) functions.get("AudioPlayer");
        call("AudioPlayer init a " + file("a.mp3"));
        MediaPlayer first = audio.players.get("a");
        call("AudioPlayer dispose a");
        call("AudioPlayer position a");
        // After dispose, a later call on the same id finds a different MediaPlayer under "a".
        assertNotSame(first, audio.players.get("a"));
    }

    @Test
    public void videoPlaysOnTheStageAndClosesWhenComplete() throws Exception {
        call("RecorderFunctions playVideoPlayback /sdcard/clip.mp4 10 20 320 180");
        // The x, y, width and height arguments become the overlay's left and top margins and its
        // size.
        assertEquals(Arrays.asList(10, 20, 320, 180), placement());
        ShadowVideoView video = shadowOf((VideoView) ((FrameLayout) stage().getChildAt(0)).getChildAt(0));
        assertEquals("/sdcard/clip.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion removes the overlay and emits VIDEO_PLAYBACK_COMPLETE with an empty level.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(0, stage().getChildCount());
        assertEquals(Collections.singletonList("VIDEO_PLAYBACK_COMPLETE "), events());
        call("RecorderFunctions playVideoPlayback /sdcard/clip.mp4 0 0 320 180");
        // Closing removes a playing video from the stage without waiting for it to complete.
        call("RecorderFunctions closeVideoPlayback");
        assertEquals(0, stage().getChildCount());
    }
}
