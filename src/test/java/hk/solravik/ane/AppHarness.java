package hk.solravik.ane;

import static org.robolectric.Shadows.shadowOf;

import air.hk.solravik.livelearnchi.AIRAppEntry;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as AIR runs it: AIRAppEntry on the stand-in device, the context and its functions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected AIRAppEntry entry;
    protected ANEPluginsExtension extension;
    protected FREContext context;
    protected Map<String, FREFunction> functions;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AirHost.setUpDevice(app);
        entry = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        // Only this permission is granted, unlike AirHost, which grants all that the manifest
        // requests.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        extension = new ANEPluginsExtension();
        extension.initialize();
        context = extension.createContext("");
        functions = context.getFunctions();
    }

    /** "Function arg ...", with the arguments typed as AirHost types them. */
    protected FREObject call(String line) throws Exception {
        // Splits on single spaces, so a double space passes an empty string. An argument cannot
        // contain a space.
        return AirHost.call(context, functions, line.split(" "));
    }

    protected String text(String line) throws Exception {
        // A null result becomes "null".
        return String.valueOf(call(line));
    }

    /** Runs the main looper, then takes the status events as "CODE LEVEL". */
    protected List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        String[] event;
        while ((event = context.statusEvents.poll()) != null) {
            events.add(event[0] + " " + event[1]);
        }
        return events;
    }

    /** Left, top, width and height of the stage's first overlay. */
    protected List<Integer> placement() {
        // Throws unless the first overlay has FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stage().getChildAt(0).getLayoutParams();
        return Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height);
    }

    protected ViewGroup stage() {
        return (ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
    }
}
