/*
 * Copies launch and usage data from older preference keys into the current ones, once per
 * installation and only in the main process. It reads the old first-play time, the install version
 * and one more stored value from SharedPreferencesUtil. If any of them is present, it writes the
 * new first-play, launch and activity keys, taking day counts and online time from a separate
 * per-package preferences file. A boolean flag written at the end makes later calls return early.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.common.common.AppInfo;

import app.crypto.XorDecoder;

public class PrefsMigrator {

    private static final String MIGRATED_KEY = XorDecoder.xorDecode(new byte[]{}, new byte[]{});
    private static final String EXTRA_LEGACY_KEY = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    /**
     * 迁移旧版 SP 数据，迁移完成后不再重复执行
     */
    public static void migrate(Context context) {
        LogUtils.log("", "SP 迁移检测开始");
        // Returns before touching preferences when context is null or ProcessChecker reports
        // another process.
        if (context == null || !ProcessChecker.isMainProcess(context)) {
            LogUtils.log("", "非主线程，跳过处理");
            return;
        }
        SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();

        if (pref.getBoolean(MIGRATED_KEY, false)) {
            LogUtils.log("", "已经迁移过，不再迁移");
            return;
        }

        // Both spellings of the first-play key are read, and 0 means the key is absent.
        int legacyFirstPlayTime = pref.getInt("user_fristPlayTime", 0);
        int oldFirstPlayTime = pref.getInt("user_firstPlayTime", 0);

        String legacyInstallVersion = pref.getString("NDS_APP_INSTALL_VERSION", "");
        String legacyExtraValue = pref.getString(EXTRA_LEGACY_KEY, "");
        LogUtils.log("", "[MIGRATE] acmeFirstPlayTime=" + legacyFirstPlayTime
                + " oldFirstPlayTime=" + oldFirstPlayTime
                + " acmeInstallVersion=" + legacyInstallVersion
                + "" + legacyExtraValue);

        // The misspelled key wins when it is set: legacy 0 and old 1700 give 1700, while legacy
        // 1500 and old 1700 give 1500.
        int finalFirstPlayTime = legacyFirstPlayTime != 0 ? legacyFirstPlayTime : oldFirstPlayTime;
        boolean hasOldData = finalFirstPlayTime != 0
                        || !TextUtils.isEmpty(legacyInstallVersion)
                        || !TextUtils.isEmpty(legacyExtraValue);
        if (hasOldData) {
            // ========== 1. 迁移旧字段 ==========
            if (finalFirstPlayTime != 0) {
                pref.setInt("user_firstPlayTime", finalFirstPlayTime);
            }

            if (!TextUtils.isEmpty(legacyInstallVersion)) {
                pref.setString("user_installVersion", legacyInstallVersion);
            }
            // 是否用户第一次打开游戏
            pref.setBooleanWithTag("AppLaunchPref", "FirstLaunch", false);
            // 首次打开游戏的时间
            long firstLaunchTime = finalFirstPlayTime != 0 ? finalFirstPlayTime * 1000L : InstallTimeHelper.getInstance().getInstallTime(context);
            // The first-play time is multiplied by 1000L in long arithmetic, so 1700 becomes
            // 1,700,000 without int overflow; with no play time, the install time from
            // InstallTimeHelper is used instead.
            pref.setLongWithTag("AppLaunchPref", "FirstLaunchTime", firstLaunchTime);
            // 激活天数
            int launcherDays = Integer.parseInt(AppInfo.getLauncherDays(context));
            // 使用天数
            String prefName = context.getPackageName() + ".v2.playerprefs";
            SharedPreferences launcherPlayer = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            int daysUser = launcherPlayer.getInt("UserActiveDay", 0);
            LogUtils.log("", "user_day: " + daysUser);
            // The launcher days are written only together with the active day count, and only when
            // that count is non-zero.
            if (daysUser != 0) {
                pref.setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), launcherDays);
                pref.setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), daysUser);
            }
            int user24H = launcherPlayer.getInt("UserHourDay", 0);
            LogUtils.log("", "user_24h: " + user24H);
            if (user24H != 0) {
                pref.setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), user24H);
            }
            // 用户活跃时间
            int activeDuration = launcherPlayer.getInt("TotalOnLineTime", 0);
            LogUtils.log("", "_active_duration: " + activeDuration);
            if (activeDuration != 0) {
                // Stored as decimal text, so 3600 becomes "3600".
                pref.setString("liveTime", activeDuration + "");
            }
        }
        // 标记迁移完成
        pref.setBoolean(MIGRATED_KEY, true);
        // The flag was set just above even when no old data was found, so a new install also skips
        // the check from then on.
        LogUtils.log("", hasOldData + ", firstPlayTime=" + finalFirstPlayTime);
    }
}
