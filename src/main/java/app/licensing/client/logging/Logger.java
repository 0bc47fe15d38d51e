/*
 * Static logging helpers: error calls go to Android's Log.e with the given tag, and debug messages
 * are discarded.
 */
package app.licensing.client.logging;

import android.util.Log;

public class Logger {

	public static void logDebug(String tag, String message){
		// Debug logging is disabled.
	}
	
	
	public static void logError(String tag, String message, Throwable e){		
		Log.e(tag, message,e);
	}
	
	public static void logErrorMessage(String tag, String message){		
		Log.e(tag, message);
	}

}
