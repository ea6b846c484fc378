/*
 * Asks Google Play whether an app update is available and answers callers with 1 (update needed),
 * 0 (none confirmed) or -1 (feature disabled by online config). init resets the shared state and
 * starts the asynchronous Play query. Its success or failure listener stores the result, persists
 * the running version code when an update exists, and drains callbacks that arrived before the
 * check finished. checkUpgradeInfo first trusts the persisted record: if the stored version equals
 * the running version, it answers 1 at once without waiting for Play.
 */
package analytics;

import android.content.Context;

import com.common.common.OnlineConfig;
import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.LogUtil;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.upgrade.IInAppUpgradeCallback;
import com.common.route.upgrade.InAppUpgradeProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InAppUpgradeProviderImpl implements InAppUpgradeProvider {

    /**
     * This is the online config key; when it is missing or not a number, the value defaults to 1
     * (enabled).
     */
    private final String upgradeEnableKey = "inapp_upgrade_enable";

    /** init 异步检测是否完成 */
    private volatile boolean checkFinished = false;
    /** init 检测结果：是否有可用更新 */
    private volatile boolean upgradeAvailable = false;
    /** 检测未完成时，积压的 checkUpgradeInfo 回调 */
    private final ConcurrentLinkedQueue<IInAppUpgradeCallback> pendingCallbacks = new ConcurrentLinkedQueue<>();

    private void notifyCallback(IInAppUpgradeCallback cb, boolean available) {
        if (cb == null) {
            return;
        }
        // Play reported an update, but the answer is 1 only if the stored version still matches
        // the running one. onAppUpdateInfo saves that version just before finishing, so this is
        // normally 1.
        if (!available) {
            logUpgrade("本次未确认有可用更新，回调 0");
            cb.onQuestSuccess(0);
            return;
        }
        // Update available
        if (hasPendingLocalUpdate()) {
            cb.onQuestSuccess(1);
        } else {
            cb.onQuestSuccess(0);
        }
    }

    private void drainPendingCallbacks(boolean available) {
        IInAppUpgradeCallback cb;
        // poll removes each callback as it is handled, so each queued callback is notified at most
        // once even if two threads drain at the same time.
        while ((cb = pendingCallbacks.poll()) != null) {
            notifyCallback(cb, available);
        }
    }

    private void onCheckFinished(boolean available) {
        // The result is written before checkFinished, so a reader that sees checkFinished as true
        // also sees the matching result.
        upgradeAvailable = available;
        checkFinished = true;
        drainPendingCallbacks(available);
    }

    private void logUpgrade(String msg) {
        LogUtil.log("InAppUpgrade", msg);
    }

    private void saveLastCheckVersion(int versionCode) {
        SharedPreferencesUtil.getInstance().setInt("last_check_upgrade_ver", versionCode);
    }


    private boolean isDebugLogEnabled() {
        return LogUtil.isDebug();
    }

    private int getLastCheckVersion() {
        return SharedPreferencesUtil.getInstance().getInt("last_check_upgrade_ver", 0);
    }

    private boolean hasPendingLocalUpdate() {
        int currVersion = getVersionCode(UserAppHelper.getApplication());
        int lastCheckUpgradeVer = getLastCheckVersion();

        if (isDebugLogEnabled()) {
            logUpgrade("当前版本=" + currVersion + ", 检查有更新的版本=" + lastCheckUpgradeVer);
        }

        // Stored 42 with running 42 gives true. After an upgrade to 43 it gives false. A stored 0
        // means no update is recorded and never matches.
        boolean needUpdate = lastCheckUpgradeVer > 0 && (currVersion == lastCheckUpgradeVer);
        if (needUpdate) {
            logUpgrade("当前版本=检查有更新的版本，还是需要更新");
        }
        return needUpdate;
    }

    private void onVersionCheckFailed(Exception e) {
        logUpgrade("获取版本更新接口 failed: " + e);
        onCheckFinished(false);
    }

    private void onAppUpdateInfo(Context context, AppUpdateInfo info) {
        boolean hasUpdate;
        // A null info counts as no update. Only UPDATE_AVAILABLE counts as an update; any other
        // availability state counts as none.
        if (info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            hasUpdate = true;
        } else {
            hasUpdate = false;
        }

        if (hasUpdate) {
            int currVersion = getVersionCode(context);
            // The running version code is stored, not the available one. hasPendingLocalUpdate
            // therefore stays true until the installed version code changes.
            saveLastCheckVersion(currVersion);
            if (isDebugLogEnabled()) {
                logUpgrade("Play 有可用更新, lastCheckUpgradeVer=" + currVersion
                        + ", availableVersionCode=" + info.availableVersionCode());
            }
        } else {
            // Resetting to 0 makes hasPendingLocalUpdate return false from now on.
            saveLastCheckVersion(0);
            logUpgrade("Play 无可用更新, 已重置 lastCheckUpgradeVer");
        }
        onCheckFinished(hasUpdate);
    }

    private int getVersionCode(Context context) {
        // Returns 0 when there is no context or the lookup fails. Since hasPendingLocalUpdate
        // requires a stored value above 0, a 0 recorded here never counts as a pending update.
        if (context == null) return 0;
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (Exception e) {
            logUpgrade("获取当前版本失败 error: " + e);
            return 0;
        }
    }

    @Override
    public void checkUpgradeInfo(IInAppUpgradeCallback callback) {
         // -1 tells the caller the feature is disabled by online config.
         if (!isEnable())  {
             if (callback != null) {
                 callback.onQuestSuccess(-1);
             }
            return;
        }

        if (hasPendingLocalUpdate()) {
            logUpgrade("本地数据表明仍需更新，直接返回");
            if (callback != null) {
                callback.onQuestSuccess(1);
            }
            return;
        }

        // The callback is queued first and checkFinished is read again afterwards. This covers a
        // check that finished between the first read and the add, which would otherwise leave the
        // callback queued forever.
        if (!checkFinished) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            logUpgrade("检测尚未完成，等待 init 结果");
            // init 的 AppUpdateInfo 回调可能已在 checkUpgradeInfo 入队前完成，此处补一次 drain
            if (checkFinished) {
                drainPendingCallbacks(upgradeAvailable);
            }
            return;
        }

        // Once the check has finished, the cached result answers at once.
        notifyCallback(callback, upgradeAvailable);
    }

    @Override
    public void init(Context context) {
        if (!isEnable())  {
            return;
        }
        // Resetting here queues callers that arrive during the new query. Callbacks already queued
        // stay and are answered by this query.
        checkFinished = false;
        upgradeAvailable = false;
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
        task.addOnSuccessListener(info -> onAppUpdateInfo(context, info));
        task.addOnFailureListener(e -> onVersionCheckFailed(e));
    }

    @Override
    public boolean isEnable() {
        String config = OnlineConfig.getOnlineConfigParams(upgradeEnableKey);
        // Any value other than 1, for example "0", disables the feature.
        int enable = ChannelUtil.toIntOr(config, 1);
        if (LogUtil.isDebug()) {
            LogUtil.log("InAppUpgrade", "在线参数" + upgradeEnableKey + "=" + enable);
        }
        return enable == 1;
    }
}
