/*
 * Creates the ANEPluginsContext and publishes it in a static field, which is how ForwardActivity
 * reaches it; dispose clears that field.
 */
package hk.solravik.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEPluginsExtension implements FREExtension
{
	public static ANEPluginsContext context;
	
	@Override 
	public FREContext createContext(String contextType) 
	{
	    context = new ANEPluginsContext();
		return context;
	}
	
	@Override 
	public void dispose() 
	{
		context = null;
	}

	@Override
	public void initialize()
	{
	}
}
