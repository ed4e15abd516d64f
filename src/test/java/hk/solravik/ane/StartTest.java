/*
 * Checks that the app starts with a FrameLayout stage, that the extension context exposes exactly
 * five named function groups, and that disposing the context or the extension clears the static
 * context.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Test;

public class StartTest extends AppHarness {
    @Test
    public void theAppShowsTheStageAndTheContextHandsOutFiveFunctions() {
        assertTrue(stage() instanceof FrameLayout);
        assertSame(entry, context.getActivity());
        assertSame(context, ANEPluginsExtension.context);
        assertEquals(new TreeSet<>(Arrays.asList("AudioPlayer", "Magnetometer", "PluginFunctions",
                "RecorderFunctions", "TTS")), functions.keySet());
    }

    @Test
    public void disposingTheContextOrTheExtensionClearsIt() {
        context.dispose();
        assertNull(ANEPluginsExtension.context);
        // A fresh context is created so that extension.dispose is shown to clear it too.
        extension.createContext("");
        extension.dispose();
        assertNull(ANEPluginsExtension.context);
    }
}
