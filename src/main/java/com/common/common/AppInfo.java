/*
 * Reports launch-day and install-version facts, read from launch statistics and the framework's
 * preferences.
 */
package com.common.common;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.LaunchStats;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.VersionHelper;

public class AppInfo {

	/**
	 * 启动天数（首次启动当天为 1）
	 */
	public static String getLauncherDays(Context context) {
		// Returns the LaunchStats day count as a string, for example "3".
		return String.valueOf(LaunchStats.getInstance().getLaunchDays(context));
	}

	/**
	 * 当前版本是否为首次安装的版本；首次调用时记录安装版本
	 */
	public static boolean isInstallVersion(Context context) {
		String current = VersionHelper.getInstance().getCurrentVersion(context);
		String installVersion = SharedPreferencesUtil.getInstance().getString("user_installVersion", "");
		// No stored install version means this is the first call, so the current version is saved
		// and counts as the install version. For example, "1.0" is stored on the first run, and
		// after an update to "1.1" the method returns false.
		if (TextUtils.isEmpty(installVersion)) {
			SharedPreferencesUtil.getInstance().setString("user_installVersion", current);
			return true;
		}
		return installVersion.equals(current);
	}
}
