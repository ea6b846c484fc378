/*
 * Measures cold-launch time: startLaunchTrace marks a start under eventName in DurationTracker,
 * and reportColdLaunch later sends the elapsed milliseconds through EventReporter, at most once
 * per process.
 */
package com.common.common.utils;

import java.util.HashMap;

import reporting.EventReporter;

public class AppLaunchTracker {

    private static boolean launchReported = false;
    public static String eventName = "app_launch";

    /**
     * 埋点上报冷启动事件
     */
    public static void reportColdLaunch() {
        if (launchReported) {
            return;
        }
        // The flag is set before the elapsed check, so if no start was marked this launch is never
        // reported on a later call either.
        launchReported = true;
        Long elapsed = DurationTracker.getInstance().getElapsed(eventName);
        if (elapsed != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", "cold_launch");
            map.put("_duration_ms", elapsed);
            EventReporter.report(eventName, map);
        }
    }

    /**
     * 启动记录启动时间
     */
    public static void startLaunchTrace() {
        DurationTracker.getInstance().markStart(eventName);
    }




}
