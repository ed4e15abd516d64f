/*
 * Native side of an AIR extension function that drives Android text to speech. The call method
 * reads a command name from the first argument. init creates the engine; every other command acts
 * on that engine and returns null until init has run. Speech progress and failures reach
 * ActionScript as TTS_START_SPEECH, TTS_FINISH and TTS_CANCEL status events.
 */
package hk.solravik.ane;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Locale;

public class TTS implements FREFunction {
	public FREContext gFREContext;
	/**
	 * Engine shared by all commands; replaced on each init.
	 */
	public TextToSpeech tts;
	
    public FREObject call(FREContext context, FREObject[] args)
    {    	
		gFREContext=context;
        FREObject returnValue = null;
        
        try 
        {
            String flag = args[0].getAsString();
            
            
            if (flag.compareTo("init") == 0)
            {
            	// The engine is fixed to the Google TTS package. Progress listeners attach only
            	// after a successful asynchronous init, so events are absent if init failed.
            	// A second init shuts the engine of the first down.
            	if(tts!=null)tts.shutdown();
            	tts = new TextToSpeech(gFREContext.getActivity(), new TextToSpeech.OnInitListener() {
            		@Override
        		    public void onInit(int status) {
        				if (status == TextToSpeech.SUCCESS) {
        					tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        						@Override
        						public void onDone(String utteranceId) {
	        					    gFREContext.dispatchStatusEventAsync("TTS_FINISH", "");
        						}

        						@Override
        						public void onError(String utteranceId) {
	        						gFREContext.dispatchStatusEventAsync("TTS_CANCEL", "ERROR");
        						}

        						@Override
        						public void onStart(String utteranceId) {
	        					    gFREContext.dispatchStatusEventAsync("TTS_START_SPEECH", "START");
        						}
        					});
        				}
        		    }
        		}
            	,"com.google.android.tts");
            }           
	   		// init reaches this chain too, but no branch below matches it, so init returns null.
	   		if(tts==null)
	   		{
	   			return null;
	   		}else if(flag.compareTo("play") == 0){
	   			HashMap<String, String> hashMap = new HashMap<String, String>();
	   			// An utterance id is set so the progress listener gets start, done and error
	   			// callbacks for this text; QUEUE_FLUSH drops anything still queued.
	   			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
	   			tts.speak(args[1].getAsString(),TextToSpeech.QUEUE_FLUSH, hashMap);
	        } else if (flag.compareTo("stop") == 0) {
	        	tts.stop();
        	    // The STOP event is sent whether or not anything was speaking.
        	    gFREContext.dispatchStatusEventAsync("TTS_CANCEL", "STOP");
        	} else if (flag.compareTo("setPitch") == 0) {
		        tts.setPitch((float)args[1].getAsDouble());
        	} else if (flag.compareTo("setSpeechRate") == 0) {
        		tts.setSpeechRate((float)args[1].getAsDouble());
    	    } else if (flag.compareTo("setLanguage") == 0) {
	    	    // The single argument becomes the Locale's language, e.g. "en"; the engine's
	    	    // integer status code is returned unchanged.
	    	    int result = tts.setLanguage(new Locale(args[1].getAsString()));
	    	    returnValue = FREObject.newObject(result);
	    	} else if(flag.compareTo("isLanguageAvaible")==0) {
			    int result = tts.isLanguageAvailable(new Locale(args[1].getAsString()));
			    returnValue = FREObject.newObject(result);
			} else if(flag.compareTo("installTTSData")==0) {
		        Intent installIntent = new Intent();
		        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        // Opens the engine's voice data installer; no event reports its outcome.
		        gFREContext.getActivity().startActivity(installIntent);
		    } else if(flag.compareTo("isSpeaking")==0) {
		    	returnValue = FREObject.newObject(tts.isSpeaking());
		    }
        } 
        catch (Exception e) 
        {
        	// Any failure, such as a missing argument, sends TTS_CANCEL with ERROR and returns
        	// null.
        	gFREContext.dispatchStatusEventAsync("TTS_CANCEL", "ERROR");
        }		
        return returnValue;
   }


}
