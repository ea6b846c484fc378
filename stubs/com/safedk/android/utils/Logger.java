package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's logger (an ad-review SDK that is not part of this build): writes to the
 * Android log.
 */
public class Logger {

    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
