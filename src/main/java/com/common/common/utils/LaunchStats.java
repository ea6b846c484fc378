/*
 * Tracks launch statistics in preferences: a per-channel launch count, a per-day launch count, the
 * previous launch timestamp, the first-play time and play count, and login-day counters. The
 * singleton constructor loads the channel count and rotates the stored last-launch time.
 * recordLaunch bumps the counters, and getLaunchDays derives the day number from the first-play
 * time. recordLaunchDay and recordDayCount update persisted login-day counters, gated by
 * checkRecordable. Game-type apps read first-play data from LegacyPreferences. Other apps read
 * UserAppHelper prefs and migrate once from LegacyPreferences when an oldVersion.txt asset exists.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.common.common.AppInfo;
import com.common.common.AppType;
import com.common.common.UserAppHelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.crypto.XorDecoder;
import datetime.DateFormats;

public class LaunchStats {
    private static volatile LaunchStats instance;

  /**
   * Per-channel launch count from key UpdateUserLauncherCount_<channel>; loaded in the constructor
   * and incremented by recordLaunch.
   */
  private int launchDays = 0;

  /**
   * Launches counted under the current day's key, set by updateDailyCount.
   */
  private int dailyLaunchCount = 0;

  /**
   * Set true when the day counter was zero before recordLaunch; nothing on this instance sets it
   * back to false.
   */
  private boolean firstLaunchToday = false;

  /**
   * Timestamp read before this process stored the current time, so it holds the previous launch; 0
   * when nothing was stored.
   */
  private long lastLaunchTime = 0;

  /**
   * 首次启动时间（ms）
   */
  private long firstLaunchMillis;

  /** 是否允许记录登录天数 */
  private boolean recordingEnabled = true;

  /** 连续登录的最大值 */
  private Integer maxRecordedDay;
  /** 连续登录次数 */
  private Integer recordCount;

  /** 上次登录的天数 */
  private Integer lastDay;
  /** 总登录天数 */
  private Integer dayCount;

  public static LaunchStats getInstance() {
    if (instance == null) {
      synchronized (LaunchStats.class) {
        if (instance == null) {
          instance = new LaunchStats();
        }
      }
    }
    return instance;
  }

  /**
   * Runs once per process, so the stored last-launch time is rotated at the first getInstance
   * call, not on each recordLaunch.
   */
  private LaunchStats() {
    String channel = UserAppHelper.getChannel(UserAppHelper.getApplication());

    launchDays = UserAppHelper.getIntPref("UpdateUserLauncherCount_" + channel, 0);

    refreshLastLaunchTime();
  }

  /**
   * Returns the first-play time in epoch seconds, or 0 for a null context. Game apps fall back to
   * now without saving it. Other apps save now the first time, so later calls return the same
   * value.
   */
  public static int getFirstPlayTime(Context context) {
    int firstPlayTime = 0;

    if (context != null) {
      if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppTypeName())) {
        firstPlayTime = LegacyPreferences.getInstance(context).getInt("user_firstPlayTime", 0);
        if (firstPlayTime == 0) {
          firstPlayTime = (int) (System.currentTimeMillis() / 1000);
        }
      } else {
        firstPlayTime = UserAppHelper.getIntPref("user_firstPlayTime", 0);

        // Migrates the legacy value when the oldVersion.txt asset exists; a legacy 0 is written
        // too and then replaced by the step below.
        if (firstPlayTime == 0 && assetExists("oldVersion.txt")) {
          firstPlayTime = LegacyPreferences.getInstance(context).getInt("user_firstPlayTime", 0);
          UserAppHelper.setIntPref("user_firstPlayTime", firstPlayTime);
        }
        if (firstPlayTime == 0) {
          firstPlayTime = (int) (System.currentTimeMillis() / 1000);
          UserAppHelper.setIntPref("user_firstPlayTime", firstPlayTime);
        }
      }
    }

    return firstPlayTime;
  }

  /**
   * Returns the stored play count, at least 1, or 0 for a null context; nothing here increments
   * it.
   */
  public static int getPlayTimes(Context context) {
    int playTimes = 0;
    if (context != null) {
      if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppTypeName())) {
        playTimes = LegacyPreferences.getInstance(context).getInt("user_playTimes", 0);
        if (playTimes == 0) {
          playTimes = 1;
        }

      } else {
        playTimes = UserAppHelper.getIntPref("user_playTimes", 0);

        if (playTimes == 0 && assetExists("oldVersion.txt")) {
          playTimes = LegacyPreferences.getInstance(context).getInt("user_playTimes", 0);
          UserAppHelper.setIntPref("user_playTimes", playTimes);
        }
        if (playTimes == 0) {
          playTimes = 1;
          UserAppHelper.setIntPref("user_playTimes", playTimes);
        }
      }
    }
    return playTimes;
  }

  /**
   * 是否今天第一次启动
   */
  public boolean isFirstLaunchToday() {
    return firstLaunchToday;
  }

  /**
   * Opening and closing the asset is the existence test; any exception, including a missing file,
   * yields false.
   */
  private static boolean assetExists(String fileName) {
    boolean exist = false;

    AssetManager assetManager = UserAppHelper.getApplication().getAssets();
    try {
      InputStream inputStream = assetManager.open(fileName);
      inputStream.close();
      exist = true;
    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.d("COM-AppLuncherDay",fileName + "");
    }

    return exist;
  }

  /**
   * The key comes from AppInfo.getLauncherDays, so each day string has its own counter; for
   * example, a stored 2 becomes 3 and firstLaunchToday is left unchanged.
   */
  private void updateDailyCount(Context context) {
    String launcherDays = AppInfo.getLauncherDays(context);
    String dailyLaunchKey = "UpdateUserLauncherCount_" + launcherDays;

    dailyLaunchCount = UserAppHelper.getIntPref(dailyLaunchKey, 0);

    if (dailyLaunchCount == 0) {
      firstLaunchToday = true;
    }

    dailyLaunchCount++;

    UserAppHelper.setIntPref(dailyLaunchKey, dailyLaunchCount);
  }

  /**
   * Increments and saves the channel counter, then the daily counter; the debug log joins the
   * channel and both counts with no separators.
   */
  public void recordLaunch(Context context) {
    String channel = UserAppHelper.getChannel(context);
    String launchKey = "UpdateUserLauncherCount_" + channel;

    launchDays = UserAppHelper.getIntPref(launchKey, 0);
    launchDays++;

    UserAppHelper.setIntPref(launchKey, launchDays);
    updateDailyCount(context);

    if (LogUtils.debug) {
      String log = channel + "" + launchDays + "" + dailyLaunchCount + "";
      UserAppHelper.logWithTag("COM-AppLuncherDay", log);
    }
  }

  /**
   * Reads the previous timestamp into lastLaunchTime before storing now; if the stored value is
   * not older than now, as when the clock moved back, it is left in place.
   */
  public void refreshLastLaunchTime() {
    lastLaunchTime =
            SharedPreferencesUtil.getInstance().getLong("AppLastLaunchTime", 0);
    long now = System.currentTimeMillis();
    if (now > lastLaunchTime) {
      SharedPreferencesUtil.getInstance().setLong("AppLastLaunchTime", now);
    }
    LogUtils.d("COM-AppLuncherDay","appLastLaunchTime.>" + lastLaunchTime + "<..curTime..>" + now);
  }

  /**
   * 获取启动天数（从首次启动起算）
   */
  public int getLaunchDays(Context context) {
    // Returns the 1-based day number since first play, so a daysBetween result of 3 gives 4. Also
    // sets firstLaunchMillis, which recordDayCount reads.
    if (context == null){
      context = UserAppHelper.getApplication();
    }
    if (context == null) {
      return 0;
    }

    long firstPlayTime;

    if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppTypeName())) {
      firstPlayTime = LegacyPreferences.getInstance(context).getInt("user_firstPlayTime", 0);
      // The stored value is in seconds; multiplying by 1000 gives milliseconds for daysBetween.
      firstPlayTime *= 1000L;
    } else {
      firstPlayTime = UserAppHelper.getIntPref("user_firstPlayTime", 0);

      if (firstPlayTime == 0 && assetExists("oldVersion.txt")) {
        firstPlayTime = LegacyPreferences.getInstance(context).getInt("user_firstPlayTime", 0);
        UserAppHelper.setIntPref("user_firstPlayTime", (int) firstPlayTime);
      }

      if (firstPlayTime == 0) {
        firstPlayTime = System.currentTimeMillis() / 1000;
        UserAppHelper.setIntPref("user_firstPlayTime", (int) firstPlayTime);
      }

      firstPlayTime *= 1000L;
    }

    firstLaunchMillis = firstPlayTime;
    // Only the game-app path reaches zero here, because the other path saves the current time when
    // nothing is stored.
    if (firstLaunchMillis == 0) {
      if (LogUtils.debug) {
        long nowMillis = System.currentTimeMillis();
        String startTime =
            DensityUtil.formatTime(
                nowMillis, DateFormats.getDefaultFormat(), TimeZone.getTimeZone("Asia/Shanghai"));
        String message = String.format(Locale.ENGLISH, "首次运行，记录时间:%s", startTime);
        UserAppHelper.logWithTag("COM-AppLuncherDay", message);
      }
      return 1;
    }

    if (firstLaunchMillis > 0) {
      long nowMillis = System.currentTimeMillis();
      if (LogUtils.debug) {
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        SimpleDateFormat format = DateFormats.getDefaultFormat();
        String startTime = DensityUtil.formatTime(firstLaunchMillis, format, timeZone);
        String nowTime = DensityUtil.formatTime(nowMillis, format, timeZone);
        String message =
            String.format(Locale.ENGLISH, "获取启动日期，首次运行时间:%s, 当前时间:%s", startTime, nowTime);
        UserAppHelper.logWithTag("COM-AppLuncherDay", message);
      }

      int dayApart = DensityUtil.daysBetween(firstLaunchMillis, nowMillis);
      return dayApart + 1;
    }
    return 0;
  }

  /**
   * 本地是否存在统计所需的基本内容
   *
   * @return true 存在
   */
  public boolean isConfigured() {
    // True only when both InstallTimeHelper checks pass for the application context.
    boolean newInstall = InstallTimeHelper.getInstance().isNewInstall(UserAppHelper.getApplication());
    boolean installTimeValid = InstallTimeHelper.getInstance().isInstallTimeValid(UserAppHelper.getApplication());
    return newInstall && installTimeValid;
  }

  /**
   * 渠道包启动次数
   *
   * @return 渠道包启动次数
   */
  public int getNonInstallLaunchCount() {
    // Install-version builds report 0; other builds return the channel launch count.
    return AppInfo.isInstallVersion(UserAppHelper.getApplication()) ? 0 : launchDays;
  }

  // ------------------------------------------------------------------

  /**
   * 上次启动时间
   *
   * @return 上次启动时间（ms）
   */
  public long getLastLaunchTime() {
    return lastLaunchTime;
  }

  /**
   * 记录连续登录的天数
   *
   * @param day 天数
   * @return 连续登录的天数
   */
  public int updateMaxValue(int day) {
    // checkRecordable also loads maxRecordedDay, which the comparison below needs; returns 0 when
    // recording is off.
    if (!checkRecordable(day)) return 0;

    if (recordCount == null) {
      // 获取之前连续登录的天数，没有就初始化为1天
      int saved = SharedPreferencesUtil.getInstance().getInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), -1);
      if (saved == -1) {
        SharedPreferencesUtil.getInstance()
                .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), 1);
        recordCount = 1;
      } else {
        recordCount = saved;
      }
    }
    // 如果达到更高的连续登录天数
    if (day > maxRecordedDay) {
      maxRecordedDay = day;
      SharedPreferencesUtil.getInstance()
              .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), maxRecordedDay);
      // The count grows only with a new maximum: max 3, count 3 and day 4 give max 4, count 4,
      // while repeating day 4 changes nothing.
      recordCount++;
      SharedPreferencesUtil.getInstance()
              .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), recordCount);
    }
    return recordCount;
  }

  /**
   * 获取启动次数
   *
   * @return 启动次数
   */
  public int getLaunchCount() {
    return launchDays;
  }

  /**
   * 记录连续登录的天数
   *
   * @param context 上下文
   * @return 连续登录的天数
   */
  public int recordLaunchDay(Context context) {
    // Returns -1 when recording is off, unlike the 0 that updateMaxValue returns for the same
    // case; the check inside updateMaxValue then repeats this one.
    int launchDay = getLaunchDays(context);
    if (!checkRecordable(launchDay)) return -1;
    return updateMaxValue(launchDay);
  }

  /**
   * 记录总登录天数（计算用）
   *
   * @param day 天数
   * @return 登录天数
   */
  public int recordDayCount(int day) {
    // The argument only gates the call. The day used below is recomputed from firstLaunchMillis,
    // which only getLaunchDays sets, so without an earlier getLaunchDays call on this instance the
    // day is 1.
    if (!checkRecordable(day)) return 0;
    if (firstLaunchMillis != 0) {
      // Whole 24-hour periods since first launch plus one, so 2.5 days elapsed gives 2 + 1 = 3.
      day = (int) ((System.currentTimeMillis() - firstLaunchMillis) / 86400L / 1000L) + 1;
    } else {
      day = 1;
    }
    // A first-launch time more than a day ahead of the clock gives zero or less, which is clamped
    // to 1.
    if (day <= 0) day = 1;
    if (lastDay == null) {
      // 获取上一次登录的天数，没有就初始化当前登录日期，否则使用上次的
      int saved = SharedPreferencesUtil.getInstance().getInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), -1);
      if (saved == -1) {
        SharedPreferencesUtil.getInstance()
                .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), day);
        lastDay = day;
      } else {
        lastDay = saved;
      }
    }
    if (dayCount == null) {
      // 如果没有，就初始化为一天，否则使用之前的天数
      int saved = SharedPreferencesUtil.getInstance().getInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), -1);
      if (saved == -1) {
        SharedPreferencesUtil.getInstance()
                .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), 1);
        dayCount = 1;
      } else {
        dayCount = saved;
      }
    }

    // 如果 day 比 lastDay 还要大，就修改上一次登录的天数并累加总天数
    if (day > lastDay) {
      lastDay = day;
      SharedPreferencesUtil.getInstance()
              .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), lastDay);
      // The total grows by one for each new higher day number regardless of gaps, so lastDay 3 and
      // day 6 give a single increment.
      dayCount++;
      SharedPreferencesUtil.getInstance()
              .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), dayCount);
    }
    return dayCount;
  }

  // -------------------------------------------------------------------------------------------

  /**
   * 是否可以执行 记录登录天数 的操作
   *
   * @param day 天数
   * @return true 可以
   */
  public boolean checkRecordable(int day) {
    // Once disabled, recording stays off for this instance; the flag is not persisted.
    if (!recordingEnabled) return false;
    if (maxRecordedDay == null) {
      int saved = SharedPreferencesUtil.getInstance().getInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), -1);
      // 第一次登录
      if (saved == -1) {
        // With no stored maximum, recording starts only on day 1, so a user first seen on a later
        // day, such as day 5, never records on this instance.
        if (day != 1) {
          recordingEnabled = false;
          return false;
        }
        SharedPreferencesUtil.getInstance()
                .setInt(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), day);
        maxRecordedDay = day;
      } else {
        maxRecordedDay = saved;
      }
    }
    return true;
  }
}
