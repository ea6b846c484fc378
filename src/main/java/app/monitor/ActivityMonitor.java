/*
 * Process-wide singleton that holds a text log of activity lifecycle events and the app's
 * foreground state. register hooks its two listeners onto the application context. The listeners
 * then append to logBuilder through appendLog and update the counters, and EventReporter later
 * attaches that log to events.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import app.apmutil.ApmLog;

import com.common.apm.option.OptionConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ActivityMonitor extends EventReporter {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public volatile static ActivityMonitor instance = null;
    public final StringBuilder logBuilder = new StringBuilder();
    public int activityCount = 0;
    public boolean changingConfigurations = false;
    public boolean foreground = false;
    public final ActivityLifecycleListener lifecycleCallbacks = new ActivityLifecycleListener(
            this);
    public final ComponentListener componentCallbacks = new ComponentListener(this);
    /**
     * Time since boot at construction, unaffected by wall-clock changes.
     */
    public final long startTime = SystemClock.elapsedRealtime();

    public static void appendLog(ActivityMonitor monitor,
            Activity activity,
            String msg) {
        // A formatter is built per call. Each line holds a Shanghai-time timestamp, then the
        // activity class name when an activity is given, then msg.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        monitor.logBuilder.append(format.format(new Date()))
                .append(" ");
        if (activity != null) {
            monitor.logBuilder.append(
                    activity.getClass().getName()).append(" ");
        }
        monitor.logBuilder.append(msg).append("\n");
    }

    public static ActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (ActivityMonitor.class) {
                if (instance == null) {
                    instance = new ActivityMonitor();
                }
            }
        }
        return instance;
    }

    public final void register(OptionConfig optionConfig) {
        ApmLog.log("ActivityMonitorAbility", "start register", 4);
        Context applicationContext = optionConfig.getContext().getApplicationContext();
        // Lifecycle callbacks can only be registered on an Application, while component callbacks
        // register on any context.
        if (applicationContext instanceof Application) {
            ((Application) applicationContext)
                    .registerActivityLifecycleCallbacks(
                            lifecycleCallbacks);
        }
        applicationContext.registerComponentCallbacks(
                componentCallbacks);
        ApmLog.log("ActivityMonitorAbility", "end register", 4);
    }
}
