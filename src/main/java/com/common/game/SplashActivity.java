package com.common.game;

import android.os.Bundle;

import app.activity.BaseActivity;

import com.common.common.UserAppHelper;

/**
 * Splash base: runs the start-up tasks, then {@link #initSuccess()} when they are all done,
 * else {@link #initFail()}.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserAppHelper helper = UserAppHelper.getInstance();
		helper.notifyListeners();
		if (helper.isStartupTasksDone()) {
			initSuccess();
		} else {
			initFail();
		}
	}
}
