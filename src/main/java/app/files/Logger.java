package app.files;

import android.util.Log;

/**
 * This class serves as a tool for monitoring the application.
 *
 */
public class Logger {
    public static void logError(String TAG, String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void logErrorMessage(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Debug messages are dropped; only errors reach Log.
     */
    public static void logDebug(String TAG, String msg) {
    }
}
