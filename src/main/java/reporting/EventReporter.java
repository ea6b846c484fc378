package reporting;

import android.util.Log;

import com.common.common.utils.LogUtils;

/**
 * The framework's event reporting. The maker's reporting server is not part of this build:
 * each event is written to the log with its name and parameters, and nothing is sent.
 */
public class EventReporter {
    private static final String TAG = "COM-EventReporter";

    /** Debug mode turns on the framework's debug log. */
    public static void setDebugEnabled(boolean debug) {
        LogUtils.debug = debug;
    }

    public static void report(String eventName, Object params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }
}
