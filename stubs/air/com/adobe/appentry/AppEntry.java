// Stand-in for the Adobe AIR runtime's app activity: its content view is one root layout, the
// stage, and the running instance is what FREContext.getActivity() returns.
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AppEntry extends Activity {
    private static AppEntry running;

    public static AppEntry running() {
        return running;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        running = this;
    }

    @Override
    protected void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
