/*
 * Tests picking and capture. A function starts ForwardActivity, and ForwardActivity starts a
 * picker or camera for a result. The tests build that activity by hand, answer it with a content
 * URI backed by AirHost.MediaProvider, and check the status event that follows. RealPathUtil's
 * lookup of a path by kind number and URI is also checked directly.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import hk.solravik.RealPathUtil;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PickTest extends AppHarness {
    /**
     * The ForwardActivity built by the latest request; answer delivers results to it.
     */
    private ForwardActivity forward;

    /** Calls the function, launches the ForwardActivity it starts and returns the picker's request. */
    private IntentForResult request(String line) throws Exception {
        call(line);
        // Robolectric records the start of ForwardActivity but does not create it, so the test
        // builds it from the same intent to get the request that it starts in turn.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), started.getComponent().getClassName());
        forward = Robolectric.buildActivity(ForwardActivity.class, started).setup().get();
        return shadowOf(forward).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult request, int result, String uri) {
        shadowOf(forward).receiveResult(request.intent, result, uri == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void aPickedFileComesBackAsItsPath() throws Exception {
        String[][] picks = {{"GALLERY_IMAGE", "image/*", "image"}, {"GALLERY_VIDEO", "video/*", "video"},
            {"GALLERY_AUDIO", "audio/*", "audio"}, {"BROWSE_FILE", "*/*", "document"}};
        for (String[] pick : picks) {
            IntentForResult request = request("PluginFunctions " + pick[0]);
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
            assertEquals(pick[1], request.intent.getType());
            long id = AirHost.MediaProvider.add("/sdcard/" + pick[0]);
            // Answers in the documents-provider form "kind%3Aid", with the kind taken from the
            // picked MIME type, the same way AirHost.answer builds it.
            answer(request, Activity.RESULT_OK,
                    "content://com.android.providers.media.documents/document/" + pick[2] + "%3A" + id);
            assertEquals(Collections.singletonList("GALLERY_SELECTED /sdcard/" + pick[0]), events());
            // After it passes the result on, ForwardActivity is finishing.
            assertTrue(forward.isFinishing());
        }
    }

    @Test
    public void aCancelledOrUnresolvedPickIsGalleryCancel() throws Exception {
        answer(request("PluginFunctions GALLERY_IMAGE"), Activity.RESULT_CANCELED, null);
        // An OK result whose id MediaProvider does not know gives the same GALLERY_CANCEL as a
        // real cancel; both have an empty level.
        answer(request("PluginFunctions GALLERY_IMAGE"), Activity.RESULT_OK, "content://media/external/images/media/999");
        assertEquals(Arrays.asList("GALLERY_CANCEL ", "GALLERY_CANCEL "), events());
    }

    @Test
    public void aResultForAnotherRequestIsIgnored() throws Exception {
        request("PluginFunctions GALLERY_IMAGE");
        // A result with the VIDEO_CAPTURE request code while GALLERY_IMAGE waits emits nothing and
        // leaves activityAction set to GALLERY_IMAGE.
        ANEPluginsExtension.context.onForwardActivityResult(ANEPluginsContext.VIDEO_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(Collections.emptyList(), events());
        assertEquals(ANEPluginsContext.GALLERY_IMAGE, ANEPluginsContext.activityAction);
    }

    @Test
    public void aCapturedVideoComesBackAsItsPath() throws Exception {
        // "_" stays a string, and 30 and 10 are ints. They are asserted to become a 30 duration
        // limit and a size limit of 10 × 1024 × 1024 bytes, with quality 1.
        IntentForResult request = request("PluginFunctions VIDEO_CAPTURE _ 30 10");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
        assertEquals(ANEPluginsContext.VIDEO_CAPTURE, request.requestCode);
        assertEquals(30, request.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(10L * 1024 * 1024, request.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        assertEquals(1, request.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        answer(request, Activity.RESULT_OK, "content://media/external/video/media/" + AirHost.MediaProvider.add("/sdcard/clip.mp4"));
        assertEquals(Collections.singletonList("VIDEO_CAPTURE_SUCCESS /sdcard/clip.mp4"), events());
    }

    @Test
    public void aVideoCaptureWithoutPathOrCancelledSaysSo() throws Exception {
        IntentForResult request = request("PluginFunctions VIDEO_CAPTURE _ 0 0");
        // Limits of 0 add neither extra to the capture intent.
        assertTrue(!request.intent.hasExtra(MediaStore.EXTRA_DURATION_LIMIT) && !request.intent.hasExtra(MediaStore.EXTRA_SIZE_LIMIT));
        answer(request, Activity.RESULT_OK, null);
        answer(request("PluginFunctions VIDEO_CAPTURE _ 30 10"), Activity.RESULT_CANCELED, null);
        // An OK result with no data gives success with an empty path, and a cancel gives the level
        // "cancel click".
        assertEquals(Arrays.asList("VIDEO_CAPTURE_SUCCESS ", "VIDEO_CAPTURE_CANCEL cancel click"), events());
    }

    @Test
    public void realPathsResolveByKindAndUri() {
        long id = AirHost.MediaProvider.add("/sdcard/a.png");
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
        // Kinds 0 and 3 both resolve the document URI, and kind 1 resolves a media-store video
        // URI. An unknown id, kind 4 on the document URI and a null URI all give an empty string.
        assertEquals("/sdcard/a.png", RealPathUtil.getRealPathFromURI(0, app, document));
        assertEquals("/sdcard/a.png", RealPathUtil.getRealPathFromURI(3, app, document));
        assertEquals("/sdcard/a.png", RealPathUtil.getRealPathFromURI(1, app, Uri.parse("content://media/external/video/media/" + id)));
        assertEquals("", RealPathUtil.getRealPathFromURI(2, app, Uri.parse("content://media/external/audio/media/999")));
        assertEquals("", RealPathUtil.getRealPathFromURI(4, app, document));
        assertEquals("", RealPathUtil.getRealPathFromURI(0, app, null));
    }
}
