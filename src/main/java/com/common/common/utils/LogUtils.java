package com.common.common.utils;

import android.util.Log;

/**
 * The framework's log: debug and info lines only while {@link #debug} is on, errors always.
 */
public class LogUtils {
    private static final String TAG = "COM-LogUtils";

    public static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
