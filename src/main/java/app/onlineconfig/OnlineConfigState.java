/*
 * Holds the load-state and listener bookkeeping for the config sync and sends its analytics
 * events. Once markInitialized has run, load-state codes are forwarded to UserGameHelperRoute
 * immediately. Before that, only the latest code is held and then delivered at initialization.
 * Non-zero codes also notify a copy of the registered ConfigSuccessListeners. Sync start, failure
 * and success events go out only when the isReportOnlineConfigSyncResult flag is true, and OSS
 * events only when ReportManager enables remotecfg.
 */
package app.onlineconfig;

import analytics.EventReporter;
import analytics.ReportManager;
import app.config.listener.ConfigSuccessListener;
import app.crypto.XorDecoder;
import com.common.common.ConfigReader;
import com.common.route.UserGameHelperRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class OnlineConfigState {
    private boolean initialized = false;
    /**
     * -1 means no code is waiting. Each onLoadStateChanged call before initialization overwrites
     * this, so if codes 0 and then 2 arrive before markInitialized, only 2 is delivered.
     */
    private int pendingCode = -1;
    /**
     * The loader sets this to each sync request's UUID, and reportOssEvent sends it as
     * relation_id.
     */
    private String relationId = "";

    private List<ConfigSuccessListener> listeners;



    /**
     * Delivers the held code if one is waiting. Codes that arrive after this call go straight
     * through onLoadStateChanged.
     */
    public void markInitialized() {
        initialized = true;
        if (pendingCode != -1) {
            ConfigLogger.info("" + pendingCode);
            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(pendingCode);
        }
    }

    public void onLoadStateChanged(int state) {
        if (initialized) {
            ConfigLogger.info("游戏已初始化，直接上报事件，code = " + state);
            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(state);
        } else {
            ConfigLogger.info("游戏还未初始化，添加事件，code = " + state);
            pendingCode = state;
        }
        // The listeners are copied under the lock and called from the copy, so a listener that
        // adds or removes listeners inside onSuccess does not disturb the loop. A state of 0
        // notifies no one.
        synchronized (this) {
            if (listeners != null && !listeners.isEmpty() && state != 0) {
                ArrayList<ConfigSuccessListener> snapshot = new ArrayList<ConfigSuccessListener>(listeners);
                for (int i = 0; i < snapshot.size(); i++) {
                    snapshot.get(i).onSuccess();
                }
            }
        }
    }

    public void setRelationId(String id) {
        relationId = id;
    }

    public synchronized void addConfigSuccessListener(ConfigSuccessListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            // The list is created on the first add. Duplicates are kept, so a listener added twice
            // is notified twice.
            listeners = new ArrayList<ConfigSuccessListener>(2);
        }
        listeners.add(listener);
    }

    public synchronized void removeConfigSuccessListener(ConfigSuccessListener listener) {
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }
    }

    public boolean isReportEnabled() {
        // Reads false when the key is absent, so sync events are off unless the flag is
        // configured.
        return ConfigReader.getBooleanConfig("isReportOnlineConfigSyncResult", false);
    }

    public void reportSyncStart() {
        if (!isReportEnabled()) {
            return;
        }
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("name", "start");
        EventReporter.report(
                XorDecoder.xorDecode(new byte[]{}, new byte[]{}),
                eventData, 1);
    }

    public void reportSyncFailed() {
        if (!isReportEnabled()) {
            return;
        }
        ConfigLogger.info("在线参数拉取失败，上报打点OnlineConfig2");
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("result", "failed");
        EventReporter.report(
                XorDecoder.xorDecode(new byte[]{}, new byte[]{}),
                eventData, 1);
    }

    public void reportSyncSuccess(int retryCount) {
        if (!isReportEnabled()) {
            return;
        }
        ConfigLogger.info("在线参数拉取成功，上报打点OnlineConfig2");
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("result", "success");
        eventData.put("count", retryCount);
        EventReporter.report(
                XorDecoder.xorDecode(new byte[]{}, new byte[]{}),
                eventData, 1);
    }

    /**
     * This is gated on ReportManager's remotecfg switch, not on the sync-result flag. elapsed is
     * sent as _duration_ms, and relationId links the event to the last config request.
     */
    public void reportOssEvent(boolean success, String url, String requestId, int retryCount, int elapsed) {
        if (!ReportManager.getInstance().isEnabled("remotecfg")) {
            ConfigLogger.debug("OSS EVENT BLOCKED");
            return;
        }
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("host", url);
        eventData.put("bizid", "remotecfg_oss");
        eventData.put("uuid", requestId);
        eventData.put("count", retryCount);
        eventData.put("relation_id", relationId);
        eventData.put("request_status", success ? "success" : "fail");
        eventData.put("_duration_ms", elapsed);
        ReportManager.getInstance().report(eventData);
    }
}
