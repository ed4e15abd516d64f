/*
 * Runs the extension's function table and the media pick and video capture flow. The static
 * activityAction picks which intent is started when ForwardActivity is created, and it doubles as
 * the request code for that intent. When the result comes back, onForwardActivityResult turns the
 * returned content Uri into a file path through RealPathUtil. dispatchResultEvent then resets
 * activityAction to NO_ACTION, closes ForwardActivity and sends the outcome to the caller as a
 * status event.
 */
package hk.solravik.ane;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import hk.solravik.RealPathUtil;

import java.util.HashMap;
import java.util.Map;

public class ANEPluginsContext extends FREContext {

	/**
	 * Action codes, each also used as the startActivityForResult request code, so the values must
	 * stay distinct; NO_ACTION means no request is pending.
	 */
	public static final int NO_ACTION = -1;
	public static final int GALLERY_IMAGE = 0;
	public static final int GALLERY_VIDEO = 1;
	public static final int GALLERY_AUDIO = 2;
	public static final int BROWSE_FILE = 3;
	public static final int VIDEO_CAPTURE = 4;
	/**
	 * Static, so the value set before ForwardActivity is launched is the one its creation reads;
	 * it is reset in getFunctions and dispatchResultEvent.
	 */
	public static int activityAction;
	/**
	 * A zero or negative limit leaves the matching extra off the capture intent.
	 */
	public static Long sizeLimit;
	public static int durationLimit;
	/**
	 * Set in onForwardCreateActivity; selectFileIntent and dispatchResultEvent depend on it being
	 * set first.
	 */
	ForwardActivity _forwardActivity;
	Uri videoUri;

	
	@Override
	public void dispose() {
		// Clears the static reference, so ForwardActivity stops forwarding to a disposed context.
		ANEPluginsExtension.context = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> result = new HashMap<String, FREFunction>();
		
		// Building the table also drops any pending action.
		activityAction = NO_ACTION;

		// plugin functions
		result.put("PluginFunctions", new PluginFunctions());
		result.put("AudioPlayer", new AudioPlayer());
		result.put("RecorderFunctions", new RecorderFunctions());
		result.put("TTS", new TTS());
		result.put("Magnetometer", new Magnetometer());
		
		
		return result;
	}
	
	public void onForwardCreateActivity(ForwardActivity _forwardActivity, Bundle savedInstanceStateBundle) {
        this._forwardActivity = _forwardActivity;
        // Capture branch; the camera result is matched later by the same request code.
        if (activityAction == VIDEO_CAPTURE) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Quality 1 requests high quality, 0 low quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1); //0,1
            //The limit on the length of the video in seconds.
            if (durationLimit>0)
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
            //The limit of the file size in bytes.
            if (sizeLimit>0)
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
            // Using the action as request code lets onForwardActivityResult check it against
            // activityAction.
            _forwardActivity.startActivityForResult(intent, activityAction);
        }
        else if (activityAction != NO_ACTION ) {

            if (activityAction == GALLERY_IMAGE) {
                this.selectFileIntent("image/*");
            } else if (activityAction == GALLERY_VIDEO) {
                this.selectFileIntent("video/*");
            } else if (activityAction == GALLERY_AUDIO) {
                this.selectFileIntent("audio/*");
            }else if (activityAction == BROWSE_FILE) {
                this.selectFileIntent("*/*");
            }
        }
	}

	protected void selectFileIntent(String fileTypes ) {
        Intent chooseFile;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType(fileTypes);
        _forwardActivity.startActivityForResult(chooseFile, activityAction);
	}

    public void onForwardActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results whose request code differs from the pending action are ignored.
    	if (requestCode == activityAction) {

            if (activityAction == GALLERY_IMAGE || activityAction == GALLERY_VIDEO || activityAction == GALLERY_AUDIO || activityAction == BROWSE_FILE  ) {

            	if (resultCode == Activity.RESULT_OK) {
            		if (data != null) {
    					Uri selectedFileUri = data.getData();
                        // Passing the action tells the path lookup which media kind was picked;
                        // the app context comes from the static extension context.
                        String urlString = RealPathUtil.getRealPathFromURI(activityAction, ANEPluginsExtension.context.getActivity().getApplicationContext(), selectedFileUri);
                        // A null or empty path falls through to the cancel event.
                        if (urlString != null && urlString.compareTo("") != 0) {
                            this.dispatchResultEvent("GALLERY_SELECTED", urlString);
                            return;
                        }
            		} 
                } 
                // Reached on cancellation, on missing data or when no path could be resolved.
                this.dispatchResultEvent("GALLERY_CANCEL", "");
            }else if (activityAction == VIDEO_CAPTURE ) {

                if (resultCode == Activity.RESULT_OK) {

                    if (data != null) {
                        Uri uri = data.getData();
                        // GALLERY_VIDEO is passed so the captured clip is resolved as a video.
                        String filePath = RealPathUtil.getRealPathFromURI(GALLERY_VIDEO,
                                ANEPluginsExtension.context.getActivity().getApplicationContext(), uri);
                        if (filePath != null && filePath.compareTo("") != 0) {
                            this.dispatchResultEvent("VIDEO_CAPTURE_SUCCESS", filePath);
                            return;
                        }
                    }
                    // The capture succeeded but no path came back, so success is reported with an
                    // empty path.
                    this.dispatchResultEvent("VIDEO_CAPTURE_SUCCESS", "");

                } else {

                    this.dispatchResultEvent("VIDEO_CAPTURE_CANCEL", "cancel click");

                }
            }
    	}
    }
    
    private void dispatchResultEvent(String event, String result) {
    	// Reset first, so a later creation or result does not act on this finished request.
    	activityAction = NO_ACTION;
		if (_forwardActivity !=null) {
			_forwardActivity.finish();
		}
		// The event name goes out as the status code and the path or message as the level.
		this.dispatchStatusEventAsync(event, result);
    }

}
