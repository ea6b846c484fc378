/*
 * Holds log tag strings produced by XorDecoder when the class is initialised, and gates duration
 * tracking behind loggingEnabled. startTrace and finishTrace pass their key to DurationTracker's
 * markStart and finish only while that flag is true. Otherwise they do nothing.
 */
package app.log;

import app.crypto.XorDecoder;
import com.common.common.utils.DurationTracker;

public class DebugLogger {

    /**
     * Each tag is decoded once, in the static initialiser, and the same String is reused
     * afterwards.
     */
    public static String logTagSdk = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagPay = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagNet = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagUser = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagCore = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagAd = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagPush = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagConfig = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagPlatform = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    public static String logTagStat = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    private static String logTagDebug = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    /**
     * Starts false and, in this class, is only read, so the trace calls stay inactive unless it is
     * changed.
     */
    private static boolean loggingEnabled = false;

    public static void finishTrace(String key) {
        if (loggingEnabled) {
            DurationTracker.getInstance().finish(key);
        }
    }

    public static void startTrace(String key) {
        if (loggingEnabled) {
            DurationTracker.getInstance().markStart(key);
        }
    }
}
