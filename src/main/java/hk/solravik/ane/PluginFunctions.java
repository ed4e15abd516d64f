/*
 * Dispatches string-named commands from the AIR runtime to Android device queries, media and file
 * operations, activity launches and WebView settings. Each call stores the context and reads the
 * command name from the first argument. It then walks an if-else chain in which most branches read
 * later arguments and wrap a result in an FREObject, while launch branches return null. Gallery,
 * file-browse and capture commands record their mode in static fields of ANEPluginsContext before
 * starting ForwardActivity. The four WebView commands search the activity's content view and
 * return how many WebViews they changed, and any Exception escaping a branch becomes a null
 * result.
 */
package hk.solravik.ane;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import hk.solravik.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFunctions implements FREFunction{

	
	/**
	 * Replaced on every call, and the helper methods and havePermission reach the activity through
	 * it, so they depend on call having run first.
	 */
	public FREContext gFREContext;
	
	/**
	 * Command names match exactly and case-sensitively, because compareTo returns 0 only for equal
	 * strings. A missing args entry, a null action or a failing library call throws, and the final
	 * catch turns that into a null return; an unknown command also returns null.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		this.gFREContext 				= context;
		Context ctx 					= context.getActivity().getApplicationContext();
		String action					= null;
		try{
		action							= args[0].getAsString();
		
		if(action.compareTo("getDeviceProperties")==0){
			
			return FREObject.newObject(Utils.getDeviceProperties(args[1].getAsString()));
			
		}else if(action.compareTo("getAndroidID")==0){
			
			return FREObject.newObject(Utils.getAndroidID(ctx));
			
		}else if(action.compareTo("getCurrentSSID")==0){
			
			return FREObject.newObject(Utils.getCurrentSSID(ctx));
			
		}else if(action.compareTo("getIMEI")==0){
			
			return FREObject.newObject(Utils.getIMEI(ctx));
			
		}else if(action.compareTo("getWifiMAC")==0){
			
			return FREObject.newObject(Utils.getWifiMAC(ctx));
			
		}else if(action.compareTo("isWifiConnected")==0){
			
			return FREObject.newObject(Utils.isWifiConnected(ctx));
			
		}else if(action.compareTo("getNetworkConnectionType")==0){
			
			return FREObject.newObject(Utils.getNetworkConnectionType(ctx));
			
		}else if(action.compareTo("getDownloadPath")==0){
			
			return FREObject.newObject(Utils.getDownloadPath());
			
		}else if(action.compareTo("installApp")==0){
			
			// The path in the second argument becomes a file URI, and the intent names the package
			// installer activity explicitly instead of letting the system choose a handler.
			File toInstall 		= new File(args[1].getAsString());
			Uri apkurl 			= Uri.fromFile(toInstall);
			Intent intent 		= new Intent(Intent.ACTION_VIEW, apkurl);
			intent.setData(apkurl);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
			gFREContext.getActivity().startActivity(intent);
			
			return null;
			
		}else if(action.compareTo("getKeyboardHeight")==0){
			
			// The visible frame ends above whatever covers the bottom of the window, so root
			// height minus r.bottom gives the keyboard height: a root height of 1920 with r.bottom
			// at 1200 yields 720.
			Rect r = new Rect();
			View contentView = gFREContext.getActivity().getWindow().getDecorView();
			contentView.getWindowVisibleDisplayFrame(r);
			int keyboardHeight = contentView.getRootView().getHeight() - r.bottom;
			
			try {
				return FREObject.newObject(keyboardHeight);
			} catch (IllegalStateException | FREWrongThreadException e) {
				// On these exceptions the message is discarded and null is returned.
				e.getMessage();
			}
			
			return null;
			
		}else if(action.compareTo("getLocalIP")==0){
			
			return FREObject.newObject(Utils.getLocalIP(args[1].getAsBool()));
			
		}else if(action.compareTo("getDisplayMetrics")==0){
			
			DisplayMetrics metrics 		= new DisplayMetrics();
			WindowManager wm 			= gFREContext.getActivity().getWindowManager();
	
			// Failures here come back as plain message strings rather than JSON, so the caller has
			// to tell the two apart by content.
			if(wm==null){
				return FREObject.newObject("WindowManager not found");
			}
			Display d = wm.getDefaultDisplay();
			if (d == null){
				return FREObject.newObject("Default display not found");
			}else{
				d.getMetrics(metrics); // set the metrics of your display
				
			}
				JSONObject jo 		= new JSONObject();
				String result		= null;
				
				try {
					jo.put("density", metrics.density);
					jo.put("densityDpi", metrics.densityDpi);
					jo.put("heightPixels", metrics.heightPixels);
					jo.put("scaledDensity", metrics.scaledDensity);
					jo.put("widthPixels", metrics.widthPixels);
					jo.put("xdpi", metrics.xdpi);
					jo.put("ydpi", metrics.ydpi);
					result		= jo.toString();
				} catch (JSONException e) {
					// The wrapped message is not returned; result stays null and the branch
					// returns an FREObject built from null.
					FREObject.newObject(e.getMessage());
				}
				
			return FREObject.newObject(result);
		}else if(action.compareTo("GALLERY_IMAGE")==0){
			
			// The mode goes into a static field before ForwardActivity starts, so the field
			// already holds it when that activity runs; the four launcher branches differ only in
			// this value.
			ANEPluginsContext.activityAction 	= ANEPluginsContext.GALLERY_IMAGE;
			Intent intent 						= new Intent(ctx, ForwardActivity.class);
			gFREContext.getActivity().startActivity(intent);
			
			return null;
		}else if(action.compareTo("GALLERY_VIDEO")==0){
			
			ANEPluginsContext.activityAction 	= ANEPluginsContext.GALLERY_VIDEO;
			Intent intent 						= new Intent(ctx, ForwardActivity.class);
			gFREContext.getActivity().startActivity(intent);
			
			return null;
		}else if(action.compareTo("GALLERY_AUDIO")==0){
			
			ANEPluginsContext.activityAction 	= ANEPluginsContext.GALLERY_AUDIO;
			Intent intent 						= new Intent(ctx, ForwardActivity.class);
			gFREContext.getActivity().startActivity(intent);
			
			return null;
		}else if(action.compareTo("BROWSE_FILE")==0){
			
			ANEPluginsContext.activityAction 	= ANEPluginsContext.BROWSE_FILE;
			Intent intent 						= new Intent(ctx, ForwardActivity.class);
			gFREContext.getActivity().startActivity(intent);
			
			return null;
		}else if(action.compareTo("getMovieRotation")==0){
						
			MediaMetadataRetriever retriever 			= new MediaMetadataRetriever();
			// The second argument is the video path, and the rotation comes back as the metadata
			// string, or null when the file carries no such key.
			retriever.setDataSource(args[1].getAsString());
				
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			retriever.release();
			
			return FREObject.newObject(rotation);
		}else if(action.compareTo("getMovieSnapshot")==0){
			
			// Writes a full-screen-kind thumbnail of the video in the second argument to the path
			// in the third, as JPEG at quality 90. If no thumbnail is produced or the file cannot
			// be opened, the exception lands in the catch and the result is fail.
			Bitmap bitmap 					= ThumbnailUtils.createVideoThumbnail(args[1].getAsString(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			File _file 						= new File(args[2].getAsString());
			try (FileOutputStream fOut = new FileOutputStream(_file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

				return FREObject.newObject("success");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return FREObject.newObject("fail");
			
		}else if( action.compareTo("resizeImage") == 0 ){
			
			try{
				String file_path				= args[1].getAsString();
				File _file 					= new File( args[2].getAsString() );
				int maxWidth				= args[3].getAsInt();
				int maxHeight				= args[4].getAsInt();
				int quality					= args[5].getAsInt();
				
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
				// without allocating pixels, which is enough to choose a sample size.
				BitmapFactory.Options option 	= new BitmapFactory.Options();
				option.inJustDecodeBounds	=true;
				BitmapFactory.decodeFile(file_path, option);

				int imageWidth 				= option.outWidth;
				int imageHeight 			= option.outHeight;

				int sample 					= 1;

				// Only an image smaller than both limits is left alone; one equal to a limit goes
				// on to the resize path.
				if( (imageWidth < maxWidth) && (imageHeight < maxHeight) ){
					return FREObject.newObject("no resize");
				}else{
					// The side that overflows its limit by the larger ratio picks the divisor. For
					// a 4000x3000 image with limits of 1000x1000, 4/3 exceeds 1, so sample is
					// 4000/1000 = 4 and decoding yields about 1000x750. Integer division
					// truncates, so a 1500-wide image against a limit of 1000 gets sample 1 and is
					// decoded at full size.
					if( (float)imageWidth / imageHeight > (float)maxWidth / maxHeight ) {
					    sample 				= imageWidth / maxWidth;
					} else {
						sample 				= imageHeight / maxHeight;
					}

					option.inJustDecodeBounds=false;
					option.inSampleSize		= sample;
					option.inPurgeable=true;

					Bitmap bitmap 			= BitmapFactory.decodeFile(file_path, option);
					try (FileOutputStream fOut	= new FileOutputStream(_file)) {
						
						// A target name containing .jpg or .jpeg anywhere is written as JPEG at
						// the caller's quality. Every other name gets PNG, where the quality
						// argument of 0 has no effect because PNG is lossless.
						if(_file.getName().indexOf(".jpg") == -1 && _file.getName().indexOf(".jpeg") == -1){
							bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
						}else{
							bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
						}

						bitmap.recycle();
						fOut.flush();
					}
					
					return FREObject.newObject("success");
				}
			}catch(Exception e){
				// Errors return the full stack trace as the result string, so callers tell
				// success, no resize and failure apart by the text.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				return FREObject.newObject(exceptionAsString);
			}
			
		}else if(action.compareTo("getAssetsModifyDate")==0){
			
			// Reads the timestamp of the named entry inside the installed APK and formats it to
			// minute precision in the default time zone. If the entry does not exist, getEntry
			// yields null, and the resulting exception makes the call return null.
			ApplicationInfo ainfo 	= ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			ZipFile zf 				= new ZipFile(ainfo.sourceDir);
			ZipEntry ze 			= zf.getEntry(args[1].getAsString());
			SimpleDateFormat sdf 	= new SimpleDateFormat("yyyy-MM-dd HH:mm");
			zf.close();
			
			return FREObject.newObject(sdf.format(new Date(ze.getTime())));
			
		}else if(action.compareTo("setAcceptThirdPartyCookies")==0){
			
			// The search starts at the activity's content view, so only WebViews placed under it
			// are counted.
			return FREObject.newObject(setAcceptThirdPartyCookies( (ViewGroup) gFREContext.getActivity().findViewById(android.R.id.content) ));
			
		}else if(action.compareTo("enableWebviewDebug")==0){
			
			return FREObject.newObject(enableWebviewDebug( (ViewGroup) gFREContext.getActivity().findViewById(android.R.id.content) ));
			
		}else if(action.compareTo("allowWebviewMixedContent")==0){
			
			return FREObject.newObject(allowWebviewMixedContent( (ViewGroup) gFREContext.getActivity().findViewById(android.R.id.content) ));
			
		}else if(action.compareTo("disableDisplayZoomControls")==0){
			
			return FREObject.newObject(disableDisplayZoomControls( (ViewGroup) gFREContext.getActivity().findViewById(android.R.id.content) ));
		
		}else if(action.compareTo("openPermissionSetting")==0){
			
			
		   // Opens this app's details page in system settings; the package: URI selects which app
		   // is shown.
		   Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+ gFREContext.getActivity().getPackageName()));
           i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           gFREContext.getActivity().startActivity(i);
		   return null;
		   
		}else if(action.compareTo("VIDEO_CAPTURE")==0){
			ANEPluginsContext.activityAction 	= ANEPluginsContext.VIDEO_CAPTURE;
			Intent intent 						= new Intent(ctx, ForwardActivity.class);
			// Duration comes from the third argument and size from the fourth in megabytes, so a
			// size of 20 becomes 20 * 1024 * 1024 = 20971520 bytes.
			ANEPluginsContext.durationLimit		= args[2].getAsInt();
			ANEPluginsContext.sizeLimit			= args[3].getAsInt() * 1024 * 1024L;
			gFREContext.getActivity().startActivity(intent);
			
			return null;
		}else if(action.compareTo("openByOtherApp")==0){
			
			File file = new File(args[1].getAsString());
			Uri uri = Uri.fromFile(file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Derive the MIME type from the file extension so Android knows which app can open the file
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is taken from the path and mapped to a MIME type, so /x/report.pdf
			// gives pdf and then application/pdf. An unknown or missing extension yields a null
			// type.
			String mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				gFREContext.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app accepts the intent, a toast is shown and the branch still returns
				// null.
				Toast.makeText(gFREContext.getActivity(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
			}
			
			return null;
		}
			
			return null;
		}catch(Exception e){
						
		}
				
		return null;
	}
	
	/**
	 * Depth-first walk that enables third-party cookies and autoplay without a user gesture on
	 * each WebView, returning how many it found. Below Lollipop it returns 0 without looking. A
	 * WebView's own children are not searched, because the WebView test comes before the ViewGroup
	 * test.
	 */
	protected int setAcceptThirdPartyCookies(ViewGroup group) {
		int count = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof WebView) {
					WebView item = (WebView) group.getChildAt(i);
					CookieManager.getInstance().setAcceptThirdPartyCookies(item, true);
					item.getSettings().setMediaPlaybackRequiresUserGesture(false);
					count++;
				} else if (group.getChildAt(i) instanceof ViewGroup) {
					count += setAcceptThirdPartyCookies((ViewGroup) group.getChildAt(i));
				}
			}
		}
		return count;
	}
	
	/**
	 * setWebContentsDebuggingEnabled is static and applies to every WebView in the app. The call
	 * is repeated for each WebView found while count records how many there are, and below KitKat
	 * the result is 0.
	 */
	protected int enableWebviewDebug(ViewGroup group) {
		int count = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof WebView) {
					WebView.setWebContentsDebuggingEnabled(true);
					count++;
				} else if (group.getChildAt(i) instanceof ViewGroup) {
					count += enableWebviewDebug((ViewGroup) group.getChildAt(i));
				}
			}
		}
		return count;
	}
	
	/**
	 * Sets each WebView under the group to always allow mixed content. Below Lollipop nothing
	 * changes and 0 is returned.
	 */
	protected int allowWebviewMixedContent(ViewGroup group) {
		int count = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof WebView) {
					WebView item = (WebView) group.getChildAt(i);
					item.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					count++;
				} else if (group.getChildAt(i) instanceof ViewGroup) {
					count += allowWebviewMixedContent((ViewGroup) group.getChildAt(i));
				}
			}
		}
		return count;
	}
	
	/**
	 * Turns on built-in pinch zoom while hiding the on-screen zoom buttons for each WebView,
	 * counting them. It requires KitKat or later and otherwise returns 0.
	 */
	protected int disableDisplayZoomControls(ViewGroup group) {
		int count = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof WebView) {
					WebView item = (WebView) group.getChildAt(i);
				    final WebSettings webSettings = item.getSettings();
				    webSettings.setBuiltInZoomControls(true);
				    webSettings.setDisplayZoomControls(false);
					count++;
				} else if (group.getChildAt(i) instanceof ViewGroup) {
					count += disableDisplayZoomControls((ViewGroup) group.getChildAt(i));
				}
			}
		}
		return count;
	}
	
	/**
	 * Checks the permission against the application context and returns true only when the result
	 * is PERMISSION_GRANTED.
	 */
	private boolean havePermission(String permission) {
	    Context context = gFREContext.getActivity().getApplicationContext();
	    int res         = context.checkCallingOrSelfPermission(permission);
	    return (res == PackageManager.PERMISSION_GRANTED);
	}

}
