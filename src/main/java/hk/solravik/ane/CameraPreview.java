package hk.solravik.ane;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview. The camera is released by RecorderFunctions, not here.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Not owned here: RecorderFunctions releases it.
	 */
	private Camera mCamera;

	public CameraPreview(Activity activity, Camera camera) {
		super(activity);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	/**
	 * Shows this camera's preview at the given size.
	 */
	public void refreshCamera(Camera camera, int width, int height) {
		mCamera = camera;
		Camera.Parameters p = mCamera.getParameters();
		p.setPreviewSize(width, height);
		mCamera.setParameters(p);
		startPreview();
	}

	/**
	 * Stopping first lets this run while a preview is already going, as each surface callback may
	 * do. Failures, such as having no surface yet, are only logged.
	 */
	protected void startPreview() {
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.d("myApp", "preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The surface changed under the preview: start it again on the new surface.
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
