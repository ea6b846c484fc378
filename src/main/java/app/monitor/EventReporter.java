/*
 * Static helpers sample events and send them through an EventDataReportInterface, after fillExtras
 * attaches the ActivityMonitor lifecycle log and logcat output. reportEvent runs fillExtras, then
 * the count report, then the log report. It clears the cached log for that event name only when
 * the log report returns true. Subclasses supply optionConfig for truncateMessage.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;

import app.apmutil.ApmLog;
import app.apmutil.EventLogCache;
import app.apmutil.LogcatReader;

import com.common.apm.bean.EventBean;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Random;

public abstract class EventReporter {
    public OptionConfig optionConfig;

    /**
     * 对本次事件进行采样
     *
     */
    public static boolean isSampled(int eventSampling) {
        ApmLog.log("Ability", "sampling number is " + eventSampling, 4);
        if (eventSampling <= 0) {
            return false;
        }
        // 设置为百分比采样(为1时表示1%)
        if (eventSampling < 100) {
            // With eventSampling 30, nextInt yields 0 to 99 and 30 of those values pass, so about
            // 30% of events are kept. Values of 100 and above always pass.
            Random random = new Random();
            int nextInt = random.nextInt(100);
            ApmLog.log("Ability", "random number is " + nextInt, 4);
            // 如果不小于采样数，直接返回 false
            return nextInt < eventSampling;
        }
        return true;
    }

    /**
     * 事件上报
     *
     */
    public static void reportEvent(Context context, EventBean event, OptionConfig optionConfig,
            EventDataReportInterface eventReporter, boolean sampled, boolean specifiedLogs, String logs) {
        // Null name and value make fillExtras skip the custom extra.
        fillExtras(context, event, optionConfig, null, null, specifiedLogs, logs);
        // 上报计数埋点事件
        eventReporter.eventDataReport(event, sampled);
        // 上报日志埋点事件
        final String eventName = event.eventName;
        if (eventReporter.eventLogReport(eventName, event.eventLog)) {
            EventLogCache.clear(eventName);
        }
    }

    public static void fillExtras(Context context, EventBean event, OptionConfig optionConfig,
            String name,
            String value, boolean specifiedLogs, String logs) {
        event.putExtra(
                context, "pageEvent",
                ActivityMonitor.getInstance().logBuilder.toString());
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            event.putExtra(context, name, value);
        }
        // With specifiedLogs true, no logcat extra is added. Otherwise a given logs string takes
        // priority over reading up to getLogcatMaxLines lines.
        if (!specifiedLogs) {
            event.putExtra(context, "logcat",
                    logs == null ? LogcatReader.read(optionConfig.getLogcatMaxLines())
                            : logs);
        }
        // 这里需要关闭 RandomAccessFile
        RandomAccessFile logFile = event.logFile;
        // A close failure is only printed, so the event is still reported afterwards.
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final String truncateMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "null";
        }
        final int maxSize = this.optionConfig.getEventLogMaxSize();
        if (maxSize < 0) {
            return message;
        }
        // With maxSize 5, "abcdefgh" becomes "abcde... [Message exceeds 5 chars, truncated!]".
        // With maxSize 0, any non-empty message keeps only the suffix.
        if (message.length() > maxSize) {
            message = String.format(Locale.US, "%s... [Message exceeds %d chars, truncated!]", message.substring(0, maxSize), maxSize);
        }
        return message;
    }
}
