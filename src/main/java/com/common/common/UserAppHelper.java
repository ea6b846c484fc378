/*
 * Holds process-wide app state for the SDK layer and wires its startup. A lazily created singleton
 * keeps the Application, the attached context, flags and a map of named startup tasks; initSdk
 * brings up storage, prefs migration, executors, SDK info, routing, request encryption and a
 * Volley request interceptor that reports network events. Startup tasks are registered with
 * registerTask, marked by markTaskDone and checked with isStartupTasksDone, with tasks that are
 * not reset each launch persisted in shared preferences. Many static methods are deprecated
 * pass-throughs to utility classes, and the preference helpers all go through getApplication().
 * exitApp reports close events, clears caches and ends the process.
 */
package com.common.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestIntercepter;
import com.android.volley.VolleySingleton;
import com.common.common.store.CMStore;
import com.common.common.utils.UserInfoManager;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.CacheCleaner;
import com.common.common.utils.LogUtils;
import com.common.common.utils.ProcessChecker;
import com.common.common.utils.PrefsMigrator;
import com.common.common.utils.SdkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import reporting.ReportManager;

public class UserAppHelper {
	public static String appName;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile UserAppHelper instance;
	protected Context context = null;
	/**
	 * Class name of the last activity passed to recordCurrentActivity; stays empty until then.
	 */
	public static String currentActivityName = "";
	/**
	 * Static, so the flag is shared by the whole process: set by exitApp, cleared by clearExiting
	 * and read by isExiting.
	 */
	protected static boolean exiting;
	/**
	 * Static guard that keeps attachContext's startup log to once per process, even if a context
	 * is attached again.
	 */
	protected static boolean startupLogged;
	protected boolean enabled;
	private List<StartupTask> listeners;
	/**
	 * Captured once when the singleton is built; the cast requires the context returned by
	 * getAppMain to be an Application.
	 */
	private Application application = (Application) com.common.UserAppEnv.getAppMain();
	private boolean ready = true;
	private boolean paused = false;
	/**
	 * Per-launch completion state of startup tasks keyed by task name; filled by registerTask and
	 * markTaskDone and scanned by isStartupTasksDone.
	 */
	private Map<String, Boolean> taskStatus = new HashMap<String, Boolean>();
	/**
	 * Set once by restoreAppInfo and exposed through isInfoRestored.
	 */
	protected boolean infoRestored = false;

	private static boolean initialized;

	@Deprecated
	public static void setDebug(boolean debug) {
		reporting.EventReporter.setDebugEnabled(debug);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	@Deprecated
	public static void logWithTag(String caller, String str) {
		com.common.common.utils.LogUtils.log(caller, str);
	}

	/**
	 * Kills every running process whose name equals the package name exactly; processes named with
	 * a ':suffix' do not match and keep running. Pids are gathered first and killed afterwards,
	 * and any exception is printed and swallowed, so a null context or an empty process list just
	 * does nothing.
	 */
	public static void killAppProcesses(Context context) {
		ActivityManager mActivityManager = null;
		if (context != null) {
			try {
				mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> mRunningProcess = mActivityManager.getRunningAppProcesses();
				Iterator<ActivityManager.RunningAppProcessInfo> mIt = null;
				if ((mRunningProcess != null) && (!mRunningProcess.isEmpty())) {
					mIt = mRunningProcess.iterator();
				}
				if (mIt != null) {
					List<Integer> pidList = new ArrayList<Integer>();
					String packageStr = context.getPackageName();
					while (mIt.hasNext()) {
						ActivityManager.RunningAppProcessInfo appProcess = mIt.next();
						if (appProcess.processName.equals(packageStr)) {
							pidList.add(appProcess.pid);
						}
					}
					for (int pid : pidList) {
						if (pid != 0) {
							com.common.common.utils.LogUtils.log("COM-BaseActivity", "killProcess：" + pid);
							android.os.Process.killProcess(pid);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	public static void setCrashReporting(boolean enabled) {
		com.common.common.utils.DensityUtil.setCrashReporting(enabled);
	}

	@Deprecated
	public static String getDeviceInfo(Context context) {
		return com.common.common.utils.DevicesUtils.getDeviceInfo(context);
	}

	@Deprecated
	public static String getPackageInfo(Context context) {
		return com.common.common.utils.PackageUtils.getPackageInfo(context);
	}

	@Deprecated
	public static String getStringPref(String key, String defaultVal) {
		return com.common.common.utils.SharedPreferencesUtil.getInstance().getString(getApplication(), key, defaultVal);
	}

	private void initWorkManager() {
		boolean isDebug = UserAppHelper.isDebug();
		// Forwards executor monitoring events to the event reporter under cmwm_thread_info and its
		// log lines to LogUtils.
		app.sampling.MonitorListener monitorListener = new app.sampling.MonitorListener() {
			@Override
			public void reportEvent(HashMap<String, Object> data) {
				reporting.EventReporter.report("cmwm_thread_info", data);
			}

			@Override
			public void log(String tag, String msg) {
				com.common.common.utils.LogUtils.log(tag, msg);
			}
		};
		// The debug flag is read once here, when initSdk runs.
		com.common.common.workmanager.ExecutorFactory.configure(
				isDebug,
				"0",
				monitorListener
		);
	}

	@Deprecated
	public static int getIntPref(String key, int defaultVal) {
		return com.common.common.utils.SharedPreferencesUtil.getInstance().getInt(getApplication(), key, defaultVal);
	}

	@Deprecated
	public static boolean isEmulator() {
		return com.common.common.utils.DevicesUtils.isEmulator();
	}

	@Deprecated
	public static void handleIntent(Intent intent) {
		com.common.common.utils.UserInfoManager.getInstance().handleIntent(intent);
	}

	/**
	 * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
	 * check inside the lock stops two threads racing on the first call from both constructing an
	 * instance.
	 */
	public static UserAppHelper getInstance() {
		if (instance == null) {
			synchronized (UserAppHelper.class) {
				if (instance == null) {
					instance = new UserAppHelper();
				}
			}
		}
		return instance;
	}

	@Deprecated
	public static void reportEvent(Context context, String eventKey,
								   String paramValue) {
		reporting.EventReporter.report(eventKey, paramValue);
	}

	@Deprecated
	public static String getUserId() {
		return com.common.common.utils.UserInfoManager.getInstance().getUserId();
	}

	@Deprecated
	public static String getDeviceIdentifier(boolean checkPermission) {
		return com.common.common.utils.DevicesUtils.getDeviceIdentifier(checkPermission);
	}

	public static int getLaunchCount() {
		// Reads the same key setLaunchCount writes; -2 comes back when no count has been stored.
		return getIntPref(app.crypto.XorDecoder.xorDecode(new byte[]{}, new byte[]{}), -2);
	}

	@Deprecated
	public static String getAppName() {
		return com.common.common.utils.DensityUtil.getAppName(getApplication());
	}

	public static String getDeviceModel(Context context) {
		return com.common.common.utils.DevicesUtils.getDeviceModel(context);
	}

	@Deprecated
	public static String getSdkVersion() {
		return com.common.common.utils.SdkInfo.getInstance().getVersion();
	}

	public static Application getApplication() {
		// Goes through getInstance, so the first call to any preference helper builds the
		// singleton and captures the Application.
		return getInstance().application;
	}

	@Deprecated
	public static boolean isAppForeground() {
		return com.common.common.utils.ActivityTracker.of(getApplication()).isForeground();
	}

	public static boolean isPayEnabled() {
		 String currentchannelName = com.common.common.utils.SdkInfo.getInstance().getChannelId();
		 if (currentchannelName.contains("")) {
		 	// Falls back to false when the config class or field cannot be read.
		 	return com.common.common.ConfigReader.getBooleanConfig("", false);
		 }
		return false;
	}

	public static String getSdkChannel(){
		return com.common.common.utils.UnionIdUtils.getInstance().getUmengAppKey();
	}

	@Deprecated
	public static ExecutorService getExecutor() {
		return com.common.common.workmanager.ExecutorFactory.getCachedPool();
	}

	private void initEncryption() {
		// Each value falls back to its empty default when the config field is missing, and all
		// three are handed to Volley together.
		String appId = ConfigReader.getStringConfig("APISIX_APPID", "");
		String key = ConfigReader.getStringConfig("APISIX_KEY", "");
		String publicKey = ConfigReader.getStringConfig("APISIX_PUBLIC_KEY", "");
		com.android.volley.VolleySingleton.initEncryptionData(appId, key, publicKey);
	}

	@Deprecated
	public static String getDeviceUuid(Context context) {
		return com.common.common.utils.DevicesUtils.getDeviceUuid(context);
	}

	/**
	 * Maps the stored COM-game-debug int by level: level 1 returns it as stored, level 3 returns 1
	 * only when it is 1 and LogUtils reports debug, any other level returns 0. For example, a
	 * stored 2 gives 2 for level 1 and 0 for level 3.
	 */
	public static int getDebugLevel(int memoryLevel) {
		int appDebugLevel = 0;
		switch (memoryLevel) {
			case 1:
				appDebugLevel = getIntPref("COM-game-debug", 0);
				break;
			case 3:
				int appFlag = getIntPref("COM-game-debug", 0);
				appDebugLevel = appFlag == 1 && LogUtils.isDebug() ? 1 : 0;
				break;
			default:
				break;
		}
		com.common.common.utils.LogUtils.log("COM-UserAppHelper", "getAppDebugStatic---debugLevel:" + memoryLevel + ",result:"
				+ appDebugLevel);
		return appDebugLevel;
	}

	public static void setDebugLevel(int debug) {
		com.common.common.utils.LogUtils.log("COM-UserAppHelper", "setAppDebugStatic---debug:" + debug);
		// Writes the value getDebugLevel reads back, so setDebugLevel(1) makes level 1 return 1.
		setIntPref("COM-game-debug", debug);
	}

	@Deprecated
	public static boolean getBooleanPref(String key, boolean defaultVal) {
		return com.common.common.utils.SharedPreferencesUtil.getInstance().getBoolean(getApplication(), key, defaultVal);
	}

	@Deprecated
	public static String getDeviceName() {
		return com.common.common.utils.DevicesUtils.getDeviceName();
	}

	@Deprecated
	public static boolean isDebuggable() {
		return com.common.common.utils.LogUtils.isDebug();
	}

	@Deprecated
	public static String getAppSignature(Context context) {
		return com.common.common.utils.DensityUtil.getAppSignature(context);
	}

	public static void setAppType(AppType appType) {
		// Process-wide: changes the type that getAppTypeName reports, which the UserAppEnv helpers
		// use to pick their call path.
		ChannelConfig.appType = appType;
	}

	@Deprecated
	public static void setUserId(String gameId) {
		com.common.common.utils.UserInfoManager.getInstance().setUserId(gameId);
	}

	public static boolean isDebug() {
		return ChannelConfig.debug;
	}

	@Deprecated
	public static String getDensityString() {
		return com.common.common.utils.DensityUtil.getDensityString();
	}

	@Deprecated
	public static int getFileHash(Context context, File file) {
		return com.common.common.utils.InstallTimeHelper.getInstance().hashFile(context, file);
	}

	@Deprecated
	public static void setIntPref(String key, int value) {
		com.common.common.utils.SharedPreferencesUtil.getInstance().setInt(getApplication(), key, value);
	}

	@Deprecated
	public static void logInfo(String content) {
		com.common.common.utils.LogUtils.log("COM-UserAppHelper", content);
	}

	@Deprecated
	public static void setStringPref(String key, String value) {
		com.common.common.utils.SharedPreferencesUtil.getInstance().setString(getApplication(), key, value);
	}

	@Deprecated
	public static String getMacAddress() {
		return com.common.common.utils.DevicesUtils.getMacAddress();
	}

	@Deprecated
	public static void handleScheme(Context context, String content) {
		com.common.common.utils.ToastUtils.getInstance().showShort(context, content);
	}

	@Deprecated
	public static void logError(String errorMessage) {
		com.common.common.utils.LogUtils.e("COM-UserAppHelper", errorMessage);
	}

	public static boolean isExiting() {
		Application app = getApplication();
		// Without an Application the app is treated as exiting.
		if (app == null) {
			return true;
		}
		return exiting;
	}

	@Deprecated
	public static void showToast(String message) {
		com.common.common.utils.ToastUtils.getInstance().showShortAppContext(message);
	}

	@Deprecated
	public static Uri getFileUri(Context context, File file) {
		return com.common.common.utils.PackageUtils.getFileUri(context, file);
	}

	@Deprecated
	public static List<Activity> getActivityList() {
		return com.common.common.utils.ActivityTracker.of(getApplication()).getActivities();
	}

	@Deprecated
	public static String getAppId() {
		// Returns the same channel id as getAppKey.
		return com.common.common.utils.SdkInfo.getInstance().getChannelId();
	}

	@Deprecated
	public static Activity getTopActivity() {
		return com.common.common.utils.ActivityTracker.of(getApplication()).getTopActivity();
	}

	@Deprecated
	public static String getAppKey() {
		return com.common.common.utils.SdkInfo.getInstance().getChannelId();
	}


	private void initStore(Context context) {
		com.common.common.store.StoreCallback callback = new com.common.common.store.StoreCallback() {
			// The callback hands back the context passed to initStore and logs only while isDebug
			// is true.
			@Override public android.content.Context getContext() {
				return context;
			}
			@Override public void log(String tag, String message) {
				if (isDebug()) Log.i(tag, message);
			}
			@Override public boolean isDebugEnabled() {
				return isDebug();
			}
		};
		CMStore.init(context, callback);
	}

	@Deprecated
	public static long getStorageSize() {
		return com.common.common.utils.InstallTimeHelper.getInstance().getStorageSize(getApplication());
	}

	@Deprecated
	public static Map<String, Object> getAppInfo(String key) {
		return com.common.common.utils.UserInfoManager.getInstance().getAppInfo(key);
	}

	public static String getAppTypeName() {
		return ChannelConfig.appType.name;
	}


	@Deprecated
	public static String getOsVersion() {
		return com.common.common.utils.DevicesUtils.getOsVersion();
	}

	@Deprecated
	public static String getChannel(Context context) {
		return com.common.common.utils.VersionHelper.getInstance().getCurrentVersion(context);
	}

	@Deprecated
	public static void setBooleanPref(String key, boolean value) {
		com.common.common.utils.SharedPreferencesUtil.getInstance().setBoolean(getApplication(), key, value);
	}

	public static void setLaunchCount(int launchCount) {
		setIntPref(app.crypto.XorDecoder.xorDecode(new byte[]{}, new byte[]{}), launchCount);
	}

	@Deprecated
	public static void showNotification(Context context, String message, boolean isGlobal) {
		com.common.common.utils.ToastUtils.getInstance().showOnUiThread(context, message, isGlobal);
	}

	public static void markInitialized() {
		// One-way: nothing in this class sets initialized back to false.
		initialized = true;
	}

	public void recordCurrentActivity(Activity activity) {
		// A null activity is ignored, leaving the previously recorded name in place.
		if (activity != null) {
			currentActivityName = activity.getClass().getName();
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Context getContext() {
		return context;
	}

	public void clearExiting() {
		exiting = false;
	}

	public void loadUserInfo() {
		Application application = getApplication();
		UserInfoManager.getInstance().loadUserInfo(application);
	}
	public void restoreAppInfo() {
		// Runs once per helper instance; later calls neither log nor change state.
		if (!infoRestored) {
			infoRestored = true;
			logInfo("还原应用信息了");
			}
        }

	//==========================================================================
	// * * *  M A I N   P U B L I C   M E T H O D S ===========================
	//==========================================================================

	public void initSdk() {
		// Storage is set up and old preferences migrated before anything else in initSdk runs.
		initStore(application);
		PrefsMigrator.migrate(application);
		initWorkManager();
		SdkInfo.getInstance().init(application);
		route.RouteInitializer.init(application);
		initEncryption();
		// Each network callback swaps a null or empty value for an empty string before forwarding
		// to ReportManager, so the report call sees no null in that argument.
		RequestIntercepter requestIntercepter = new RequestIntercepter() {

			@Override
			public void networkOnStart(String reqId, String customId, String url) {
				if (TextUtils.isEmpty(url)) {
					url = "";
				}
				// ReportManager takes the url before customId, the reverse of this callback's
				// parameters.
				ReportManager.getInstance().onStart(reqId, url, customId);
			}

			@Override
			public void networkOnSuccess(String reqId, String customId, int time, String json) {
				if (TextUtils.isEmpty(json)) {
					json = "";
				}
				ReportManager.getInstance().onSuccess(reqId, json, customId, time);
			}

			@Override
			public void networkOnCodeFail(String reqId, String customId, String errorMsg, String requestUrl, int time, String json) {
				if (TextUtils.isEmpty(json)) {
					json = "";
				}
				ReportManager.getInstance().onCodeFail(reqId, json, customId, errorMsg, requestUrl, time);
			}

			@Override
			public void networkOnFail(String reqId, String customId, String errorMsg, int time, String requestUrl) {
				if (TextUtils.isEmpty(requestUrl)) {
					requestUrl = "";
				}
				ReportManager.getInstance().onFail(reqId, requestUrl, customId, errorMsg, time);
			}

			@Override
			public void networkOnTimeoutFail(String reqId, String requestUrl, String customId, int time, String errorMsg) {
				if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = "";
				}
				ReportManager.getInstance().onTimeoutFail(reqId, errorMsg, customId, time);
			}

			@Override
			public boolean isRequestOnIntercept(String reqId, String url) {

				// Requests are intercepted only while reporting is enabled and the url is on
				// ReportManager's whitelist. A remotecfg url whose reqId contains appUpgrade is
				// never intercepted, even when whitelisted; for example reqId cfg_appUpgrade
				// returns false, while any other reqId on remotecfg goes on to the whitelist
				// check.
				boolean request = false;
				boolean isLog = ReportManager.getInstance().isReportEnabled();
				if (isLog) {
					List<String> listen = ReportManager.getInstance().getWhitelist();
					if (url != null && url.equals("remotecfg")) {
						LogUtils.log("COM-UserAppHelper", "CONFIG URL = " + reqId);
						if (reqId.contains("appUpgrade")) {
							return false;
						}
					}
					if (url != null && listen.contains(url)) {
						request = true;
					}
				}
				return request;
			}

			@Override
			public boolean isNetworkReachable() {
				return true;
			}
		};
		VolleySingleton.registerIntercepter(requestIntercepter);
		// Route helper setup runs only in the main process; other processes stop after registering
		// the interceptor.
		if (ProcessChecker.isMainProcess(application)) {
			route.RouteHelper.init();
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void notifyListeners() {
		// Tasks run in list order on the calling thread; null entries are skipped.
		if (listeners != null) {
			for (StartupTask listener : listeners) {
				if (listener != null) {
					listener.execute();
				}
			}
		}
	}


	public void attachContext(Context context) {
		// startupLogged is static, so a second attachContext only replaces the stored context
		// without logging again.
		if (!startupLogged) {
			logInfo("app started...");
			startupLogged = true;
		}
		this.context = context;
	}

	public boolean isStartupTasksDone() {
		// With no registered tasks startup counts as done.
		if (taskStatus.size() == 0) {
			logWithTag("COM-UserAppHelper", "没有注册启动任务");
			return true;
		}
		// HashMap order is unspecified, so when several tasks are pending, which one gets logged
		// varies; the result is false either way.
		for (Map.Entry<String, Boolean> entry : taskStatus.entrySet()) {
			if (entry.getValue() == null || !entry.getValue()) {
				if (entry.getKey() != null) {
					logWithTag("COM-UserAppHelper", "启动任务未完成(taskName:" + entry.getKey() + ")");
				}
				return false;
			}
		}
		return true;
	}

	public void exitApp() {
		logInfo("app exit..");
		// Exit order: user info is loaded and close events reported before caches are cleared, and
		// exiting is set before processes are killed so isExiting already reads true. If the
		// current process is among those killed, System.exit is never reached.
		getInstance().loadUserInfo();
		reporting.EventReporter.report("app", "app_close");
		reporting.EventReporter.report("app_close", null);
		CacheCleaner.clear(getApplication());
		exiting = true;
		killAppProcesses(getApplication());
		System.exit(0);
	}

	public boolean isInfoRestored() {
		return infoRestored;
	}


	public void markTaskDone(String taskName, boolean shouldReset) {
		// A task already marked done returns early without logging or writing preferences again.
		if (taskStatus.containsKey(taskName)) {
			Boolean done = taskStatus.get(taskName);
			if (done) {
				return;
			}
		}
		// Names never registered are added as done, so they do not hold up isStartupTasksDone.
		taskStatus.put(taskName, Boolean.TRUE);
		// Only tasks that are not reset each launch persist their done flag, under a fixed prefix
		// plus the task name, so registerTask finds them done on the next launch.
		if (!shouldReset) {
			SharedPreferencesUtil.getInstance().setBoolean(
					getApplication(),
					app.crypto.XorDecoder.xorDecode(new byte[]{}, new byte[]{}) + taskName,
					true
			);
		}
		logWithTag("COM-UserAppHelper", "启动任务通知完成(任务名称:" + taskName + ",是否每次启动任务:" + shouldReset + ")");
	}

	public void registerTask(String taskName, boolean shouldReset) {
		boolean done = false;
		// Per-launch tasks (shouldReset true) always start undone; others start from the flag
		// markTaskDone persisted. For example, registerTask("login", false) gives false on first
		// launch, markTaskDone("login", false) stores true, and the next launch's registerTask
		// starts it as true.
		if (!shouldReset) {
			done = SharedPreferencesUtil.getInstance().getBoolean(
					getApplication(),
					app.crypto.XorDecoder.xorDecode(new byte[]{}, new byte[]{}) + taskName,
					false
			);
		}
		// Registering again overwrites the current state, so a per-launch task marked done earlier
		// becomes pending again.
		taskStatus.put(taskName, done);
		logWithTag("COM-UserAppHelper", "" + taskName + ",是否每次启动任务:" + shouldReset + "" + done + ")");
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Unit of work run by notifyListeners.
	 */
	public interface StartupTask {
		void execute();
	}
}
