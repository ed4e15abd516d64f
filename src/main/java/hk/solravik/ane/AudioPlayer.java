/*
 * Runs every audio command through one FREFunction: args[0] names the command, args[1] a player
 * id, and args[2] carries the file path or seek position. MediaPlayer instances are kept in a map
 * by id and live across calls. A command for an unknown id first creates an idle player, so "init"
 * has to precede playback. Failures and finished playback come back as AUDIO_PLAY_ERROR and
 * AUDIO_PLAY_COMPLETE status events, the latter carrying the player id.
 */
package hk.solravik.ane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayer implements FREFunction {

	/**
	 * The context from the latest call; the completion listener and the error events dispatch
	 * through it.
	 */
	public FREContext gFREContext;
	/**
	 * Kept across calls, so each id maps to the same player until "dispose" removes it.
	 */
	protected Map<String, MediaPlayer> players;
	
	/**
	 * Command names compared against args[0].
	 */
	private static String INIT				= "init";
	private static String PLAY 				= "play";
	private static String PAUSE 			= "pause";
	private static String STOP 				= "stop";
	private static String DISPOSE 			= "dispose";
	private static String POSITION 			= "position";
	private static String SEEK	 			= "seek";
	private static String GET_DURATION		= "getDuration";
	private static String AUDIO_PLAY_COMPLETE = "AUDIO_PLAY_COMPLETE";
	private static String AUDIO_PLAY_ERROR = "AUDIO_PLAY_ERROR";

	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		gFREContext = context;
		
		if (players == null) {
			players = new HashMap<String, MediaPlayer>();
		}
		
		try {
			
			String method = args[0].getAsString();
			String playerId = args[1].getAsString();
			
			// For example, "play" on an id never initialised creates a fresh player, whose start
			// then fails and lands in the outer catch.
			MediaPlayer player = players.get(playerId);
			if (player == null) {
				player = new MediaPlayer();
				players.put(playerId, player);
			}
			
			if (method.compareTo(INIT) == 0) {
				
				try {

					String filePath = args[2].getAsString();
										
					// The "app:/" prefix marks a packaged asset; substring(5) strips it, so
					// "app:/sounds/a.mp3" opens "sounds/a.mp3".
					if (filePath.indexOf("app:/",0) == 0) {
						AssetFileDescriptor afd = context.getActivity().getApplicationContext().getAssets().openFd(filePath.substring(5));
						// Offset and length are required because an asset descriptor can point
						// into a larger packaged file.
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					}else{
						FileInputStream fis = new FileInputStream(filePath);
						FileDescriptor fd = fis.getFD();	        
						player.setDataSource(fd);
						// MediaPlayer allows the descriptor to be closed once setDataSource
						// returns.
						fis.close();
					}
					
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

		                @Override
		                public void onCompletion(MediaPlayer mp) {
		                	// Looks up the id by player identity; the first match is reported.
		                	for (String idKey : players.keySet()) {
		                	    if (players.get(idKey) == mp) {
		                	    	gFREContext.dispatchStatusEventAsync(AUDIO_PLAY_COMPLETE,idKey);
		                	    	break;
		                	    }
		                	}
		                }
		            });
					
					// Synchronous prepare; the call blocks until the source is ready.
					player.prepare();

				}catch(IOException e) {
					// I/O failures during init are reported here; other errors reach the outer
					// catch, which reports them too.
					gFREContext.dispatchStatusEventAsync(AUDIO_PLAY_ERROR, e.getMessage());
				}

				
			}else if (method.compareTo(PLAY) == 0) {				
				if (player!=null) {
					player.start();
				}
			}else if (method.compareTo(PAUSE) == 0) {
				if (player!=null) {
					player.pause();
				}
			}else if (method.compareTo(STOP) == 0) {
				if (player!=null) {
					// A stopped MediaPlayer must be prepared again before start, so a later "play"
					// restarts from the beginning.
					player.stop();
					player.prepare();
				}
			}else if (method.compareTo(GET_DURATION) == 0) {
				FREObject fREObject = null;
				if (player!=null) {
					// Duration in milliseconds.
					fREObject = FREObject.newObject(player.getDuration());
				}else{
					fREObject = FREObject.newObject(0);
				}
				return fREObject;
			}else if (method.compareTo(POSITION) == 0) {				
				FREObject fREObject = null;
				if (player!=null) {
					fREObject = FREObject.newObject(player.getCurrentPosition());
				}else{
					fREObject = FREObject.newObject(0);
				}
				return fREObject;
			}else if (method.compareTo(SEEK) == 0) {				
				if (player!=null) {
					// args[2] is the target position in milliseconds.
					player.seekTo(args[2].getAsInt());
				}
			}else if (method.compareTo(DISPOSE) == 0) {
				if (player!=null) {
					player.stop();
					player.release();
					// Removing the entry lets the same id get a fresh player on its next command.
					players.remove(playerId);
				}
			}
			
			
		} catch (Exception e) {
			// Catches argument errors and player state errors, reported with the exception text.
			gFREContext.dispatchStatusEventAsync(AUDIO_PLAY_ERROR, e.toString());
		}
		
		// Only the two query commands return a value.
		return null;
	}
	
}
