/*
 * Static helpers that write to the Android log under one tag. Each helper checks isDebug first;
 * isDebug returns false, so no helper writes anything.
 */
package app.push;

import android.util.Log;

/**
 * 日志管理类
 *
 */
public class Logger {

    public static String TAG = "SYJDebug";
    
    /**
     * Returning true here would turn on output at the error, debug, info and verbose levels.
     */
    public static boolean isDebug() {
        return false;
    }
    
    public static void logError(String msg) {
        if(isDebug())
            Log.e(TAG, msg);
    }

    public static void debug(String msg) {
        if(isDebug())
            Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if(isDebug())
            Log.i(TAG, msg);
    }

    public static void log(String msg) {
        if(isDebug())
            Log.v(TAG, msg);
    }
    
}
