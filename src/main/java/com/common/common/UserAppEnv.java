/*
 * Bridges calls to native code for the app. Each Helper method checks the app type: in SDK mode it
 * calls the native method on this instance, otherwise it forwards to the instance returned by
 * com.common.UserAppEnv.getAppEnv(). The static accessors delegate straight to that same-named
 * class in package com.common.
 */
package com.common.common;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

/**
 * Keep stops code shrinking from removing or renaming the class, which the native methods need
 * because JNI binds them by class and method name.
 */
@Keep
public class UserAppEnv {
	public static final String TAG = "COM-UserAppEnv";
	static UserAppEnv appJni;
	public static Context appContext = null;

	public Object jniCallHelper(String callback, Object message) {
		// The type is compared by name, so the branch follows whatever ChannelConfig.appType holds
		// at call time.
		if (com.common.common.AppType.SDK.name.equals(com.common.common.UserAppHelper.getAppTypeName())) {
			return jniCall(callback, message);
        } else {
			return com.common.UserAppEnv.getAppEnv().jniCall(callback, message);
        }
    }

	public Object sendDataByClientHelper(String action, String packageName, String data, int flag) {
		if (com.common.common.AppType.SDK.name.equals(com.common.common.UserAppHelper.getAppTypeName())) {
			return sendDataByClient(action, packageName, data, flag);
        } else {
			return com.common.UserAppEnv.getAppEnv().sendDataByClient(action, packageName, data, flag);
        }
    }

	public Object sendAndRecvByClientHelper(String action, String packageName, String data, int flag) {
		if (com.common.common.AppType.SDK.name.equals(com.common.common.UserAppHelper.getAppTypeName())) {
			return sendAndRecvByClient(action, packageName, data, flag);
        } else {
			return com.common.UserAppEnv.getAppEnv().sendAndRecvByClient(action, packageName, data, flag);
        }
    }

	public native boolean sendDataByClient(String action, String packageName, String data, int flag);

	public native String sendAndRecvByClient(String action, String packageName, String data, int flag);

	public native Object jniCall(String action, Object data);

	/**
	 * Fully qualified return type, since this class shares its simple name with the class it
	 * delegates to; the lock is on this class, not on the delegate.
	 */
	public synchronized static com.common.UserAppEnv getAppEnv() {
		return com.common.UserAppEnv.getAppEnv();
	}

	public static Context getAppMain() {
		return com.common.UserAppEnv.getAppMain();
	}

	public static AssetManager getAssetManager() {
		return com.common.UserAppEnv.getAssetManager();
	}

	public static void initStaticLibrary(Context cont) {
		com.common.UserAppEnv.initStaticLibrary(cont);
	}
}
