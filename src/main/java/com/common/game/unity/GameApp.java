/*
 * Runs the framework start in order when the game process launches. Each step relies on the steps
 * before it.
 */
package com.common.game.unity;

import app.bugfix.DataDirLockCleaner;
import app.bugfix.GameActResumeWatcher;
import app.bugfix.ToastHook;

import com.common.common.UserApp;
import com.common.common.UserAppEnv;
import com.common.common.UserAppHelper;
import com.common.common.utils.ActivityTracker;
import com.common.common.utils.AppLaunchTracker;
import com.common.common.utils.LaunchStats;

/**
 * The game's Application: its onCreate is the framework start.
 */
public class GameApp extends UserApp {

	@Override
	public void onCreate() {
		// The superclass sets UserApp.curApp, so later steps can reach the instance.
		super.onCreate();
		// The context is handed over before any step can ask UserAppEnv for it.
		UserAppEnv.initStaticLibrary(this);
		// Registered before any activity is created, so the tracker records the first one.
		ActivityTracker.of(this);
		UserAppHelper helper = UserAppHelper.getInstance();
		helper.attachContext(this);
		helper.initSdk();
		// The helper is marked initialized only after initSdk returns.
		UserAppHelper.markInitialized();
		// Starts the launch trace that UnityActivity.onResume reports as the cold launch.
		AppLaunchTracker.startLaunchTrace();
		LaunchStats.getInstance().recordLaunch(this);
		ToastHook.hookToastService();
		DataDirLockCleaner.clearWebViewLocks(this);
		GameActResumeWatcher.register();
	}
}
