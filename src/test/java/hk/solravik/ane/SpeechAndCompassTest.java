/*
 * Tests text-to-speech and the compass through command strings and checks the Android services
 * behind them through Robolectric shadows. Speech stays silent until the test fires the init
 * callback itself, and it reports its progress only after that callback reports success. The
 * compass turns accelerometer and magnetic readings into azimuth events and registers no listener
 * when the device has no magnetic sensor.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class SpeechAndCompassTest extends AppHarness {
    @Test
    public void speechSpeaksAfterInitAndReportsItsProgress() throws Exception {
        // Before init, commands answer null instead of failing.
        assertNull(call("TTS play early"));
        assertNull(call("TTS isSpeaking"));
        call("TTS init");
        TextToSpeech tts = ((TTS) functions.get("TTS")).tts;
        // Init completes only when the test fires the listener; the result code decides whether
        // progress is later reported.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, call("TTS isLanguageAvaible en").getAsInt());
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, call("TTS isLanguageAvaible fr").getAsInt());
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, call("TTS setLanguage zh").getAsInt());
        assertEquals("zh", shadowOf(tts).getCurrentLanguage().getLanguage());
        call("TTS setPitch 1.5");
        call("TTS setSpeechRate 0.5");
        call("TTS play hello");
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        // Each play flushes anything still queued rather than appending to it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals("false", text("TTS isSpeaking"));
        // One play yields a start and a finish event, the finish with an empty level; events()
        // returns only what was dispatched since its last read.
        assertEquals(Arrays.asList("TTS_START_SPEECH START", "TTS_FINISH "), events());
        call("TTS stop");
        assertEquals(Collections.singletonList("TTS_CANCEL STOP"), events());
        call("TTS installTTSData");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutInitSuccessNoProgressIsReported() throws Exception {
        call("TTS init");
        TextToSpeech tts = ((TTS) functions.get("TTS")).tts;
        // With a failed init, a play produces no events at all.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        call("TTS play hello");
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void theCompassReportsTheAzimuthInDegrees() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertEquals("true", text("Magnetometer start"));
        // Gravity along +z is a device lying flat; this reading alone dispatches nothing, and each
        // magnetic reading after it dispatches one azimuth.
        AirHost.report(app, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        AirHost.report(app, Sensor.TYPE_MAGNETIC_FIELD, 30, 0, -40);
        AirHost.report(app, Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        List<String> events = events();
        assertEquals(2, events.size());
        // A field along +x reads as -90 degrees and one along +y as 0; the value is the second
        // space-separated token of the event.
        assertEquals(-90, Double.parseDouble(events.get(0).split(" ")[1]), 0.01);
        assertEquals(0, Double.parseDouble(events.get(1).split(" ")[1]), 0.01);
        call("Magnetometer stop");
        // Stopping unregisters every listener the compass added.
        assertEquals(Collections.emptyList(), shadowOf(sm).getListeners());
    }

    @Test
    public void theCompassDoesNotStartWithoutAMagneticSensor() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        assertEquals("false", text("Magnetometer start"));
        assertEquals(Collections.emptyList(), shadowOf(sm).getListeners());
    }
}
