/*
 * Process-wide entry point for online config. A lazily created singleton owns one ConfigStore, one
 * OnlineConfigState and one OnlineConfigLoader and wires them together. Value reads go to the
 * store, sync and report-retry calls go to the loader, and listener and initialization calls go to
 * the state. Reading a value by name also triggers that name's pending event report through the
 * loader.
 */
package app.onlineconfig;

import app.config.listener.ConfigSuccessListener;
import com.common.common.UserAppHelper;
import com.common.common.utils.LogUtils;

import java.util.HashMap;

/**
 * Main manager for online configuration management.
 * Handles:
 * - Configuration loading and synchronization from remote server
 * - Local configuration storage
 * - Retry logic for pending event reports
 * - Event reporting and analytics
 * 
 * Thread-safe singleton pattern for global application state.
 */
public class OnlineConfigManager {

    /**
     * The field is volatile so that the double-checked lock in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile OnlineConfigManager instance;

    private final ConfigStore eventStore;
    private final OnlineConfigState managerState;
    private final OnlineConfigLoader configLoader;

    private OnlineConfigManager() {
        eventStore = new ConfigStore();
        managerState = new OnlineConfigState();
        // The store is loaded before the loader is built, so the loader and its parser start from
        // the loaded store.
        eventStore.load();
        configLoader = new OnlineConfigLoader(UserAppHelper.getApplication(), eventStore, managerState);
    }

    public static OnlineConfigManager getInstance() {
        if (instance == null) {
            synchronized (OnlineConfigManager.class) {
                if (instance == null) {
                    instance = new OnlineConfigManager();
                }
            }
        }
        return instance;
    }


    /**
     * The value is read before checkAndReport runs. A name with no pending event sends nothing and
     * just returns its value.
     */
    public String getConfig(String name) {
        String value = eventStore.getValue(name);
        configLoader.checkAndReport(name);

        if (LogUtils.isDebugEnabled()) {
            ConfigLogger.debug("" + name + ", value:" + value);
        }
        return value;
    }

    public String getConfigVersion() {
        return eventStore.getVersion();
    }

    public void addConfigSuccessListener(ConfigSuccessListener listener) {
        managerState.addConfigSuccessListener(listener);
    }

    /**
     * Call this once the game is ready. A load-state code that arrived earlier is delivered at
     * this point.
     */
    public void initialize() {
        managerState.markInitialized();
    }

    // --- Delegation to OnlineConfigLoader ---

    public void triggerSync() {
        configLoader.startSync();
    }

    public boolean refresh(boolean force) {
        return configLoader.resetAndRequest(force);
    }

    public void retryPendingReports() {
        configLoader.retryPendingReports();
    }

    // --- Delegation to ConfigStore ---

    public HashMap<String, String> getAllConfig() {
        HashMap<String, String> all = eventStore.getAllValues();
        if (LogUtils.isDebugEnabled()) {
            ConfigLogger.debug("Get merged all online config params = " + all.toString().replace("\n", ""));
        }
        return all;
    }

    public String getConfigSource() {
        return eventStore.getSource();
    }

    public long getLastUpdateTime() {
        return eventStore.getLastUpdate();
    }

    public boolean isConfigReady() {
        return eventStore.isReady();
    }

    public void removeConfigSuccessListener(ConfigSuccessListener listener) {
        managerState.removeConfigSuccessListener(listener);
    }

}
