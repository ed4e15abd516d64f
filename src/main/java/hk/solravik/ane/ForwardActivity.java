/*
 * Short-lived activity that hands its creation and any activity result to the static extension
 * context. The context starts the picker or camera from it and consumes the result. It finishes
 * itself after each result.
 */
package hk.solravik.ane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ForwardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceStateBundle) {
        super.onCreate(savedInstanceStateBundle);
        // If the context was disposed, nothing is started and the activity stays open.
        if (ANEPluginsExtension.context != null)
        	ANEPluginsExtension.context.onForwardCreateActivity(this, savedInstanceStateBundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (ANEPluginsExtension.context != null)
        	ANEPluginsExtension.context.onForwardActivityResult(requestCode, resultCode, data);
    	// Finishes even when no context received the result.
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

}
