/*
 * Native side of an AIR extension function that records microphone audio or camera video, shows a
 * camera preview, and plays video over the app's content view. The call method reads a command
 * name from the first argument and hands the remaining arguments, by position, to one method.
 * Audio and video recording share the single mRecorder field and stopRecord. Video recording needs
 * the camera opened by setCameraType or videoRecorderInit and the frame size that
 * videoRecorderInit stores, so videoRecorderInit must run before startVideoRecord. Failures and
 * recorder limits reach ActionScript as RECORD_CANCEL status events.
 */
package hk.solravik.ane;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.VideoView;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class RecorderFunctions implements FREFunction{
		public FREContext gFREContext;
		protected CameraPreview cp;
		protected FrameLayout layout;
		protected FrameLayout videoLayout;
		protected VideoView videoView;
		/**
		 * Camera kept open between commands; setCameraType replaces it and videoRecorderClose
		 * releases it.
		 */
		private Camera mCamera;
		/**
		 * Recorder of whichever recording is in progress; null when idle, which is what stopRecord
		 * checks.
		 */
		public MediaRecorder mRecorder= null;
		public File outFile;
		/**
		 * Frame size chosen by videoRecorderInit and written into the camcorder profile by
		 * startVideoRecord.
		 */
		protected int videoWidth,videoHeight;
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			gFREContext=context;
			FREObject object = null;
			try {	
				String flag = args[0].getAsString();
				if(flag.compareTo("startAACRecord")==0)
				{
					boolean isStart = startAACRecord(
							args[1].getAsInt(),
							args[2].getAsInt(),
							args[3].getAsInt(),
							args[4].getAsString(),
							args[5].getAsInt()
							);
					object=FREObject.newObject(isStart);
				}
				else if(flag.compareTo("videoRecorderInit")==0)
				{
					videoRecorderInit(
							args[1].getAsInt(),
							args[2].getAsInt(),
							args[3].getAsInt(),
							args[4].getAsInt()
							);
				}
				else if(flag.compareTo("startVideoRecord")==0)
				{
					// The boolean result is dropped here, so ActionScript gets null and learns of
					// a failed start only through the RECORD_CANCEL event; note the duration comes
					// before the path.
					startVideoRecord(
							args[1].getAsInt(),
							args[2].getAsString()
							);
				}
				else if(flag.compareTo("stopRecord")==0)
				{
					stopRecord();
				}
				else if(flag.compareTo("videoRecorderClose")==0)
				{
					videoRecorderClose();
				}
				else if(flag.compareTo("useFrontCam")==0)
				{
					 boolean re = this.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
					 object=FREObject.newObject(re);
				}
				else if(flag.compareTo("useBackCam")==0)
				{
					 boolean re = this.setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
					 object=FREObject.newObject(re);
				}
				else if(flag.compareTo("getNearSupportVideoSize")==0)
				{
					object=FREObject.newObject(
							getNearSupportVideoSize(
									args[1].getAsInt(),
									args[2].getAsInt()
									)
									);
				}
				else if(flag.compareTo("playVideoPlayback")==0)
				{
					playVideoPlayback(
							args[1].getAsString(),
							args[2].getAsInt(),
							args[3].getAsInt(),
							args[4].getAsInt(),
							args[5].getAsInt()
							);
				}
				else if(flag.compareTo("closeVideoPlayback")==0)
				{
					closeVideoPlayback();
				}
				else if(flag.compareTo("getMovieSnapshotByteArray")==0)
				{
					// Returned directly, bypassing object; if no thumbnail can be made, the
					// resulting exception lands in the catch below.
					return getMovieSnapshotByteArray(
							args[1].getAsString()
							);
				}
								
			} catch (Exception e) {
				// Any exception from a command, including a missing argument or a failed
				// conversion, becomes a RECORD_CANCEL event carrying the message, with a null
				// result.
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: "+ e.getMessage());
			}
			return object;
		}
		
		/**
		 * 錄外綠音
		 * @param channel 頻道數量 (1,2,3..) 
		 * @param samplingRate 採樣頻率 
		 * @param bitRate 位率 
		 * @param outPath 路徑 
		 * @param maxduration 錄製時間 (未使用)
		 * @return 
		 */
		public boolean startAACRecord(int channel,int samplingRate,int bitRate,String outPath,int maxduration)
		{
			// Setup follows the MediaRecorder order: source before output format, encoder after
			// it, then output file and limits, and prepare before start.
			try {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setAudioChannels(channel);
				mRecorder.setAudioSamplingRate(samplingRate);
				mRecorder.setAudioEncodingBitRate(bitRate);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder.setOutputFile(outPath);
				// Caps output at 50,000,000 bytes; reaching it raises the info event handled
				// below.
				mRecorder.setMaxFileSize(50000000);
				mRecorder.setOnErrorListener(new OnErrorListener(){
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "error");
					}
				});
				mRecorder.setOnInfoListener(new OnInfoListener(){

					public void onInfo(MediaRecorder mr, int what, int extra) {
						// Each of the three info codes stops and releases the recorder before
						// telling ActionScript why recording ended.
						if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_DURATION_REACHED");
						}
						else if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_FILESIZE_REACHED");
						}
						else if(what==MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "UNKNOW");
						}
					}
					
				});
				mRecorder.prepare();
				mRecorder.start();	
			} catch (IllegalStateException e) {
				// Releases the partly configured recorder so mRecorder is null again before
				// reporting false.
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "StateException: "+ e.getMessage());
				return false;
			} catch (IOException e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "IOException: "+ e.getMessage());
				return false;
			} catch (Exception e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: "+ e.getMessage());
				return false;
			}
			return true;
		}
		
		/**
		 * 停止錄外綠音
		 */
		public void stopRecord()
		{
			// A null recorder is skipped, so repeated calls, or calls when nothing records, do
			// nothing.
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					// stop() fails when recording never started or produced no data
				}
				// reset and release run even when stop failed; the field is then cleared so the
				// next start builds a fresh recorder.
				mRecorder.reset();
				mRecorder.release();
				mRecorder=null;
		    }
		}
		
		 /**
		 * 設置鏡頭類型, CameraInfo.CAMERA_FACING_FRONT/ CAMERA_FACING_BACK
		 * @param type
		 * @return
		 */
		public boolean setCameraType(int type)
		{
			// The held camera is released before the search, so a false result leaves no camera
			// open at all.
			if(mCamera!=null)mCamera.release();
			mCamera = null;
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
			    Camera.CameraInfo info = new Camera.CameraInfo();
			    Camera.getCameraInfo(i, info);
			    // Opens the first camera whose facing matches; Camera.open may throw, which call
			    // turns into a RECORD_CANCEL event.
			    if (info.facing == type) {
			    	mCamera = Camera.open(i);
			    	return true;
			    }
			}
			return false;
		}
		
		/**
		 * 獲取盡量接近的可用鏡頭解碼
		 * @param w 目標寬
		 * @param h 目標高
		 * @return 提供安卓設備可接受的解碼
		 */
		public String getNearSupportVideoSize(int w ,int h)
		{
			// Answers with a marker string instead of a size until a camera has been opened.
			if(mCamera==null)return "not init";
			Camera.Parameters p= mCamera.getParameters();
			List<Size> s=p.getSupportedVideoSizes();
			// null when video and preview share their sizes
			if(s==null)s=p.getSupportedPreviewSizes();
			// Picks the size whose height is closest to h, breaking ties by closest width. For
			// w=1280, h=720 and sizes 1920x1080, 1280x720, 960x720, the height gaps are 360, 0 and
			// 0; the tie's width gaps are 0 and 320, giving "1280,720".
			int nearLevel = Math.abs(h-s.get(0).height);
			Size nearSize = s.get(0);
			int tempLevel;
			for (int i = 1; i < s.size(); i++) {
				Size nowSize=s.get(i);
				tempLevel=Math.abs(h-nowSize.height);
				if(nearLevel>tempLevel)
				{
					nearLevel=tempLevel;
					nearSize=nowSize;
				}
				else if(nearLevel==tempLevel)
				{
					// Strict comparison keeps the earlier size when both widths are equally close.
					if(Math.abs(w-nearSize.width)>Math.abs(w-nowSize.width))
					{
						nearSize=nowSize;
					}
				}
			}
			return nearSize.width+","+nearSize.height;
		}
		
		/**
		 * 初始化視頻錄製器
		 * @param wantW 想要的寬度
		 * @param wantH 想要的高度
		 * @param setW 設置顯示的寬度
		 * @param setH 設置顯示的高度
		 */
		@SuppressLint("NewApi")
		public void videoRecorderInit(int wantW ,int wantH,int setW ,int setH)
		{
			try {
				Log.d("myApp", wantW+","+wantH+","+setW+","+setH);
				Activity activity = gFREContext.getActivity();
				// Keeps the display awake while the preview is shown; videoRecorderClose clears
				// the flag.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				//檢測司否要使用默認Camera
				if(mCamera==null)setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
				
				//獲取盡量接近的可用鏡頭解碼
				Parameters p= mCamera.getParameters();
				List<Size> s=p.getSupportedVideoSizes();
				// null when video and preview share their sizes
				if(s==null)s=p.getSupportedPreviewSizes();
				// Same nearest-size search as getNearSupportVideoSize, repeated here so the chosen
				// size can be kept.
				int nearLevel = Math.abs(wantH-s.get(0).height);
				Size nearSize = s.get(0);
				int tempLevel;
				for (int i = 1; i < s.size(); i++) {
					Size nowSize=s.get(i);
					tempLevel=Math.abs(wantH-nowSize.height);
					if(nearLevel>tempLevel)
					{
						nearLevel=tempLevel;
						nearSize=nowSize;
					}
					else if(nearLevel==tempLevel)
					{
						//同一接近的情況下, 檢查寬度
						if(Math.abs(wantW-nearSize.width)>Math.abs(wantW-nowSize.width))
						{
							nearSize=nowSize;
						}
					}
				}
				// Stored for startVideoRecord, which writes them into the recording profile.
				videoWidth=nearSize.width;
				videoHeight=nearSize.height;
				
				// The preview is fitted inside setW by setH, keeping the camera's aspect ratio and
				// centring it along the spare axis.
				double sizeR = (double)nearSize.width/nearSize.height;
				double setR = (double)setW/setH;
				double calculateViewW,calculateViewH,calculateViewX,calculateViewY;	
				//設置實際的顯示長寬
				if(sizeR>setR)
				{
					//錄像寬大於設置
					calculateViewW = setW;
					// Example: a 1280x720 size in an 800x600 area gives ratios 1.78 against 1.33,
					// so width 800, height 450 and top offset (600-450)/2 = 75.
					calculateViewH = calculateViewW/sizeR;
					calculateViewX = 0;
					calculateViewY = (setH - calculateViewH)/2;
					// Offsets and the derived side are rounded up to whole pixels before the int
					// casts below.
					calculateViewX = Math.ceil(calculateViewX);
					calculateViewY = Math.ceil(calculateViewY);
					calculateViewH = Math.ceil(calculateViewH);
				}
				else
				{
					//錄像高大於設置
					calculateViewH = setH;
					// Example: 640x480 in 800x600 gives equal ratios, so this branch runs: height
					// 600, width 800, left offset 0.
					calculateViewW = calculateViewH * sizeR;
					calculateViewX = (setW - calculateViewW)/2;
					calculateViewY = 0;
					calculateViewX = Math.ceil(calculateViewX);
					calculateViewY = Math.ceil(calculateViewY);
					calculateViewW = Math.ceil(calculateViewW);
				}
				
				
				// A non-clickable frame holds the preview so it can be added and removed as one
				// view.
				layout = new FrameLayout(activity);
				layout.setClickable(false);
				//使用SurfaceView底層顯示原生Camera
				cp = new CameraPreview(activity,mCamera);
				cp.setZOrderOnTop(true);
				layout.addView(cp);
				// Given the chosen size, so the preview matches the frame size that is recorded
				// later.
				cp.refreshCamera(mCamera,nearSize.width,nearSize.height);
				//設置實際顯示的size
				LayoutParams vl = new  LayoutParams(
						(int)calculateViewW,
						(int)calculateViewH
						);
				// Margins place the view from the top-left corner of its parent, which needs left
				// and top gravity.
				vl.gravity = Gravity.LEFT|Gravity.TOP;
				vl.setMargins((int)calculateViewX,
						(int)calculateViewY,
						0,
						0);
				// The frame goes into the first child of the activity's content view, the same
				// parent videoRecorderClose removes it from.
				ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
				ViewGroup contentParent = (ViewGroup) contentView.getChildAt(0);
				contentParent.addView(layout,vl);
			}catch (Exception e) {
				// Failures are only logged, so ActionScript receives no event and the preview may
				// be missing or partly built.
				Log.d("myApp", e.getMessage());
			}
		}
		
		/**
		 * 關閉視頻錄製器
		 */
		public void videoRecorderClose()
		{
			// Unregisters the preview as a callback of its own surface holder, so later surface
			// events no longer reach it once the camera is gone.
			if(cp!=null)cp.getHolder().removeCallback(cp);
			if(mCamera!=null)
			{
				try {
					// Preview stops and its callback is cleared before release; the field is then
					// nulled so the next init or setCameraType opens a fresh camera.
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					mCamera.release();
					mCamera=null;
					layout.removeView(cp);
				} catch (Exception e) {
					Log.d("myApp", e.getMessage());
				}
			}
			Activity activity = gFREContext.getActivity();
			// Undoes the keep-screen-on flag set by videoRecorderInit.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
			ViewGroup contentParent = (ViewGroup) contentView.getChildAt(0);
			contentParent.removeView(layout);
			// Both fields are cleared so a later init builds new views.
			layout=null;
			cp=null;
		}
		
		public FREObject getMovieSnapshotByteArray(String videoPath)
		{				
			// Builds a full-screen-kind thumbnail from the video and encodes it as PNG, where the
			// quality argument has no effect.
			Bitmap bitmap=ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    byte[] result = baos.toByteArray();		
			try
			{
				//送出byte給AS
				FREByteArray frba = FREByteArray.newByteArray();
				// The length is set before acquire so the ActionScript byte array already has room
				// for every PNG byte when its buffer is filled.
				frba.setProperty("length",FREObject.newObject(result.length));
				// The native buffer can only be reached between acquire and release.
				frba.acquire();
				frba.getBytes().put(result);
				frba.release();
				return frba;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failure in the FRE calls yields null; no event is sent from here.
				return null;
			}
		}
		
		/**
		 * 播放在線或離線影片
		 * @param videoPath 影片路徑
		 * @param x 起始點x
		 * @param y 起始點Y
		 * @param w 視頻寬
		 * @param h 視頻高
		 */
		public void playVideoPlayback(String videoPath,int x,int y,int w,int h)
		{
			try {
				Activity activity = gFREContext.getActivity();
				// Each playback gets its own frame, kept in videoLayout so closeVideoPlayback can
				// remove it.
				videoLayout = new FrameLayout(activity);
				videoLayout.setClickable(false);
				//使用SurfaceView底層顯示原生videoView
				videoView = new VideoView(activity);
				videoView.setZOrderOnTop(true);
				// On completion the view is torn down first, then ActionScript is told playback
				// ended.
				videoView.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						closeVideoPlayback();
						gFREContext.dispatchStatusEventAsync("VIDEO_PLAYBACK_COMPLETE", "");
					}
				});
				videoLayout.addView(videoView);
				//設置實際顯示的size
				LayoutParams vl = new  LayoutParams(
						w,
						h
						);
				vl.gravity = Gravity.LEFT|Gravity.TOP;
				// Places the video at x,y with size w by h, measured from the top-left of the
				// content view's first child.
				vl.setMargins(x,
						y,
						0,
						0);
				
				ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
				ViewGroup contentParent = (ViewGroup) contentView.getChildAt(0);
				contentParent.addView(videoLayout,vl);
				// The path is set only after the view is attached to the layout.
				videoView.setVideoPath(videoPath);
				videoView.start();
			} catch (Exception e) {
				// Errors are only logged; no completion event follows.
				Log.d("myApp", e.getMessage());
			}
		}
		
		public void closeVideoPlayback()
		{
			// The null check makes repeated calls do nothing, including one from the completion
			// listener after a manual close.
			if(videoView!=null)
			{
				videoView.stopPlayback();
				videoLayout.removeView(videoView);
				ViewGroup contentView = (ViewGroup) gFREContext.getActivity().findViewById(android.R.id.content);
				ViewGroup contentParent = (ViewGroup) contentView.getChildAt(0);
				contentParent.removeView(videoLayout);
				videoLayout=null;
				videoView=null;
			}
			
		}
		
		/**
		 * 開始鏡頭錄製視頻
		 * @param outPath 路徑
		 * @param maxduration 最大錄像時間
		 */
		public boolean startVideoRecord(int maxduration,String outPath)
		{
			// Needs the camera and frame size from videoRecorderInit; mCamera is used without a
			// null check, so a missing camera shows up as a RuntimeException handled below.
			mRecorder= new MediaRecorder();
			try {
				//設置Recorder Camera
				mCamera.unlock(); 
				// The camera is unlocked first so MediaRecorder can take it over for the
				// recording.
				mRecorder.setCamera(mCamera); 
				//設置Audio Video 來源
				mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); 
				//設置Profile
				CamcorderProfile profile=CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
				profile.videoFrameWidth=videoWidth;
				profile.videoFrameHeight=videoHeight;
				mRecorder.setProfile(profile);
				//設置輸出參數
				mRecorder.setOutputFile(outPath);
				// Duration is in milliseconds and size in bytes; reaching either raises an info
				// event that stops the recording.
				mRecorder.setMaxDuration(maxduration);				
				mRecorder.setMaxFileSize(50000000);
				// True only when prepare and start succeeded; any failure inside has already
				// released the recorder and sent RECORD_CANCEL.
				if(mediaRecorderErrorHandle())return true;
			} catch (RuntimeException e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: "+ e.getMessage());
			}
			// A recorder that never started leaves the camera unlocked: take it back.
			if(mCamera!=null)mCamera.lock();
			return false;
		}
		
		/**
		 * Final step of video recording: attaches the same error and info handling as
		 * startAACRecord, then prepares and starts. On any failure it releases the recorder
		 * through stopRecord and returns false.
		 */
		protected boolean mediaRecorderErrorHandle()
		{
			try {
				mRecorder.setOnErrorListener(new OnErrorListener(){
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						// Reports the error but leaves the recorder in place for stopRecord to
						// release.
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "error");
					}
				});
				mRecorder.setOnInfoListener(new OnInfoListener(){

					public void onInfo(MediaRecorder mr, int what, int extra) {
						if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_DURATION_REACHED");
						}
						else if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_FILESIZE_REACHED");
						}
						else if(what==MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN){
							stopRecord();
							gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "UNKNOW");
						}
					}
					
				});
				mRecorder.prepare();
				mRecorder.start();	
			} catch (IllegalStateException e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "StateException: "+ e.getMessage());
				return false;
			} catch (IOException e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "IOException: "+ e.getMessage());
				return false;
			} catch (Exception e) {
				stopRecord();
				gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: "+ e.getMessage());
				return false;
			}
			return true;
		}
		
}
