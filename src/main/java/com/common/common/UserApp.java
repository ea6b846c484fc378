/*
 * Application base that keeps the live instance in a static field and opens activities without a
 * transition.
 */
package com.common.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The framework's Application base.
 */
public class UserApp extends Application {
	private static UserApp curApp;

	public static UserApp curApp() {
		// Null until onCreate has run.
		return curApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		curApp = this;
	}

	public boolean isRestored() {
		return UserAppHelper.getInstance().isInfoRestored();
	}

	/**
	 * 无转场动画打开页面
	 */
	public static void startActivityNoAnima(Activity act, Class<?> cls, boolean finish, Bundle extras) {
		Intent intent = new Intent(act, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (extras != null) {
			intent.putExtras(extras);
		}
		act.startActivity(intent);
		// Called right after startActivity with 0, 0 so that no enter or exit transition is
		// played.
		act.overridePendingTransition(0, 0);
		if (finish) {
			// Finishing comes after the new activity is started, so the caller still has a live
			// activity when it launches.
			act.finish();
		}
	}
}
