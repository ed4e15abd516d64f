// The start, not a test: does the AIR runtime's part and a plain stand-in device's for the
// extension, and no more. It launches AIRAppEntry, grants the manifest's permissions, creates the
// context through ANEPluginsExtension and calls its functions by name, one line of the calls file
// at a time:  mvn -q test -Dtest=AirHost -Dcalls=FILE  (the line format is in README.md).
package hk.solravik.ane;

import static org.robolectric.Shadows.shadowOf;

import air.hk.solravik.livelearnchi.AIRAppEntry;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.VideoView;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs as one Robolectric test, so the Android framework is shadowed throughout; the ScaledFrames
 * shadow replaces MediaMetadataRetriever's scaled-frame call for the whole run. The instance
 * fields carry state from one calls-file line to the next: the stage activity, the extension
 * context, the ForwardActivity and its unanswered request, the speech engine already initialised
 * and the videos already scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirHost.ScaledFrames.class)
public class AirHost {
    /**
     * Robolectric's application, used for system services, started activities and permission
     * grants.
     */
    private Application app;
    /**
     * The AIRAppEntry activity; the first child of its content frame is the stage, which holds
     * overlays and WebViews.
     */
    private Activity stageActivity;
    private FREContext context;
    /**
     * The ForwardActivity that afterLine launched most recently; answer delivers the picker's
     * result to it.
     */
    private Activity forward;
    /**
     * The for-result request that forward started and that no pick or cancel line has answered
     * yet; null when nothing waits.
     */
    private ShadowActivity.IntentForResult pending;
    /**
     * The last TextToSpeech engine that has been given its onInit callback, so each new engine is
     * told SUCCESS only once.
     */
    private TextToSpeech initialisedTts;
    /**
     * VideoViews whose completion is already scheduled; Set.add returns false for these, so a
     * video that stays on the stage is not scheduled again on every later line.
     */
    private final Set<VideoView> playing = new HashSet<>();
    /**
     * Duration in ms for each video path given to knowVideo. It is static because knowVideo is
     * static and the tests call it too.
     */
    private static final Map<String, Integer> videoDurations = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The calls file comes only from this system property; without it the run stops before any
        // device setup.
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
        }
        app = RuntimeEnvironment.getApplication();
        // The device facts go in before AIRAppEntry is built, so they are already present when the
        // activity starts.
        setUpDevice(app);
        stageActivity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        // Grants every permission that the app's manifest requests, read back from the package
        // info, so functions that check permissions find them held.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // This is the order AIR uses: initialize the extension, then create a context with an
        // empty type, then look up its functions.
        ANEPluginsExtension extension = new ANEPluginsExtension();
        extension.initialize();
        context = extension.createContext("");
        Map<String, FREFunction> functions = context.getFunctions();
        // Prints the function names through a TreeSet, so they come out sorted and the output is
        // the same on every run.
        System.out.println("functions " + new java.util.TreeSet<>(functions.keySet()));

        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // Splits the trimmed line on runs of whitespace. An empty line gives a single empty
            // word, and that word is skipped below along with comment lines that start with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            // "pick PATH" answers the waiting request with that file, and "cancel" answers it with
            // no data.
            if (words[0].equals("pick") || words[0].equals("cancel")) {
                answer(words[0].equals("pick") ? words[1] : null);
            } else if (words[0].equals("sensor")) {
                // "sensor magnetic X Y Z" reports a magnetic-field reading, and any other sensor
                // name reports to the accelerometer; exactly three values are read.
                report(app, words[1].equals("magnetic") ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_ACCELEROMETER,
                        Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
            } else if (words[0].equals("video")) {
                // "video PATH ROTATION WIDTH HEIGHT MS" registers a video, for example "video
                // /sdcard/a.mp4 90 320 240 2000".
                knowVideo(words[1], words[2], Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        Integer.parseInt(words[5]));
            } else if (words[0].equals("webview")) {
                // Puts a bare WebView on the stage so that functions which act on the stage's
                // WebViews have one to work on.
                stage().addView(new WebView(stageActivity));
            } else if (words[0].equals("wait")) {
                // "wait MS" advances the main looper's clock, which runs posted work that falls
                // due in that time, such as a video completion or the end of an audio track.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else {
                // Any other first word is taken as a function name, and its result is printed; an
                // unknown name prints null.
                System.out.println(line.trim() + " -> " + show(call(context, functions, words)));
            }
            // Runs after every line, commands included, so activities, init callbacks and events
            // show up right after the line that caused them.
            afterLine();
        }
        // The context is disposed before the extension, the reverse of the order in which they
        // were created.
        context.dispose();
        extension.dispose();
    }

    /** The stand-in device: the facts and parts that Robolectric has no default for. */
    static void setUpDevice(Application app) {
        // Sets up two cameras: id 0 faces back and id 1 faces front. Each is opened once to set
        // video-size-values on its parameters and is then released again.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            camera.getParameters().set("video-size-values", "1920x1080,1280x720,640x480");
            camera.release();
            // Gives each camera a 720p profile: H.264 at 12 Mbit/s and 30 fps at 1280x720, with
            // 2-channel AAC at 128 kbit/s and 48 kHz.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P,
                            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30,
                            1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        }
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds the accelerometer and the magnetic sensor, the two types that report can target;
        // getDefaultSensor finds them there.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Text to speech reports only English and Chinese as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // Sound plays for 3 s whatever the file: the decoder isn't rebuilt.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is both the Wi-Fi slot and the active network, and it is connected, so
        // connectivity queries answer Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The SSID, the Android ID and the device ID are fixed, so the device facts come out the
        // same on every run.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeWiFi");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a91c2d04b8e75");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        // Pairs of file extension and MIME type; for example notes.pdf maps to application/pdf,
        // which PluginFunctionsTest expects as the type of the open intent.
        String[][] types = {{"jpg", "image/jpeg"}, {"png", "image/png"}, {"mp4", "video/mp4"},
            {"mp3", "audio/mpeg"}, {"pdf", "application/pdf"}, {"txt", "text/plain"}};
        for (String[] type : types) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** The device reports a reading of this type of sensor to the listeners registered for it. */
    static void report(Application app, int type, float... values) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Looks up the sensor that setUpDevice added; the event goes only to listeners registered
        // for that sensor.
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** AIR's call of words[0] with the other words as its arguments; null for an unknown function. */
    static FREObject call(FREContext context, Map<String, FREFunction> functions, String[] words) throws Exception {
        FREFunction function = functions.get(words[0]);
        // words[0] is the function name, so there is one argument fewer than words; "AudioPlayer
        // play b" gives the arguments "play" and "b".
        FREObject[] args = new FREObject[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            args[i - 1] = value(words[i]);
        }
        // An unknown function gives null instead of throwing, but the arguments are still parsed
        // first.
        return function == null ? null : function.call(context, args);
    }

    /** The device's media framework knows this video: its metadata and one plain frame. */
    static void knowVideo(String path, String rotation, int width, int height, int ms) {
        // A single gray frame at the video's size stands as its only picture.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        // Known by the name given and by its absolute path, as the framework opens it either way.
        for (String name : new String[] {path, new java.io.File(path).getAbsolutePath()}) {
            // Metadata values are stored as strings, the form the retriever returns them in.
            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
            // The frame sits at half the duration in microseconds, so a 2000 ms video gives
            // 1,000,000 µs; the 1000L makes the product a long.
            ShadowMediaMetadataRetriever.addFrame(name, ms * 1000L / 2, frame);
        }
        // The duration is stored only under the name as given, and playVideos looks it up by the
        // VideoView's path.
        videoDurations.put(path, ms);
    }

    /** The picker or camera app answers the request that ForwardActivity waits on. */
    private void answer(String path) {
        // A pick or cancel line with no request waiting prints a note and changes nothing.
        if (pending == null) {
            System.out.println("no request is waiting");
            return;
        }
        Intent data = null;
        if (path != null) {
            // The path is added to MediaProvider, and the id it returns goes into the URI, so a
            // query on that URI gives the path back.
            long id = MediaProvider.add(path);
            if (MediaStore.ACTION_VIDEO_CAPTURE.equals(pending.intent.getAction())) {
                data = new Intent().setData(Uri.parse("content://media/external/video/media/" + id));
            } else {
                String type = pending.intent.getType();
                String kind = type.startsWith("*") ? "document" : type.substring(0, type.indexOf('/'));
                data = new Intent().setData(Uri.parse(
                        "content://com.android.providers.media.documents/document/" + kind + "%3A" + id));
            }
        }
        ShadowActivity.IntentForResult request = pending;
        // The request is cleared before the result is delivered, so a second pick line cannot
        // answer it again.
        pending = null;
        shadowOf(forward).receiveResult(request.intent, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private void afterLine() throws Exception {
        // First runs the main-thread work posted by the line, so any engine, video or activity it
        // creates exists before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the newest speech engine SUCCESS if it has not had it yet, as a device does once
        // its engine is ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != initialisedTts) {
            initialisedTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        playVideos(stage());
        Intent started;
        // Takes every activity started since the last line, in order, until none is left.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Activities of this app are built and run. Others, such as a picker, installer or
            // viewer, are only printed.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Activity launched = Robolectric.buildActivity(type, started).setup().get();
                // A ForwardActivity starts the picker or camera for a result, and that request
                // becomes pending for the next pick or cancel line.
                if (launched instanceof ForwardActivity) {
                    forward = launched;
                    pending = shadowOf(forward).peekNextStartedActivityForResult();
                }
            } else {
                System.out.println("started action=" + started.getAction() + " data=" + started.getData()
                        + " type=" + started.getType() + " component=" + started.getComponent());
            }
        }
        // Idles again, because the launched activities and the onInit callback may post more work
        // that emits events.
        shadowOf(Looper.getMainLooper()).idle();
        String[] event;
        // Each status event is a code and a level. Draining them here prints every event under the
        // line that caused it.
        while ((event = context.statusEvents.poll()) != null) {
            System.out.println("event " + event[0] + " " + event[1]);
        }
    }

    /** A video that starts playing on the stage completes after its known duration. */
    private void playVideos(ViewGroup group) {
        // Recurses into nested ViewGroups, so a VideoView inside an overlay layout is found too.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                playVideos((ViewGroup) child);
            } else if (child instanceof VideoView && playing.add((VideoView) child)) {
                VideoView video = (VideoView) child;
                ShadowVideoView shadow = shadowOf(video);
                // A video that knowVideo never registered has no duration, so it completes at once
                // with a delay of 0.
                Integer ms = videoDurations.get(shadow.getVideoPath());
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The check is made when the callback runs, so a video that has been paused or
                    // closed by then does not complete. For example, a 2000 ms video completes
                    // after a "wait 2000" line.
                    if (shadow.getCurrentVideoState() == ShadowVideoView.START) {
                        shadow.getOnCompletionListener().onCompletion(null);
                    }
                }, ms == null ? 0 : ms);
            }
        }
    }

    private ViewGroup stage() {
        return (ViewGroup) ((ViewGroup) stageActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Gives each word an AIR type: "true" and "false" become booleans, whole numbers become ints,
     * other numbers become doubles and anything else is a string. So "30" is an int, "2.5" a
     * double, and "_" or "/sdcard/a.mp4" a string.
     */
    private static FREObject value(String word) throws Exception {
        if (word.equals("true") || word.equals("false")) {
            return FREObject.newObject(Boolean.parseBoolean(word));
        }
        if (word.matches("-?\\d+")) {
            return FREObject.newObject(Integer.parseInt(word));
        }
        try {
            return FREObject.newObject(Double.parseDouble(word));
        } catch (NumberFormatException e) {
            return FREObject.newObject(word);
        }
    }

    private static String show(FREObject result) {
        // Results that are not byte arrays print through String.valueOf, so null prints as "null".
        if (!(result instanceof FREByteArray)) {
            return String.valueOf(result);
        }
        FREByteArray bytes = (FREByteArray) result;
        // The bytes are read only between acquire and release, as FREByteArray requires.
        bytes.acquire();
        ByteBuffer buffer = bytes.getBytes();
        StringBuilder text = new StringBuilder(buffer.remaining() + " bytes:");
        // Shows the length and then at most the first 8 bytes in hex; the indexed get leaves the
        // buffer's position where it was.
        for (int i = 0; i < Math.min(8, buffer.remaining()); i++) {
            text.append(String.format(" %02x", buffer.get(i)));
        }
        bytes.release();
        return text.toString();
    }

    /** The media framework scales the video's frame to fit the size asked for, as a thumbnail wants. */
    @Implements(MediaMetadataRetriever.class)
    public static class ScaledFrames extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            // Takes the frame that knowVideo stored, through the parent shadow; null when no frame
            // is stored for this time.
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null) {
                return null;
            }
            // Uses the smaller of the two ratios on both axes, so the result keeps its aspect and
            // fits inside width x height. For example, 320x240 into 100x100 gives a scale of
            // 0.3125 and a 100x75 result.
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                    Math.round(frame.getHeight() * scale), true);
        }
    }

    /** Stand-in MediaStore provider: answers _data for a URI that ends in an id, or for _id=?. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The path for each id. It is static so that the static add and the provider instance that
         * Robolectric creates share it.
         */
        private static final Map<Long, String> paths = new HashMap<>();

        static long add(String path) {
            // Ids count up from 1 in the order paths are added, since nothing is ever removed.
            long id = paths.size() + 1;
            paths.put(id, path);
            return id;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String last = uri.getLastPathSegment();
            // The id is the last path segment when it is all digits, as in ".../video/media/5",
            // otherwise the argument of a "_id=?" selection. A document URI's last segment decodes
            // to something like "image:5", so only a "_id=?" query finds that one.
            String id = last.matches("\\d+") ? last : "_id=?".equals(selection) ? args[0] : "";
            // Always returns a cursor with the single _data column. It has no row when the id is
            // empty or unknown, so the caller gets an empty result and not null.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            String path = id.isEmpty() ? null : paths.get(Long.parseLong(id));
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        /**
         * The other provider operations do nothing: they return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
