package com.common;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds the Application for the framework: the start hands it over before anything asks for it.
 */
public class UserAppEnv extends com.common.common.UserAppEnv {
	private static UserAppEnv appEnv;

	public synchronized static UserAppEnv getAppEnv() {
		if (appEnv == null) {
			appEnv = new UserAppEnv();
		}
		return appEnv;
	}

	public static Context getAppMain() {
		return appContext;
	}

	public static AssetManager getAssetManager() {
		return appContext.getAssets();
	}

	public static void initStaticLibrary(Context cont) {
		appContext = cont;
	}
}
