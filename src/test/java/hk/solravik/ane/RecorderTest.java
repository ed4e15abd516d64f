/*
 * Drives the recorder functions through command strings in a Robolectric app and checks, through
 * shadows, the MediaRecorder, cameras and stage views they leave behind. The tests cover audio
 * recording, camera switching and size matching, where the video preview is placed, recording and
 * closing, and the RECORD_CANCEL events raised on recorder info, errors and failures. Results come
 * back through text() and status events through events().
 */
package hk.solravik.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.WindowManager;
import android.widget.FrameLayout;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class RecorderTest extends AppHarness {
    private RecorderFunctions recorder() {
        return (RecorderFunctions) functions.get("RecorderFunctions");
    }

    @Test
    public void audioRecordsToTheFileUntilStopped() throws Exception {
        // A started recording answers "true" and leaves the MediaRecorder recording with the
        // channels, sampling rate and bitrate given as the first three arguments.
        assertEquals("true", text("RecorderFunctions startAACRecord 2 44100 128000 /sdcard/voice.m4a 0"));
        ShadowMediaRecorder shadow = shadowOf(recorder().mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(Arrays.asList(2, 44100, 128000), Arrays.asList(shadow.getAudioChannels(),
                shadow.getAudioSamplingRate(), shadow.getAudioEncodingBitRate()));
        assertEquals("/sdcard/voice.m4a", shadow.getOutputPath());
        call("RecorderFunctions stopRecord");
        // Stopping releases the recorder and also clears the field, so the shadow taken before the
        // stop is the only way left to see the released state.
        assertNull(recorder().mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void recorderInfoAndErrorsAreRecordCancel() throws Exception {
        int[] infos = {MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN};
        // Each pass starts a fresh recording, then fires an error and an info callback on it; each
        // callback ends the recording with its own RECORD_CANCEL, so the expected list holds two
        // events per pass, the error first.
        for (int info : infos) {
            call("RecorderFunctions startAACRecord 1 44100 64000 /sdcard/voice.m4a 0");
            MediaRecorder recorder = recorder().mRecorder;
            shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
            shadowOf(recorder).getInfoListener().onInfo(recorder, info, 0);
            assertNull(recorder().mRecorder);
        }
        assertEquals(Arrays.asList("RECORD_CANCEL error", "RECORD_CANCEL MAX_DURATION_REACHED",
                "RECORD_CANCEL error", "RECORD_CANCEL MAX_FILESIZE_REACHED", "RECORD_CANCEL error",
                "RECORD_CANCEL UNKNOW"), events());
    }

    @Test
    public void camerasAndTheNearestVideoSize() throws Exception {
        // Before any camera is opened, the size query answers "not init" instead of a size.
        assertEquals("not init", text("RecorderFunctions getNearSupportVideoSize 1280 720"));
        assertEquals("true", text("RecorderFunctions useFrontCam"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = ReflectionHelpers.getField(recorder(), "mCamera");
        assertEquals("true", text("RecorderFunctions useBackCam"));
        // Switching cameras must release the one it replaces, which is why the front camera was
        // kept above.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Requests map to a supported size: 1000x700 gives 1280x720, a request below the smallest
        // gives 640x480, and one above the largest gives 1920x1080.
        assertEquals("1280,720", text("RecorderFunctions getNearSupportVideoSize 1000 700"));
        assertEquals("640,480", text("RecorderFunctions getNearSupportVideoSize 100 100"));
        assertEquals("1920,1080", text("RecorderFunctions getNearSupportVideoSize 4000 2000"));
        ShadowCamera.clearCameraInfo();
        assertEquals("false", text("RecorderFunctions useBackCam"));
    }

    @Test
    public void withoutSeparateVideoSizesThePreviewSizesServe() throws Exception {
        call("RecorderFunctions useBackCam");
        ((Camera) ReflectionHelpers.getField(recorder(), "mCamera")).getParameters().remove("video-size-values");
        assertEquals("640,480", text("RecorderFunctions getNearSupportVideoSize 1280 720"));
        call("RecorderFunctions videoRecorderInit 1280 720 1000 600");
        assertEquals(Arrays.asList(100, 0, 800, 600), placement());
    }

    @Test
    public void aRecordingShowsItsPreviewOnTheStageUntilClosed() throws Exception {
        call("RecorderFunctions videoRecorderInit 1280 720 1000 600");
        // The 16:9 video is fitted to the 1000x600 area by width: 720 scaled by 1000/1280 is
        // 562.5, shown as 563, and centred with (600-563)/2 = 18.5, taken as 19.
        assertEquals(Arrays.asList(0, 19, 1000, 563), placement());
        CameraPreview preview = (CameraPreview) ((FrameLayout) stage().getChildAt(0)).getChildAt(0);
        // Opening the recorder keeps the screen on until videoRecorderClose.
        assertTrue((entry.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        call("RecorderFunctions startVideoRecord 60000 /sdcard/recorded.mp4");
        ShadowMediaRecorder shadow = shadowOf(recorder().mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // The size comes from the earlier init, and the maximum duration in milliseconds from the
        // first argument.
        assertEquals(Arrays.asList(1280, 720, 60000), Arrays.asList(shadow.getVideoWidth(), shadow.getVideoHeight(), shadow.getMaxDuration()));
        ShadowCamera camera = shadowOf(shadow.getCamera());
        assertTrue(camera.isPreviewing());
        // The camera previews into the CameraPreview's own surface holder, at the same size as the
        // video.
        assertEquals(preview.getHolder(), camera.getPreviewDisplay());
        Camera.Size size = shadow.getCamera().getParameters().getPreviewSize();
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(size.width, size.height));

        call("RecorderFunctions stopRecord");
        call("RecorderFunctions videoRecorderClose");
        assertTrue(camera.isReleased());
        // Closing removes the preview container and clears the keep-screen-on flag, all without a
        // status event.
        assertEquals(0, stage().getChildCount());
        assertFalse((entry.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void aTallerVideoFillsThePreviewHeight() throws Exception {
        call("RecorderFunctions videoRecorderInit 640 480 1000 600");
        // A 4:3 video is fitted by height instead: 640 scaled by 600/480 is 800, centred with
        // (1000-800)/2 = 100.
        assertEquals(Arrays.asList(100, 0, 800, 600), placement());
    }

    @Test
    public void failuresAreRecordCancelAndCloseStillClears() throws Exception {
        ShadowCamera.clearCameraInfo();
        call("RecorderFunctions videoRecorderInit 1280 720 1000 600");
        call("RecorderFunctions videoRecorderClose");
        assertEquals(0, entry.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A call that lacks its arguments is not thrown to the caller; it is reported as
        // RECORD_CANCEL with the exception's message, here the JDK's text for an array index out
        // of range.
        call("RecorderFunctions startAACRecord");
        assertEquals(Collections.singletonList("RECORD_CANCEL Exception: Index 1 out of bounds for length 1"), events());
    }

    @Test
    public void withoutA720pProfileTheRecorderIsReleased() throws Exception {
        call("RecorderFunctions videoRecorderInit 1280 720 1000 600");
        // With no camcorder profiles, startVideoRecord has to cancel and drop its recorder.
        ShadowCamcorderProfile.reset();
        call("RecorderFunctions startVideoRecord 60000 /sdcard/recorded.mp4");
        assertNull(recorder().mRecorder);
        assertTrue(events().get(0).startsWith("RECORD_CANCEL Exception"));
    }

    @Test
    public void playbackBesideThePreviewClosesOnlyItself() throws Exception {
        call("RecorderFunctions videoRecorderInit 1280 720 1000 600");
        call("RecorderFunctions playVideoPlayback /sdcard/clip.mp4 0 0 320 180");
        call("RecorderFunctions closeVideoPlayback");
        // Closing playback removes only its own view and leaves the recorder's container in place.
        assertEquals(1, stage().getChildCount());
        call("RecorderFunctions videoRecorderClose");
        assertEquals(0, stage().getChildCount());
    }
}
