/*
 * Holds app, signature, display and time helpers, plus an opt-in crash reporter that is placed in
 * front of the existing default uncaught-exception handler.
 */
package com.common.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import reporting.EventReporter;

public class DensityUtil {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static boolean crashReporting;
    private static boolean crashHandlerInstalled;

    /**
     * 开启后，未捕获的异常先作为 app_crash 事件上报，再交给原来的处理器
     */
    public static void setCrashReporting(boolean enabled) {
        crashReporting = enabled;
        // The handler is installed at most once. Turning reporting off later leaves the handler in
        // place, and it then checks crashReporting and skips the report.
        if (enabled && !crashHandlerInstalled) {
            crashHandlerInstalled = true;
            // Captured before replacing it, so that crashes still reach the earlier handler.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (crashReporting) {
                    // The report comes before the earlier handler runs, since that handler may end
                    // the process.
                    EventReporter.report("app_crash", thread.getName() + ": " + e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            });
        }
    }

    public static String getAppName(Application application) {
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }

    /**
     * 签名的 MD5（小写十六进制），取不到为空
     */
    public static String getAppSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Only the first signature is hashed. Each byte is written as two lowercase hex digits
            // (for example, -1 becomes "ff"), so the result is 32 characters long.
            for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown package or a missing MD5 digest, gives "".
            return "";
        }
    }

    public static String getDensityString() {
        return Resources.getSystem().getDisplayMetrics().densityDpi + "dpi";
    }

    public static String formatTime(long millis, SimpleDateFormat format, TimeZone timeZone) {
        // This changes the time zone of the format passed in; callers that share a format will see
        // the change.
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /**
     * 两个时间相隔的自然日数（按本地时区）
     */
    public static int daysBetween(long startMillis, long endMillis) {
        TimeZone tz = TimeZone.getDefault();
        // Adding the local offset before dividing by the day length turns each instant into a
        // local calendar day number. For example, in UTC+8, 23:00 on one day and 01:00 on the next
        // differ by two hours but give 1.
        long startDay = (startMillis + tz.getOffset(startMillis)) / DAY_MILLIS;
        long endDay = (endMillis + tz.getOffset(endMillis)) / DAY_MILLIS;
        return (int) (endDay - startDay);
    }
}
