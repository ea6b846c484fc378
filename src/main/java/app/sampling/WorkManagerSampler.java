/*
 * Decides once per init whether this process is sampled, and forwards logs and events to a
 * MonitorListener. A sampling rate N samples about one run in N; sampled, enabled and startTime
 * are public static state. Without a listener, log and report do nothing.
 */
package app.sampling;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Random;

/***
 * CMWorkManager 的采样，以及日志和事件的转发
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class WorkManagerSampler {
    public static boolean sampled;
    public static boolean enabled;
    public static long startTime;

    private static MonitorListener listener;

    /**
     * Example: samplingRate "2.3" rounds up to 3, so nextInt(3) == 0 gives a one-in-three chance.
     */
    public static void init(boolean isDebug,String samplingRate, MonitorListener listener) {
        enabled = isDebug;
        WorkManagerSampler.listener = listener;
        log("初始化CMWorkManager, samplingRate:" + samplingRate);
        boolean curSampled =  shouldSample(samplingRate);
        if (curSampled){
            // Start time is recorded only for sampled runs.
            startTime = System.currentTimeMillis();
            log("");
        }
        sampled = curSampled;
    }
    public static void report(HashMap<String, Object> attr){
        if (listener != null){
            listener.reportEvent(attr);
        }
    }
    private static boolean shouldSample(String str) {
        // 解析 samplingRate 字段
        int rate = parseSamplingRate(str, 0);
        if (rate > 0) {
            // "1" always samples, because nextInt(1) is always 0.
            return new Random().nextInt(rate) == 0;
        }
        // Zero, negative, empty or unparseable rates never sample.
        return false;
    }

    private static int parseSamplingRate(String str, int defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            // Rounds up, so fractions above an integer raise the rate.
            return (int) Math.ceil(Double.parseDouble(str));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void log(String message){
        if (listener != null){
            // Forwarded with an empty tag.
            listener.log("" , message);
        }
    }
}
