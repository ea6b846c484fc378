/*
 * Decides whether the game should show an in-app upgrade prompt and reports the answer through a
 * callback. checkUpgradeInfo waits for online config, then checkUpgradeOnline needs a live
 * activity and asks shouldShowUpgrade. That method applies the ForceUpgrade switch and compares
 * persisted launch-day and launch-count counters with the upgradeFirstShow or upgradeNextShow
 * rules. If allowed, the in-app upgrade provider is asked whether an update really exists, and
 * notifyResult records the show and calls the game. Counters persist in shared preferences keyed
 * by app version. Static flags make launch recording, the show decision and show recording happen
 * at most once per process.
 */
package app.route;

import config.ConfigReader;
import config.ConfigSuccessListener;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.common.common.OnlineConfig;
import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.Logger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.upgrade.IInAppUpgradeCallback;
import com.common.route.upgrade.InAppUpgradeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import router.ServiceRouter;

/**
 * 游戏统一应用内升级管理类
 * 在线参数 ForceUpgrade 为 1 时才生效；是否弹出由 upgradeFirstShow（首次）和 upgradeNextShow（后续）决定。
 * 规则格式为 “启动日间隔_本阶段启动次数”，upgradeNextShow 可用逗号或分号分隔多段，
 * 第 N 次弹出后使用第 N 段，超出时复用最后一段。
 */
public class InAppUpgradeHelper {

    private static final String TAG = "InAppUpgrade";
    /**
     * Persisted keys: the last seen date, the launch-day counter for this version, the launch day
     * of the last show, the number of shows, the version the counters belong to, and launches
     * since the last show.
     */
    private static final String SP_UPGRADE_LAST_SEEN_D = "upgrade_last_seen_d";// 上一个有效启动的日期
    private static final String SP_UPGRADE_CYCLE_D_COUNT = "upgrade_cycle_lau_d";// 当前版本已积累的启动天数
    private static final String SP_UPGRADE_LAST_SHOW_COUNT_D = "upgrade_last_show_launch_d";// 上一次显示升级对话框时的循环天数
    private static final String SP_UPGRADE_SHOW_COUNT = "upgrade_show_count";// 当前一轮提醒 已经show了第几次
    private static final String SP_UPGRADE_SHOW_VER = "upgrade_show_ver"; // 记录的app版本号
    private static final String SP_UPGRADE_STAGE_LAU_COUNT = "upgrade_stage_lau_count"; // 启动次数

    /**
     * Guards recordShown so several positive results in one process add only one show to the
     * persisted count.
     */
    private static boolean sShowRecorded;//本进程内是否已记录过弹出
    /**
     * -1 means not evaluated yet; once shouldShowUpgrade finishes it holds 1 or 0, and later calls
     * in this process reuse it without touching the counters again.
     */
    private static int sCachedShowResult = -1;
    /**
     * Snapshots of the counters taken during shouldShowUpgrade, returned by the public getters; -1
     * means no snapshot yet.
     */
    private static int sCachedCycleLaunchDay = -1;
    private static int sCachedStageLaunchCount = -1;



    /**
     * Ensures checkVersionChange, and so the launch recording, runs only once per process.
     */
    private static boolean sVersionChecked;
    /**
     * Set only after the provider's init has been called; checkUpgradeOnline uses it to decide
     * whether to initialise before checking.
     */
    private static boolean sProviderInitialized;

    /**
     * Early set-up: once online config is ready, evaluates the show decision and initialises the
     * upgrade provider only if a prompt is allowed, so the provider is not started for users who
     * will not be prompted.
     */
    @MainThread
    public static void init(Context context) {
        Logger.logDebug(TAG, "call  init");
        if (ConfigReader.isReady()) {
            initUpgradeSdkIfNeeded(context);
        } else {
            Logger.logDebug(TAG, "init: onlineConfig not ready , add listener");
            // The listener removes itself on the first success so the initialisation cannot run
            // twice if config succeeds again.
            ConfigReader.addConfigSuccessListener(new ConfigSuccessListener() {
                @Override
                public void onConfigSuccess() {
                    Logger.logDebug(TAG, "init: onlineConfig ready ，check upgrade");
                    ConfigReader.removeConfigSuccessListener(this);
                    initUpgradeSdkIfNeeded(context);
                }
            });
        }
    }

    private static void checkUpgrade(InAppUpgradeProvider upgradeProvider, UpgradeResultCallback callback) {
        upgradeProvider.checkUpgradeInfo(new IInAppUpgradeCallback() {
            @Override
            public void onQuestSuccess(int state) {
                // Only state 1 counts as an available update; every other state value is reported
                // to the game as no update.
                if (state == 1) {
                    //当谷歌应用内升级sdk回调有更新1_有更新,通知游戏弹更新窗口
                    Logger.logDebug(TAG, "谷歌有更新,通知游戏可以升级");
                    // 前置检查已经保证了本次要显示 msg 更新对话框，记录展示的状态，展示的次数加1
                    notifyResult(true, callback);
                } else {
                    //谷歌没有更新,通知游戏不弹更新窗口
                    Logger.logDebug(TAG, "谷歌没有更新,强制拦截,通知游戏没有更新");
                    notifyResult(false, callback);
                }
            }
        });
    }

    /**
     * Parse upgrade show rules from config.
     * Supports format like "0_1;3_28" or "0_1,3_28".
     * Invalid / empty rules are filtered; if everything is invalid, fall back to the rule {0_1}.
     */
    private static List<int[]> parseShowRules(String upgradeNextShowStr) {
        // Example: "0_1,3_28" becomes "0_1;3_28" and yields [{0,1},{3,28}]. A segment without an
        // underscore is skipped, but one like "a_b" still produces the {0,1} fallback from
        // parseRange. The result is never empty, which shouldShowUpgrade relies on when it indexes
        // into it.
        List<int[]> rules = new ArrayList<>(8);
        if (TextUtils.isEmpty(upgradeNextShowStr)) {
            rules.add(parseRange("0_1"));
            return rules;
        }
        String normalized = upgradeNextShowStr.replace(',', ';');
        String[] segments = normalized.split(";");
        for (String seg : segments) {
            if (TextUtils.isEmpty(seg) || !seg.contains("_")) {
                continue;
            }
            rules.add(parseRange(seg));
        }
        if (rules.isEmpty()) {
            // 全部非法，使用默认值兜底，保证任何情况下都有规则可走
            rules.add(parseRange("0_1"));
        }
        return rules;
    }

    /**
     * 记录一次启动，按“自然天”累计：
     * - 每次启动都累加 stage 启动次数
     * - 同日内再次启动：不累计天数
     * - 进入新的一天：cycle 天数 +1（没有记录过日期时从 1 开始）
     */
    private static void recordLaunch() {
        // Dates are compared as yyyyMMdd strings. Example: last seen 20240101 with cycle day 3,
        // then a launch with a different date gives cycle day 4; another launch on that date only
        // raises the stage count.
        final String today = todayDateString();
        final String lastSeen = SharedPreferencesUtil.getInstance().getString(SP_UPGRADE_LAST_SEEN_D, "");

        // The stage count is raised on every launch, including repeats on the same day, before the
        // same-day early return.
        int stageLAuCount = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_STAGE_LAU_COUNT, 0);
        stageLAuCount++;
        SharedPreferencesUtil.getInstance().setInt(SP_UPGRADE_STAGE_LAU_COUNT, stageLAuCount);

        if (TextUtils.equals(today, lastSeen)) {
            if (Logger.isDebugEnabled()) {
                Logger.logDebug(TAG, "同一启动日再次启动 stageLaunchCount=" + stageLAuCount);
            }
            return;
        }
        // 进入新的启动日
        int cycleLaunchDay = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_CYCLE_D_COUNT, 1);
        boolean isFirstLaunchDay = TextUtils.isEmpty(lastSeen);
        if (isFirstLaunchDay) {
            // 没有记录过启动日期：从第 1 天开始
            cycleLaunchDay = 1;
        } else {
            // Adds one per new launch date however many calendar days have passed, so the counter
            // measures days with a launch, not elapsed days.
            cycleLaunchDay++;
        }
        SharedPreferencesUtil.getInstance().setInt(SP_UPGRADE_CYCLE_D_COUNT, cycleLaunchDay);
        SharedPreferencesUtil.getInstance().setString(SP_UPGRADE_LAST_SEEN_D, today);

        if (Logger.isDebugEnabled()) {
            Logger.logDebug(TAG, "进入新启动日 cycleLaunchDay=" + cycleLaunchDay + ", stageLaunchCount=" + stageLAuCount);
        }
    }

    /**
     * @return 解析区间，非法时返回 {0,1} 兜底
     */
    private static int[] parseRange(String seg) {
        // Examples: " 3_28 " gives {3,28}; "-2_-5" gives {0,1}; "1_2_3" and "5_" fail the two-part
        // check; "_5" and "a_1" throw on parsing; all of these give {0,1}.
        if (TextUtils.isEmpty(seg)) {
            return new int[]{0, 1};
        }
        String trimmed = seg.trim();
        String[] bounds = trimmed.split("_");
        if (bounds.length != 2) {
            return new int[]{0, 1};
        }
        try {
            int min = Integer.parseInt(bounds[0].trim());
            int max = Integer.parseInt(bounds[1].trim());
            if (min < 0) {
                min = 0;
            }
            if (max < 0) {
                max = 1;
            }
            return new int[]{min, max};
        } catch (Exception e) {
            return new int[]{0, 1};
        }
    }

    /**
     * 记录一次升级弹窗展示
     */
    private static void recordShown() {
        // Saves the current cycle day as the day of this show, which later becomes the base for
        // the next-show interval. Setting the stage count to 0 means the next launch recorded in a
        // later process starts the new stage at 1.
        if (sShowRecorded) {
            return;
        }
        sShowRecorded = true;
        int showCount = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_SHOW_COUNT, 0);
        int cycleLaunchDay = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_CYCLE_D_COUNT, 1);
        showCount = showCount + 1;
        SharedPreferencesUtil.getInstance().setInt(SP_UPGRADE_SHOW_COUNT, showCount);
        SharedPreferencesUtil.getInstance().setInt(SP_UPGRADE_LAST_SHOW_COUNT_D, cycleLaunchDay);
        // 升级弹出后，本阶段的启动次数重新计数
        SharedPreferencesUtil.getInstance().setInt(SP_UPGRADE_STAGE_LAU_COUNT, 0);
        if (Logger.isDebugEnabled()) {
            Logger.logDebug(TAG, "已记录弹出 showCount=" + showCount
                    + ", lastShowLaunchDay=" + cycleLaunchDay
                    + ", stageLaunchCount 重置为 0");
        }
    }

    /**
     * Returns 0 for a null context or any lookup failure, and 0 is then stored as a version, like
     * any other value.
     */
    private static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.logDebug(TAG, "获取当前版本失败 error: " + e);
            return 0;
        }
    }

    /**
     * When ForceUpgrade is not 1 the method returns before caching and before checkVersionChange,
     * so no launch is recorded and the switch is read again on the next call.
     */
    private static boolean shouldShowUpgrade(Context context) {
        if (sCachedShowResult >= 0) {
            Logger.logDebug(TAG, "缓存了 直接返回缓存结果");
            return sCachedShowResult == 1;
        }

        final int configSwitch = ChannelUtil.getInt(OnlineConfig.getOnlineConfigParams("ForceUpgrade"), 0);
        if (configSwitch != 1) {
            Logger.logDebug(TAG, "在线参数ForceUpgrade没开，必须是1，跳过");
            return false;
        }

        // Must run before the counters are read, because it either resets them for a new version
        // or records this launch.
        checkVersionChange(context);

        final int cycleLaunchDay = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_CYCLE_D_COUNT, 1);
        // A stage count of 0, left by recordShown when no launch has been recorded since, is
        // treated as 1.
        final int stageLaunchCount = Math.max(
                SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_STAGE_LAU_COUNT, 1), 1);

        final int[] rangeActual;
        final int compareValue;       // actual 比对时使用的基准：首轮为 cycleLaunchDay，后续为 cycleLaunchDay - lastShowLaunchDay（相对上次show后的启动日差）
        final String basisPlain;    // 打印用，说明规则来源
        // 记录 cycle 与 stage
        sCachedCycleLaunchDay = cycleLaunchDay;
        sCachedStageLaunchCount = stageLaunchCount;

        int showCount = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_SHOW_COUNT, 0);
        final int lastShowLaunchDay = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_LAST_SHOW_COUNT_D, -1);

        final String upgradeFirstShowStr = ChannelUtil.getString(OnlineConfig.getOnlineConfigParams("upgradeFirstShow"), "");
        final String upgradeNextShowStr = ChannelUtil.getString(OnlineConfig.getOnlineConfigParams("upgradeNextShow"), "");

        // -1 is the value resetForVersion writes, meaning no prompt has been shown for this
        // version, so the first-show rule applies to the absolute launch day.
        if (lastShowLaunchDay < 0) {
            // 首次生效：优先使用 upgradeFirstShow；默认 1_1
            String firstShowUsed = TextUtils.isEmpty(upgradeFirstShowStr) ? "1_1" : upgradeFirstShowStr;
            rangeActual = parseRange(firstShowUsed);
            compareValue = cycleLaunchDay;
            basisPlain = "upgradeFirstShow=" + firstShowUsed;
        } else {
            // 后续生效：按距上次弹出的启动日间隔与 upgradeNextShow 中的段对齐。
            //   showCount=N 时使用第 N 段，越过段尾就复用尾段。
            List<int[]> rules = parseShowRules(upgradeNextShowStr);
            // showCount N selects segment N-1, clamped to the list. Example: with rules
            // [{0,1},{3,28}], showCount 1 uses {0,1} and showCount 3 uses {3,28}.
            int segIdx = showCount - 1;
            if (segIdx < 0) {
                segIdx = 0;
            }
            if (segIdx >= rules.size()) {
                segIdx = rules.size() - 1;
            }
            rangeActual = rules.get(segIdx);
            // Example: cycle day 10 with the last show on day 6 gives an interval of 4 launch
            // days.
            compareValue = cycleLaunchDay - lastShowLaunchDay;
            basisPlain = "upgradeNextShow[" + segIdx + "]=" + rangeActual[0] + "_" + rangeActual[1]
                    + " raw=" + (TextUtils.isEmpty(upgradeNextShowStr) ? "0_1" : upgradeNextShowStr);
        }

        int[] rangeLimit = rangeActual;
        // The second number of a rule is the number of launches needed in the current stage, never
        // less than 1.
        int requiredStage = Math.max(rangeLimit[1], 1);

        // Both conditions must hold. Example: the default first rule "1_1" on cycle day 1 with
        // stage count 1 gives true, so a prompt is allowed on the first launch day of a new
        // version.
        boolean dayMet = compareValue >= rangeLimit[0];
        boolean stageMet = stageLaunchCount >= requiredStage;

        boolean result = dayMet && stageMet;

        if (Logger.isDebugEnabled()) {
            Logger.logDebug(TAG, "检查当前状态："
                    + basisPlain
                    + ", 当前版本已累计的启动日=" + cycleLaunchDay
                    + ", 间隔了几天=" + compareValue
                    + ", 本阶段累计启动次数=" + stageLaunchCount
                    + ", 已经show了几次=" + showCount
                    + ", 最后一次show的启动天数=" + lastShowLaunchDay
                    + ", 是否允许Show =" + result);
        }

        // Caches the decision so init and a later checkUpgradeInfo in the same process agree
        // without re-reading the counters.
        sCachedShowResult = result ? 1 : 0;
        return result;
    }

    private static void checkUpgradeOnline(UpgradeResultCallback listener) {
        // The app context is cast to Activity; a missing or finishing activity is reported as no
        // update without evaluating the rules.
        final Activity activity = (Activity) UserAppHelper.getInstance().getContext();
        if (activity == null || activity.isFinishing()) {
            notifyResult(false, listener);
            return;
        }
        //参数校验先处理掉 不满足的先回调不显示更新窗口
        if (!shouldShowUpgrade(activity)) {
            Logger.logDebug(TAG, "检查不需要更新，通知游戏没有更新");
            notifyResult(false, listener);
            return;
        }
        Logger.logDebug(TAG, "在线参数配置等检查通过，再找谷歌查询是否真实有更新");

        final InAppUpgradeProvider upgradeProvider = ServiceRouter.getInstance().getService(InAppUpgradeProvider.class);
        // With no provider, or a disabled one, the rule result alone decides and the game is told
        // to upgrade without a store query.
        if (upgradeProvider != null && upgradeProvider.isEnable()) {
            if (!sProviderInitialized) {
                Logger.logDebug(TAG, "没有初始化谷歌应用内升级sdk 需要初始化一下");
                // The provider is initialised on the UI thread right before the query when init
                // did not do it, because init skips it when rules disallow a prompt.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initProviderIfEnabled(activity);
                        checkUpgrade(upgradeProvider, listener);
                    }
                });
            } else {
                checkUpgrade(upgradeProvider, listener);
            }
        } else {
            Logger.logDebug(TAG, "谷歌数据无效不启用，通知游戏可以升级。");
            notifyResult(true, listener);
        }
    }

    /**
     * Public entry for the game; when config is not ready the check is deferred to a one-shot
     * listener, so the callback may arrive later.
     */
    public static void checkUpgradeInfo(UpgradeResultCallback listener) {
        Logger.logDebug(TAG, "call checkUpgradeInfo");
        if (ConfigReader.isReady()) {
            checkUpgradeOnline(listener);
        } else {
            Logger.logDebug(TAG, "checkUpgradeInfo: onlineConfig not ready , add listener");
            ConfigReader.addConfigSuccessListener(new ConfigSuccessListener() {
                @Override
                public void onConfigSuccess() {
                    Logger.logDebug(TAG, "checkUpgradeInfo: onlineConfig ready ，check upgrade");
                    ConfigReader.removeConfigSuccessListener(this);
                    checkUpgradeOnline(listener);
                }
            });
        }
    }

    /**
     * On a version change, including a first run where nothing is stored and the stored 0 differs,
     * all counters restart; otherwise this launch is counted. Only one of the two happens per
     * process.
     */
    private static void checkVersionChange(Context context) {
        if (sVersionChecked) {
            return;
        }
        sVersionChecked = true;

        final int newVersion = getVersionCode(context);
        final int recordedVersion = SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_SHOW_VER, 0);

        if (recordedVersion != newVersion) {
            resetForVersion(newVersion);
            if (Logger.isDebugEnabled()) {
                Logger.logDebug(TAG, "新一轮提醒 记录的版本=" + recordedVersion
                        + " -> 实际的应用版本=" + newVersion + "清空数据重新开始");
            }
        } else {
            // 当前版本，常规积累启动天数
            recordLaunch();
        }
    }

    /**
     * Counts the current launch as day 1, stage launch 1, with zero shows. lastShow -1 makes the
     * next decision use upgradeFirstShow.
     */
    private static void resetForVersion(int newVersion) {
        final SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
        pref.setInt(SP_UPGRADE_SHOW_VER, newVersion);
        pref.setInt(SP_UPGRADE_CYCLE_D_COUNT, 1);
        pref.setString(SP_UPGRADE_LAST_SEEN_D, todayDateString());
        pref.setInt(SP_UPGRADE_STAGE_LAU_COUNT, 1);
        pref.setInt(SP_UPGRADE_SHOW_COUNT, 0);
        pref.setInt(SP_UPGRADE_LAST_SHOW_COUNT_D, -1);
    }

    /**
     * 如果配置支持，初始化谷歌应用内升级服务
     */
    private static void initProviderIfEnabled(Context context) {
        final InAppUpgradeProvider upgradeProvider = ServiceRouter.getInstance().getService(InAppUpgradeProvider.class);
        if (upgradeProvider != null && upgradeProvider.isEnable()) {
            upgradeProvider.init(context);
            sProviderInitialized = true;
        }
    }
    /**
     * 检查是否需要初始化升级，只在需要弹出时初始化。
     */
    private static void initUpgradeSdkIfNeeded(Context context) {
        // Calling shouldShowUpgrade here also records the launch and caches the decision for later
        // calls in this process.
        if (shouldShowUpgrade(context)) {
            initProviderIfEnabled(context);
        } else {
            Logger.logDebug(TAG, "检查不需要更新，不初始化");
        }
    }
    /**
     * Returns the snapshot from the last decision when there is one, otherwise the persisted value
     * raised to at least 1.
     */
    public static int getCycleLaunchDay() {
        if (sCachedCycleLaunchDay >= 0) {
            return sCachedCycleLaunchDay;
        }
        return Math.max(
                SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_CYCLE_D_COUNT, 1), 1);
    }

    public static int getStageLaunchCount() {
        if (sCachedStageLaunchCount >= 0) {
            return sCachedStageLaunchCount;
        }
        return Math.max(
                SharedPreferencesUtil.getInstance().getInt(SP_UPGRADE_STAGE_LAU_COUNT, 1), 1);
    }

    private static String todayDateString() {
        // Uses the device's default time zone, so the day boundary follows local time.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    }

    /**
     * A null listener returns before recordShown, so a positive result without a listener is not
     * counted as a show.
     */
    private static void notifyResult(boolean upgradeVersion, UpgradeResultCallback listener) {
        if (listener == null) {
            return;
        }
        if (upgradeVersion) {
            // 本次确实要弹升级窗口，记录累计展示次数 + 记录展示时的启动天数
            recordShown();
        }
        // The second callback value is the online parameter UpgradeColse, defaulting to 0 when
        // unset.
        int roundAbort = upgradeVersion ? 1 : 0;
        int closeFlag = ChannelUtil.getInt(OnlineConfig.getOnlineConfigParams("UpgradeColse"), 0);
        listener.onResult(roundAbort, closeFlag);
    }


    /**
     * Delivered at most once per checkUpgradeInfo call, on whichever path ends the check.
     */
    public interface UpgradeResultCallback {
        /**
         * 检测升级结果回调
         *
         * @param upGradeState 0_无更新,  1_有更新
         * @param upGradeLose  在线参数 UpgradeColse 的值
         */
        void onResult(int upGradeState, int upGradeLose);
    }

}
