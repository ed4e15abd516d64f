/*
 * Computes a compass heading from the magnetic field and accelerometer readings and sends each one
 * as a MAGNETOMETER_DATA status event, in degrees. The "start" and "stop" commands register and
 * unregister this object as listener for both sensors. The status field guards against double
 * registration.
 */
package hk.solravik.ane;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class Magnetometer implements SensorEventListener , FREFunction {

	 private SensorManager sensorManager;
	 /**
	  * The accelerometer is registered only when a magnetic sensor exists.
	  */
	 Sensor accelerometerSensor, magneticSensor;
	 float[] accelerometerValues = new float[3];//用来保存加速度传感器的值 
	 float[] magneticValues = new float[3];//用来保存地磁场传感器的值 
		
	/**
	 * Holds one of the constants below; start sets STARTING or ERROR_FAILED_TO_START, and stop
	 * sets STOPPED.
	 */
	int status;
	public static int RUNNING = 2;
	public static int STARTING = 1;
	public static int ERROR_FAILED_TO_START = 3;
	public static int STOPPED = 0;
	public FREContext gFREContext;

	public Magnetometer() {

	
	}

		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			
			gFREContext = context;
			
			// The sensor manager is fetched on the first call and reused afterwards.
			if (sensorManager == null)
				init(context.getActivity());
			
			
			try {
				String cmd = args[0].getAsString();
		    	if (cmd.compareTo("start") ==0 ) {
		    		// Returns true unless the device has no magnetic sensor.
		    		return FREObject.newObject(start() != ERROR_FAILED_TO_START);
		    	}else if (cmd.compareTo("stop") ==0 ) {
		    		stop();
		    	}
			}catch( Exception e)
			{
				
			}
			return null;
		}
		
		
	    public void init(Activity activity) 
	    {
	    	sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	        status = STOPPED;
	    }
	  
	    public int start() 
	    {
	        // A repeated start is a no-op that returns the current status; after
	        // ERROR_FAILED_TO_START, a new start tries again.
	        if (status != RUNNING && status != STARTING) {
	        	
	        	magneticSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	      
	            
	            if (null != magneticSensor) {
	            	
	            	sensorManager.registerListener(this, magneticSensor ,SensorManager.SENSOR_DELAY_NORMAL);
		            sensorManager.registerListener(this, accelerometerSensor ,SensorManager.SENSOR_DELAY_NORMAL);

	                status = STARTING;
	            	
	            } else {
	                status = ERROR_FAILED_TO_START;

	            }
	            
	        }
	        
	        return status;
	    }

	 
	    public void stop() 
	    {
	        // unregisterListener(this) removes this listener from both sensors at once.
	        if (status != STOPPED) 
	        {
	        	sensorManager.unregisterListener(this);
	        }
	        
	        status = STOPPED;

	    }




		public void onSensorChanged(SensorEvent event) {

				// Values are cloned because the framework may reuse the event's array.
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
					accelerometerValues = event.values.clone();
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					magneticValues = event.values.clone();
				
				
				// A 3x3 rotation matrix; the inclination matrix is skipped by passing null below.
				float[] R = new float[9]; 
				float[] orientation = new float[3]; 

				// getRotationMatrix returns false when it cannot compute a matrix, for example
				// while one set is still all zeros; no heading is reported then.
				if (!SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticValues))
					return;
				SensorManager.getOrientation(R, orientation);

				// orientation[0] is the azimuth in radians from -π to π, with 0 at magnetic north;
				// for example 1.5708 becomes 90.0, east.
				double azimuth = Math.toDegrees(orientation[0]);
		
				gFREContext.dispatchStatusEventAsync("MAGNETOMETER_DATA", String.valueOf(azimuth));

		}

	
		/**
		 * Accuracy changes are ignored.
		 */
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}


}
