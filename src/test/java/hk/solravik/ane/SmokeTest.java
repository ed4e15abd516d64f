package hk.solravik.ane;

import static org.junit.Assert.assertEquals;

import air.hk.solravik.livelearnchi.AIRAppEntry;
import android.os.Build;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(AIRAppEntry.class).setup();
        FREContext ctx = new ANEPluginsExtension().createContext("");
        FREObject r = ctx.getFunctions().get("PluginFunctions").call(ctx, new FREObject[] {FREObject.newObject("getDeviceProperties"), FREObject.newObject("MODEL")});
        assertEquals(Build.MODEL, r.getAsString());
        System.out.println("pkg " + ctx.getActivity().getPackageName() + " " + ctx.getActivity().getApplicationInfo().sourceDir);
    }
}
